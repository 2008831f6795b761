/*
 * Moshi adapter that converts between the SuggestedArticle variants and the flat
 * SuggestedArticleJson, whose id, title and url may be null. Writing fills only the fields that
 * belong to the article's variant.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleJson
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithId
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithUrl
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class SuggestedArticleAdapter {

    /**
     * A non-empty id always selects the id variant. Otherwise the url variant is built, with a
     * missing title or url read as "". For example, {"title":"Help"} becomes
     * SuggestedArticleWithUrl("Help", "").
     */
    @FromJson
    fun fromJson(json: SuggestedArticleJson): SuggestedArticle =
        if (json.id.isNullOrEmpty()) {
            SuggestedArticleWithUrl(json.title ?: "", json.url ?: "")
        } else {
            SuggestedArticleWithId(json.id)
        }

    @ToJson
    fun toJson(suggestedArticle: SuggestedArticle): SuggestedArticleJson =
        when (suggestedArticle) {
            is SuggestedArticleWithUrl -> SuggestedArticleJson(
                id = null, title = suggestedArticle.title, url = suggestedArticle.url
            )
            is SuggestedArticleWithId -> SuggestedArticleJson(
                id = suggestedArticle.id, title = null, url = null
            )
            else -> throw RuntimeException("Not support data type")
        }
}
