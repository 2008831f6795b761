/*
 * Loads one article for the article screen and reports the view to the tracker once the fetch
 * succeeds.
 */
package com.melvinia.beacon.internal.domain.article

import com.melvinia.beacon.internal.domain.tracking.BeaconTracker
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ArticleActions
import com.melvinia.beacon.internal.store.ArticleState
import com.melvinia.beacon.internal.store.LoadingStore
import com.melvinia.beacon.internal.store.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

internal class ArticleStore(
    private val repository: BeaconRepository,
    private val tracker: BeaconTracker,
    uiContext: CoroutineContext = Dispatchers.Main,
    ioContext: CoroutineContext = Dispatchers.IO
) : LoadingStore(uiContext, ioContext) {

    /**
     * Only ArticleActions.Load is handled; any other action leaves the store as it is.
     */
    override fun reduce(action: Action, previousState: ViewState) {
        if (action is ArticleActions.Load) load {
            val article = repository.getArticle(action.articleId)
            // Runs only after getArticle returns, so a failed fetch reports nothing; an
            // IOException while reporting is only logged by BeaconTracker.
            tracker.trackArticleViewed(article.id)
            ArticleState.Loaded(article)
        }
    }
}
