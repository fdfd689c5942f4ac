/*
 * Holds one process-wide Context in a volatile field, so other threads see writes.
 */
package com.privazo.app

import android.content.Context

object AppCtx { @Volatile var ctx: Context? = null }
