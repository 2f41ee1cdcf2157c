/*
 * Robolectric tests that start the launcher activity named in the manifest with NFC and host card
 * emulation reported as present, then check what it shows, stores and starts. Stored text lives in
 * the "nfc_prefs" preferences under "nfc_data", which several tests write or read directly. Each
 * test builds its activity through launch() and drives the lifecycle itself: setup() runs the full
 * start, create() stops after onCreate, and pause() is used to check cleanup.
 */
package com.example.nfcemulator

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.nfc.NfcAdapter
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCardEmulation
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access fetches the preferences again and sees writes made after the test
     * started.
     */
    private val prefs get() = app.getSharedPreferences("nfc_prefs", Context.MODE_PRIVATE)

    @Before
    fun nfcDevice() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        // The no-NFC test overrides this after setup by turning hardware off before launching.
        ShadowNfcAdapter.setNfcHardwareExists(true)
    }

    /** The screen as the launcher starts it: the manifest's launcher intent. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(): ActivityController<Activity> {
        // The double-bang throws if the manifest declares no launcher entry for this package, so
        // the tests fail early instead of testing the wrong screen.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // The controller has not run any lifecycle step yet; callers choose setup() or create().
        return Robolectric.buildActivity(activityClass, intent)
    }

    private fun Activity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun openShowsSavedTextAndNfcStatus() {
        // With no saved data and the adapter left disabled by default, the input starts empty and
        // the status shows the disabled text.
        var activity = launch().setup().get()
        assertEquals("", activity.findViewById<EditText>(R.id.dataInput).text.toString())
        assertEquals("NFC: Disabled (Kapalı)", activity.findViewById<TextView>(R.id.nfcStatus).text.toString())

        prefs.edit().putString("nfc_data", "hello").apply()
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // A second, fresh activity is needed because saved text and NFC state are read at
        // start-up, not observed live.
        activity = launch().setup().get()
        assertEquals("hello", activity.findViewById<EditText>(R.id.dataInput).text.toString())
        assertEquals("NFC: Enabled (Açık)", activity.findViewById<TextView>(R.id.nfcStatus).text.toString())
    }

    @Test
    fun noNfcToastsAndFinishes() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        // Only create() runs, since the activity is expected to finish inside onCreate after
        // showing the toast.
        val activity = launch().create().get()
        assertEquals(app.getString(R.string.toast_no_nfc), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveStoresTrimmedTextAndRefusesBlank() {
        val activity = launch().setup().get()
        val input = activity.findViewById<EditText>(R.id.dataInput)

        input.setText("   ")
        activity.click(R.id.saveButton)
        assertEquals(app.getString(R.string.toast_empty), ShadowToast.getTextOfLatestToast())
        // Whitespace-only input counts as blank, so the key is never written.
        assertFalse(prefs.contains("nfc_data"))

        input.setText("  example.org  ")
        activity.click(R.id.saveButton)
        assertEquals(app.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast())
        // Surrounding spaces are trimmed before saving: "  example.org  " becomes "example.org".
        assertEquals("example.org", prefs.getString("nfc_data", null))
    }

    private fun settingsApp(action: String) {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = action }
        }
        // Registering a resolvable activity for the action lets startActivity succeed once
        // unresolved intents are rejected.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action), info)
    }

    @Test
    fun settingsButtonsOpenTheirPages() {
        // With activity checking on, starting an intent that nothing resolves throws, so only
        // registered settings pages can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        settingsApp(Settings.ACTION_NFC_SETTINGS)
        val activity = launch().setup().get()

        activity.click(R.id.nfcSettingsButton)
        // nextStartedActivity removes the intent it returns, so each assertion sees only the click
        // just before it.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // No activity takes the payment page: the general NFC page opens instead.
        activity.click(R.id.paymentSettingsButton)
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        settingsApp(Settings.ACTION_NFC_PAYMENT_SETTINGS)
        activity.click(R.id.paymentSettingsButton)
        assertEquals(Settings.ACTION_NFC_PAYMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun serviceIsPreferredWhileInFront() {
        val controller = launch().setup()
        // Resuming makes the service the preferred card-emulation service, and pausing must clear
        // that preference again.
        assertEquals(ComponentName(app, NfcEmulatorService::class.java), ShadowCardEmulation.getPreferredService())
        controller.pause()
        assertNull(ShadowCardEmulation.getPreferredService())
    }
}
