/*
 * Shows a card of quick-launch targets on the main activity and lets the user open an editor for
 * them. initialize either removes the card or sizes it, wires the edit button, then starts a
 * background thread that asks QuickLaunchProvider for targets. The provider reports back through
 * callback, which rebuilds the grid on the UI thread. The views are looked up lazily, so they
 * resolve only on first use after the activity's layout exists.
 */
package com.selvolio.android.util.main_activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.selvolio.android.R
import com.selvolio.android.data.db.QuickLaunch
import com.selvolio.android.ui.AbstractMainActivity
import com.selvolio.android.ui.quick_launch.EditQuickLaunchTargetsActivity
import com.selvolio.android.util.QuickLaunchProvider
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.view.GridableLinearLayout
import com.selvolio.android.view.QuickLaunchTarget

class QuickLaunchCard(val activity: AbstractMainActivity) : BottomCard {
    private val contentView: View by lazy { activity.findViewById<View>(android.R.id.content) }
    private val quickLaunchCardView: View by lazy { activity.findViewById<View>(R.id.quick_launch_card_view) }
    private val allTargetsContainer: View by lazy { activity.findViewById<View>(R.id.all_targets_container) }
    private val editButton: View by lazy { activity.findViewById<View>(R.id.edit_button) }
    private val targetGrid: GridableLinearLayout by lazy {
        activity.findViewById<GridableLinearLayout>(R.id.quick_launch_grid)
    }

    internal val callback: QuickLaunchProvider.ReadyCallback = object : QuickLaunchProvider.ReadyCallback {
        // Runs when the provider finishes, which can be off the UI thread, so every view change is
        // posted with runOnUiThread.
        override fun onReady(targets: List<QuickLaunch>) {
            run {
                activity.runOnUiThread {
                    allTargetsContainer.visibility = View.VISIBLE
                    // Clearing first keeps a repeated onReady from stacking a second copy of the
                    // targets into the grid.
                    targetGrid.removeAllViews()

                    val quickLaunchTargets = targets.map { QuickLaunchTarget(activity, it) }

                    // Caps the grid at rows times columns; with 2 rows and 4 columns, take(8)
                    // keeps the first eight targets and any shorter list is added whole.
                    val maxTargets = activity.resources.getInteger(R.integer.core_quick_launch_rows) * activity.resources.getInteger(R.integer.core_column_count)
                    quickLaunchTargets.take(maxTargets).forEach { targetGrid.addView(it) }
                }
            }
        }

        override fun onError(e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initialize() {
        // The card is dropped only when both the YouTube feature and the tablet flag are on.
        val hideQuickLaunchCard = getResourceProvider(activity).appFeatures.youtubeSupport && activity.resources.getBoolean(R.bool.core_is_tablet)

        if (hideQuickLaunchCard) {
            // Assumes the card's parent is a LinearLayout; any other parent type makes this cast
            // throw.
            val linearLayout = quickLaunchCardView.parent as LinearLayout
            linearLayout.removeView(quickLaunchCardView)
            return
        } else {
            val widthSubtraction = activity.resources.getDimension(R.dimen.core_card_width_subtraction)
            if (widthSubtraction != 0f) {
                // Width is the content view's current width less the dimension, e.g. 1080 px minus
                // 96.0 gives 984; requestLayout makes the new width take effect.
                quickLaunchCardView.layoutParams.width = contentView.width - widthSubtraction.toInt()

                quickLaunchCardView.invalidate()
                quickLaunchCardView.requestLayout()
            }
        }

        editButton.setOnClickListener {
            // Set before launching so the activity can tell that it is returning from the editor.
            activity.returningFromEditingQuickLaunch = true
            // request code for editing the quick launch targets
            activity.startActivityForResult(Intent(activity, EditQuickLaunchTargetsActivity::class.java), 3)
        }

        // The provider's lookup runs on this new thread, and results come back only through
        // callback.
        Thread(Runnable { QuickLaunchProvider(activity, callback).findQuickLaunchTargets() }).start()
    }
}
