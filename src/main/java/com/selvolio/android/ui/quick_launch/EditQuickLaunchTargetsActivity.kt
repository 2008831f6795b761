/*
 * Loads the targets through QuickLaunchProvider into a list that the adapter reads directly. Each
 * row's button then removes its own target. A removal changes that list, saves the whole remaining
 * list, logs two analytics events, refreshes the adapter and marks the result as RESULT_OK.
 */
package com.selvolio.android.ui.quick_launch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvolio.android.R
import com.selvolio.android.data.db.QuickLaunch
import com.selvolio.android.ui.ResultableActivity
import com.selvolio.android.util.QuickLaunchProvider
import com.selvolio.android.util.logging.AnalyticsHelper

/**
 * Lists the Quick Launch targets and removes the ones the user taps away; each change is saved at
 * once and reported to the main screen as RESULT_OK.
 */
class EditQuickLaunchTargetsActivity : ResultableActivity() {
    /**
     * This is the adapter's backing list. It changes only on the main thread, through onReady and
     * remove.
     */
    private val targets = ArrayList<QuickLaunch>()
    private val adapter = TargetAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_quick_launch)
        val list = findViewById<RecyclerView>(R.id.quick_launch_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // The provider runs synchronously, so onReady fills the list before onCreate returns. The
        // saved list or the asset file is therefore read on the main thread.
        QuickLaunchProvider(this, object : QuickLaunchProvider.ReadyCallback {
            override fun onReady(targets: List<QuickLaunch>) {
                this@EditQuickLaunchTargetsActivity.targets.addAll(targets)
                adapter.notifyDataSetChanged()
            }

            // On failure the list stays empty and only a stack trace is printed.
            override fun onError(e: Exception) {
                e.printStackTrace()
            }
        }).findQuickLaunchTargets()
    }

    private fun remove(target: QuickLaunch) {
        targets.remove(target)
        // The entire remaining list is saved, not just the change; removing the last target saves
        // an empty list.
        QuickLaunch.saveAll(this, targets)
        AnalyticsHelper.deletedQuickLaunchTarget(this, target.packageName)
        AnalyticsHelper.editedQuickLaunchLocations(this)
        adapter.notifyDataSetChanged()
        // This is set again on each removal. If the user removes nothing, the result stays
        // RESULT_CANCELED.
        setResult(RESULT_OK)
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.target_name)
        val remove: Button = view.findViewById(R.id.remove_button)
    }

    private inner class TargetAdapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_quick_launch_edit, parent, false))

        override fun getItemCount() = targets.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val target = targets[position]
            holder.name.text = target.name
            // The listener captures the target rather than the position, so it still removes the
            // right item after notifyDataSetChanged rebinds the rows.
            holder.remove.setOnClickListener { remove(target) }
        }
    }
}
