package com.privazo.app.ui.components

private suspend fun verifyPayPasswordStep() {
}
