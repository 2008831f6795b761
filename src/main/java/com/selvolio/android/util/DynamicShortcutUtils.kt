/*
 * Publishes a single launcher shortcut whose action follows the VPN state: enable when the VPN is
 * off, pause when it is on, and unpause when a pause is active. Each icon is made by drawing a
 * drawable onto a light grey square bitmap. That bitmap becomes an adaptive icon on API 26 and
 * later, or is clipped to a circle before that. Every call replaces the whole dynamic shortcut
 * list, so calling it again after the VPN state changes swaps the shortcut in place.
 */
package com.selvolio.android.util

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build

import androidx.annotation.DrawableRes

import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.ui.PauseVpnActivity
import com.selvolio.android.util.vpn.VpnPauseExpirationCheck

import java.util.HashSet

class DynamicShortcutUtils(private val context: Context, private val config: Config) {

    /**
     * Lazy, so the system service is fetched only when a shortcut is actually published, which
     * happens only on API 25 and later.
     */
    private val manager: ShortcutManager by lazy {
        context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
    }

    /**
     * Uses the shared Config instance.
     */
    constructor(context: Context) : this(context, Config.getInstance(context))

    fun buildDynamicShortcuts() {
        // Dynamic shortcuts exist only from API 25 (N_MR1); below that this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && context.packageName != null) {
            val categories = HashSet<String>()
            categories.add(ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION)

            val packageManager = context.packageManager
            val shortcutBuilder: ShortcutInfo.Builder
            if (config.isVpnOn) {
                // The unpause shortcut reuses PAUSE_SHORTCUT_ID, so it replaces the pause shortcut
                // rather than adding a second one.
                if (VpnPauseExpirationCheck.isPaused(config)) {
                    val launchIntent = packageManager.getLaunchIntentForPackage(context.packageName)
                    // The app's launch intent carries START_VPN_URI as its data.
                    launchIntent.data = Uri.parse(START_VPN_URI)
                    shortcutBuilder = ShortcutInfo.Builder(context, PAUSE_SHORTCUT_ID)
                        .setShortLabel(context.getString(R.string.core_shortcut_unpause_vpn))
                        .setIcon(getIcon(R.drawable.core_ic_shortcut_play))
                        .setIntent(launchIntent)
                } else {
                    val launchIntent = Intent(context, PauseVpnActivity::class.java)
                    // Shortcut intents must carry an action, so ACTION_VIEW is set explicitly on
                    // this explicit-component intent.
                    launchIntent.action = Intent.ACTION_VIEW

                    shortcutBuilder = ShortcutInfo.Builder(context, PAUSE_SHORTCUT_ID)
                        .setShortLabel(context.getString(R.string.core_shortcut_pause_vpn))
                        .setIcon(getIcon(R.drawable.core_ic_shortcut_pause))
                        .setIntent(launchIntent)
                }
            } else {
                val launchIntent = packageManager.getLaunchIntentForPackage(context.packageName)
                launchIntent.data = Uri.parse(START_VPN_URI)
                shortcutBuilder = ShortcutInfo.Builder(context, ENABLE_SHORTCUT_ID)
                    .setShortLabel(context.getString(R.string.core_shortcut_enable_vpn))
                    .setIcon(getIcon(R.drawable.core_ic_shortcut_enable_vpn))
                    .setIntent(launchIntent)
            }

            try {
                // Assigning the list replaces every dynamic shortcut, so at most one from this
                // class is ever published; any exception from the manager is swallowed.
                manager.dynamicShortcuts = listOf(
                    shortcutBuilder
                        .setRank(1)
                        .setCategories(categories)
                        .build()
                )
            } catch (ignored: Exception) {
                // Fails silently instead of crashing.
            }

        }
    }

    /**
     * Returns null below API 23, but buildDynamicShortcuts only runs from API 25, so the bitmap
     * path is always taken there.
     */
    private fun getIcon(@DrawableRes resId: Int): Icon? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            createIcon(generateBitmap(resId))
        } else null

    }

    /**
     * TargetApi only silences lint for createWithAdaptiveBitmap; the runtime check below picks the
     * call.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createIcon(bitmap: Bitmap): Icon {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Icon.createWithAdaptiveBitmap(bitmap)
        } else {
            // Before adaptive icons, the circle shape is baked into the bitmap itself.
            Icon.createWithBitmap(clipToCircle(bitmap))
        }
    }

    /**
     * Paints a light grey square with side dpToPx(72, context). If allocation throws, it retries at
     * half size, so a side of 216 falls back to 108.
     */
    private fun generateBitmap(@DrawableRes resId: Int): Bitmap {
        val bitmap = BitmapFactory.decodeResource(context.resources, resId)
        val iconBgColor = Color.parseColor("#f5f5f5")
        val dimension = dpToPx(72, context)

        val bg: Bitmap = try {
            Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888)
        } catch (e: Throwable) {
            // Catches Throwable, so an OutOfMemoryError also triggers the half-size retry.
            Bitmap.createBitmap(dimension / 2, dimension / 2, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(bg)
        canvas.drawColor(iconBgColor)
        // The drawable is drawn unscaled at the top-left corner, so any part larger than the
        // square is cut off.
        canvas.drawBitmap(bitmap, 0f, 0f, Paint())

        return bg
    }

    /**
     * Radius is min(width, height / 2): a 144x144 bitmap gets centre (72, 72) and radius 72, and a
     * 200x100 bitmap gets radius 50.
     */
    private fun clipToCircle(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        val circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val path = Path()
        path.addCircle(
            (width / 2).toFloat(),
            (height / 2).toFloat(),
            Math.min(width, height / 2).toFloat(),
            Path.Direction.CCW
        )

        val canvas = Canvas(circleBitmap)
        canvas.clipPath(path)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        // The input bitmap is recycled here, so callers must not use it afterwards.
        bitmap.recycle()
        return circleBitmap
    }

    companion object {
        /**
         * Shared by both the pause and the unpause shortcut.
         */
        val PAUSE_SHORTCUT_ID = "shortcut-pause"
        val ENABLE_SHORTCUT_ID = "shortcut-enable"
        val START_VPN_URI = "https://android-vpn.com/enable"
    }
}
