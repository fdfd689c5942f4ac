/*
 * Does nothing when called; loadCollections passes it to its launcher.
 */
package com.privazo.app.ui.screens

internal fun emptyCollectionsAction() {
}
