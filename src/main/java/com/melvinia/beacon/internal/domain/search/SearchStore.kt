/*
 * Runs article searches page by page. A Search action stores the term and starts from page one,
 * and LoadMore fetches the next page of that term. Each state holds every result loaded so far.
 */
package com.melvinia.beacon.internal.domain.search

import com.melvinia.beacon.internal.domain.tracking.BeaconTracker
import com.melvinia.beacon.internal.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.LoadingStore
import com.melvinia.beacon.internal.store.SearchActions
import com.melvinia.beacon.internal.store.SearchState
import com.melvinia.beacon.internal.store.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** Article search; LoadMore appends the next page of the last term. */
internal class SearchStore(
    private val repository: BeaconRepository,
    private val tracker: BeaconTracker,
    uiContext: CoroutineContext = Dispatchers.Main,
    ioContext: CoroutineContext = Dispatchers.IO
) : LoadingStore(uiContext, ioContext) {

    /**
     * Kept so LoadMore searches the same term.
     */
    private var term = ""
    private var page = 0
    private var results = emptyList<BeaconArticleSuggestion>()

    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is SearchActions.Search -> {
                term = action.term
                page = 0
                results = emptyList()
                load { nextPage() }
            }
            is SearchActions.LoadMore -> load { nextPage() }
        }
    }

    private fun nextPage(): ViewState {
        val result = repository.search(term, page + 1)
        // Advanced only after search returns, so a failed call requests the same page next time.
        page++
        results = results + result.items
        // Only the first page of a term is tracked, with that page's item count.
        if (page == 1) tracker.trackSearch(term, result.items.size)
        // E.g. 10 results then 5 give Results with 15 items; hasMore comes from the latest page's
        // paging.
        return if (results.isEmpty()) SearchState.NoResults(term) else SearchState.Results(term, results, result.paging.hasMore())
    }
}
