package com.privazo.app.ui.screens

import com.privazo.app.data.CollectionStore

// The follow-up block is handed to the caller-supplied launcher
internal suspend fun loadCollections(launcher: suspend ((suspend () -> Unit)) -> Unit) {
    CollectionStore.load()
    // Reached only if load returns without throwing.
    launcher { emptyCollectionsAction() }
}
