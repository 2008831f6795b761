/*
 * Steps through a fixed list of five screen parts, one at a time. show builds a CutoutView and a
 * MaterialTooltip for the step at the given index, and the cutout's tap callback hides both and
 * calls show with the next index. When the index reaches the list size, the finish event is logged
 * and onFinished runs. startIntro begins at index 0. markRerunsAsComplete only clears the stored
 * force_run_intro flag and is separate from the step chain.
 */
package com.selvolio.android.util.intro

import android.app.Activity
import android.view.View
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.view.CutoutType
import com.selvolio.android.view.CutoutView
import com.selvolio.android.view.MaterialTooltip

/**
 * The intro tutorial: dims the main screen, cuts out one part after the other with a tooltip
 * about it, and moves on at each tap. [onFinished] runs after the last part.
 */
class IntroRunner(private val activity: Activity, private val onFinished: () -> Unit) {

    private class Step(val type: CutoutType, val anchorId: Int, val text: Int, val tail: MaterialTooltip.TailPosition)

    private val steps = listOf(
        Step(CutoutType.CHART, R.id.vpn_toggle_button, R.string.intro_chart, MaterialTooltip.TailPosition.TOP_CENTER),
        Step(CutoutType.GAME, R.id.gamification_text, R.string.intro_game, MaterialTooltip.TailPosition.BOTTOM_RIGHT),
        Step(CutoutType.SHARE, R.id.share_button, R.string.intro_share, MaterialTooltip.TailPosition.TOP_RIGHT),
        Step(CutoutType.HELP, R.id.help_button, R.string.intro_help, MaterialTooltip.TailPosition.BOTTOM_CENTER),
        Step(CutoutType.SETTINGS, R.id.settings_button, R.string.intro_settings, MaterialTooltip.TailPosition.BOTTOM_RIGHT)
    )

    fun startIntro() {
        AnalyticsHelper.introTutorialStarted(activity)
        show(0)
    }

    /** A rerun asked for from the settings has now been done. */
    fun markRerunsAsComplete() {
        Config.getInstance(activity).write(activity, "force_run_intro", false)
    }

    private fun show(index: Int) {
        if (index == steps.size) {
            AnalyticsHelper.introTutorialFinished(activity)
            onFinished()
            return
        }
        val step = steps[index]
        // When the step's view is not in the activity's layout, the tooltip anchors to the whole
        // content view instead, so the step still shows.
        val anchor = activity.findViewById<View>(step.anchorId) ?: activity.findViewById(android.R.id.content)
        val tooltip = MaterialTooltip(
            anchor,
            MaterialTooltip.Options().setText(activity.getString(step.text)).setTailPosition(step.tail)
        )
        // lateinit lets the tap callback refer to the cutout it is passed to, which is not yet
        // assigned while the constructor call is evaluated.
        lateinit var cutout: CutoutView
        cutout = CutoutView(activity, step.type) {
            tooltip.hide()
            cutout.hide()
            show(index + 1)
        }
        cutout.show()
        tooltip.show()
    }
}
