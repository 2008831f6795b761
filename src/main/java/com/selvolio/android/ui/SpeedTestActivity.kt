/*
 * Shows the speed test screen. The activity creates its SpeedTestPresenter at construction and,
 * after setContentView, connects the presenter's start button and results list. The list uses a
 * RegionAdapter that starts with no regions. The background, status bar and test button are then
 * tinted with the provider's VPN-on color.
 */
package com.selvolio.android.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager

import com.selvolio.android.R
import com.selvolio.android.adapter.RegionAdapter
import com.selvolio.android.util.ColorUtils
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.speed_test.SpeedTestPresenter

class SpeedTestActivity : ResultableActivity() {
    val presenter: SpeedTestPresenter

    init {
        // Created during construction with this activity, so the presenter exists before onCreate
        // runs.
        presenter = SpeedTestPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsHelper.openedSpeedTestUi(this)

        setContentView(R.layout.core_activity_speed_test)
        // The presenter's views are used only after setContentView has inflated the layout. Each
        // start click runs the test and logs an analytics event.
        presenter.startButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.startTest()
                    AnalyticsHelper.startSpeedTest(this@SpeedTestActivity)
                }
            },
        )
        presenter.speedTestResults.layoutManager = LinearLayoutManager(this)
        presenter.speedTestResults.adapter = RegionAdapter(this, presenter, emptyList())

        val primaryColor = getResourceProvider(this).vpnUiColors.vpnOn

        findViewById<FrameLayout>(R.id.background).setBackgroundColor(primaryColor)

        // The status bar uses a darker shade of the same color, so it stands out from the
        // background.
        window.statusBarColor = ColorUtils.darkenPrimaryColor(primaryColor)

        findViewById<Button>(R.id.speed_test_button).backgroundTintList = ColorStateList.valueOf(primaryColor)
    }
}
