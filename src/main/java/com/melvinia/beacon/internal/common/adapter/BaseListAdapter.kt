/*
 * Keeps the rows in its own list, which setItems replaces wholesale. Each position is bound by
 * passing the item and the shared click callback to a holder that a subclass creates.
 */
package com.melvinia.beacon.internal.common.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a plain list; subclasses give the row layout and view holder, and
 * each holder binds one item and its click.
 */
internal abstract class BaseListAdapter<T>(
    private val itemClick: (T) -> Unit,
    hasStableIds: Boolean
) : RecyclerView.Adapter<BaseListAdapter.BaseViewHolder<T>>() {

    private val items = mutableListOf<T>()

    init {
        setHasStableIds(hasStableIds)
    }

    abstract fun getItemLayout(): Int

    abstract fun createViewHolder(parent: ViewGroup): BaseViewHolder<T>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> = createViewHolder(parent)

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) = holder.bind(items[position], itemClick)

    override fun getItemCount(): Int = items.size

    /**
     * With stable ids on, an item's id is its hashCode, so equal items share an id.
     */
    override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

    /**
     * Copies the given items, so later changes to the caller's list don't show, and then redraws
     * every row.
     */
    fun setItems(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: T, itemClick: (T) -> Unit)
    }
}
