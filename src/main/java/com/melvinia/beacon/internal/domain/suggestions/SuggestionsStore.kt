/*
 * Produces the article suggestions shown to the user. SuggestionsUseCase uses the host app's
 * override list when it has entries and the API's suggestions otherwise. SuggestionsStore turns
 * the list into an Empty or Loaded state.
 */
package com.melvinia.beacon.internal.domain.suggestions

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.LoadingStore
import com.melvinia.beacon.internal.store.SuggestionsActions
import com.melvinia.beacon.internal.store.SuggestionsState
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.model.SuggestedArticle
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** The host app's own suggestions when it set any, else the API's. */
class SuggestionsUseCase(private val datastore: BeaconDatastore, private val repository: BeaconRepository) {

    operator fun invoke(): List<BeaconArticleSuggestion> {
        val overrides = datastore.suggestionArticles
        if (overrides.isEmpty()) return repository.getSuggestions()
        // Overrides keep their order; each one given by id costs a getArticle call, and any call
        // that throws fails the whole list.
        return overrides.map {
            when (it) {
                is SuggestedArticle.SuggestedArticleWithId ->
                    repository.getArticle(it.id).let { article -> BeaconArticleSuggestion(article.id, article.name, article.url) }
                is SuggestedArticle.SuggestedArticleWithUrl -> BeaconArticleSuggestion("", it.title, it.url)
            }
        }
    }
}

/**
 * Handles only SuggestionsActions.Load; other actions are ignored.
 */
internal class SuggestionsStore(
    private val suggestions: SuggestionsUseCase,
    uiContext: CoroutineContext = Dispatchers.Main,
    ioContext: CoroutineContext = Dispatchers.IO
) : LoadingStore(uiContext, ioContext) {

    override fun reduce(action: Action, previousState: ViewState) {
        if (action is SuggestionsActions.Load) load {
            // An empty list, from either source, gives Empty rather than a Loaded state with no
            // rows.
            suggestions().let { if (it.isEmpty()) SuggestionsState.Empty else SuggestionsState.Loaded(it) }
        }
    }
}
