package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.core.model.BeaconRelatedArticle

data class BeaconArticle(
    val id: String,
    val name: String,
    val text: String,
    val url: String,
    val related: List<BeaconRelatedArticle>
)

/** An article in a list of suggestions or search results; [id] is empty for a plain link. */
data class BeaconArticleSuggestion(val id: String, val title: String, val url: String)
