/*
 * Only reports completion: done receives null, and no local state changes.
 */
package com.privazo.app.data

internal suspend fun collectBlock(done: (String?) -> Unit) {
    done(null)
}
