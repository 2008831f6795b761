package com.melvinia.beacon.model

/** An article the host app suggests instead of the remote suggestions: by id, or as a plain link. */
sealed class SuggestedArticle {
    data class SuggestedArticleWithId(val id: String) : SuggestedArticle()
    data class SuggestedArticleWithUrl(val title: String, val url: String) : SuggestedArticle()

    /** The one JSON shape both kinds are stored in. */
    data class SuggestedArticleJson(val id: String?, val title: String?, val url: String?)
}
