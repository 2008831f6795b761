package com.melvinia.beacon.internal.common

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.melvinia.beacon.internal.extensions.beaconColor
import com.melvinia.beacon.internal.extensions.darker
import com.melvinia.beacon.internal.extensions.textColorOn
import com.melvinia.beacon.ui.R
import java.lang.ref.WeakReference

/**
 * Base of the Beacon's screens: string resolver, toolbar and colours, and closing the whole
 * Beacon at once.
 */
internal abstract class BeaconBaseActivity : AppCompatActivity() {

    val stringResolver: BeaconStringResolver by lazy { BeaconComponent.from(this).stringResolver() }

    protected val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.beacon_toolbar) }

    override fun onStart() {
        super.onStart()
        if (openScreens.none { it.get() === this }) openScreens.add(WeakReference(this))
    }

    override fun onDestroy() {
        openScreens.removeAll { it.get() == null || it.get() === this }
        super.onDestroy()
    }

    /** Shows the Up arrow and the title colour on the toolbar set as the support action bar. */
    protected fun setupToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitleTextColor(titleColor())
        toolbar.navigationIcon?.setTint(titleColor())
    }

    /** The screen is the Beacon's first one: there is nothing to go Up to. */
    protected fun showAsRoot() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    protected fun backgroundColor(): Int = beaconColor()

    protected fun titleColor(): Int = textColorOn(beaconColor())

    protected fun statusBarColor(): Int = darker(beaconColor())

    protected fun rootView(): View = findViewById(android.R.id.content)

    /** Finishes every Beacon screen still open, returning to the host app. */
    protected fun closeBeacon() {
        openScreens.mapNotNull { it.get() }.forEach { it.finish() }
        openScreens.clear()
        finish()
    }

    /** Sets the screen's texts from the string resolver. */
    open fun updateTexts() = Unit

    /** Sets the screen's header texts from the string resolver. */
    open fun setupHeader() = Unit

    companion object {
        private val openScreens = mutableListOf<WeakReference<Activity>>()
        private const val SEND_MESSAGE_REQUEST_CODE = 1001

        fun sendMessageRequestCode(): Int = SEND_MESSAGE_REQUEST_CODE
    }
}
