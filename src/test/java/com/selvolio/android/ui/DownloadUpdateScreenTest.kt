/*
 * Tests DownloadUpdateActivity against the stub backend's APK list, which setUp empties and
 * tearDown restores from a copy taken when the test instance is built. run builds the activity and
 * idles until the description leaves its checking text, so each test starts from the outcome of
 * the update check. The tests cover a list holding only build 1268, which gives the latest-version
 * text and an invisible button. They also cover a newer build that is downloaded into the cache
 * and offered for install through the app's provider, and a list emptied after the check, which
 * makes the download fail.
 */
package com.selvolio.android.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.selvolio.android.R
import com.selvolio.stubs.BackendStub
import com.selvolio.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadUpdateScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates one instance per test method, so this copy is taken before each setUp clears
     * the shared map.
     */
    private val saved = HashMap(BackendStub.apks)

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        BackendStub.apks.clear()
    }

    @After
    fun tearDown() {
        BackendStub.apks.clear()
        BackendStub.apks.putAll(saved)
    }

    private fun run(): DownloadUpdateActivity {
        val activity = Robolectric.buildActivity(DownloadUpdateActivity::class.java).setup().get()
        val checking = app.getString(R.string.core_download_check_for_update)
        // Once the description no longer shows the checking text, the update check has finished,
        // whatever its result.
        idleUntil { activity.findViewById<TextView>(R.id.description).text != checking }
        return activity
    }

    private fun text(activity: DownloadUpdateActivity) = activity.findViewById<TextView>(R.id.description).text.toString()

    @Test
    fun onlyABuildAbove1268IsNew() {
        BackendStub.apks["Adblock-Mobile-7.2.1268-release.apk"] = byteArrayOf(1)
        val activity = run()
        assertEquals(app.getString(R.string.core_download_on_latest_version), text(activity))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.button).visibility)
    }

    @Test
    fun downloadWritesTheApkAndOffersItsInstall() {
        val apk = "stand-in APK 1270".toByteArray()
        BackendStub.apks["Adblock-Mobile-7.2.1270-release.apk"] = apk
        val activity = run()
        assertEquals(app.getString(R.string.core_download_new_update_available), text(activity))
        val button = activity.findViewById<Button>(R.id.button)
        button.performClick()
        val ready = app.getString(R.string.core_download_ready_to_install)
        idleUntil { text(activity) == ready }
        // The download is saved in the cache dir under the APK's name, with exactly the bytes the
        // backend served.
        assertArrayEquals(apk, File(app.cacheDir, "Adblock-Mobile-7.2.1270-release.apk").readBytes())

        button.performClick()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://${app.packageName}.provider", install.data.toString().substringBeforeLast('/').substringBeforeLast('/'))
    }

    @Test
    fun aFailedDownloadShowsTheError() {
        BackendStub.apks["Adblock-Mobile-7.2.1270-release.apk"] = byteArrayOf(1)
        val activity = run()
        // Emptying the list after the check keeps the download button offered, but the download
        // then finds nothing to fetch.
        BackendStub.apks.clear()
        activity.findViewById<Button>(R.id.button).performClick()
        val error = app.getString(R.string.core_download_error_downloading_update)
        idleUntil { text(activity) == error }
    }
}
