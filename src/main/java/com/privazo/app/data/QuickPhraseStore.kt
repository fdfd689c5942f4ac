/*
 * Keeps quick phrases as Compose state: platform phrases as plain strings and the user's own as
 * id/content pairs. load, add and remove call ApiService through Api.run and assign the results
 * inside its ui block.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

object QuickPhraseStore {
    var server by mutableStateOf<List<String>>(emptyList()); private set
    var mine by mutableStateOf<List<Pair<Long, String>>>(emptyList()); private set
    var lastError by mutableStateOf<String?>(null); private set

    /**
     * Items without an id or content are dropped, and null or non-array input gives an empty list.
     */
    private fun parse(e: JsonElement?): List<Pair<Long, String>> =
        (e as? JsonArray)?.mapNotNull { item ->
            val id = item.long("id") ?: return@mapNotNull null
            id to (item.str("content") ?: return@mapNotNull null)
        } ?: emptyList()

    /**
     * The user's phrases come first and duplicates keep their first position, so mine ["a"] with
     * server ["a","b","c"] gives ["a","b","c"].
     */
    fun bar(limit: Int = 3): List<String> = (mine.map { it.second } + server).distinct().take(limit)
    /**
     * Server phrases get a null id, which sets them apart from the user's own entries.
     */
    fun all(): List<Pair<Long?, String>> = mine.map { it.first to it.second } + server.map { null to it }

    // The request runs in the outer block; state changes are handed to ui.
    fun load(done: (String?) -> Unit = {}) {
        Api.run({ ui ->
            val m = parse(ApiService.quickPhrases())
            val s = ApiService.platformPhrases()
            ui { server = s; mine = m; lastError = null; done(null) }
        }, { lastError = it; done(it) })
    }

    fun add(content: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            val m = parse(ApiService.addQuickPhrase(content))
            ui { mine = m; done(null) }
        }, { done(it) })
    }

    fun remove(id: Long, done: (String?) -> Unit) {
        Api.run({ ui ->
            val m = parse(ApiService.deleteQuickPhrase(id))
            ui { mine = m; done(null) }
        }, { done(it) })
    }

    fun reset() { server = emptyList(); mine = emptyList(); lastError = null }
}
