/*
 * Robolectric tests of the main screen: the lock switch starting and stopping the service, the
 * switch refusing to turn on without the overlay permission, and the first-launch popup shown only
 * once. Each test reads the same data preferences the activity writes. Started services and
 * activities are taken in order from the queues kept by the application's shadow.
 */
package viaweb.app.notouch

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView

import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)

    @Test
    fun switchTurnsTheLockOnAndOff() {
        // With overlay drawing granted, the click takes the else branch, so the preference is
        // saved and the service is started.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val switch = activity.findViewById<Switch>(R.id.switch1)

        // Nothing has been saved, so the switch starts unchecked and this click turns it on.
        switch.performClick()
        assertTrue(prefs.getBoolean(LockSettings.getSwitchOnKey(), false))
        val started = shadowOf(app).nextStartedService
        assertEquals(MyService::class.java.name, started.component!!.className)
        // The start and stop requests both go to MyService and differ only in their status extra.
        assertEquals("start", started.getStringExtra("status"))

        switch.performClick()
        assertFalse(prefs.getBoolean(LockSettings.getSwitchOnKey(), true))
        assertEquals("stop", shadowOf(app).nextStartedService.getStringExtra("status"))
    }

    @Test
    fun switchingOnWithoutOverlayPermissionAsksForIt() {
        // Clearing the first-launch flag keeps the popup out of the started-activity queue, so the
        // permission screen is the next activity taken.
        prefs.edit().putBoolean("IsFirstTimeLaunch", false).commit()
        val switch = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<Switch>(R.id.switch1)
        switch.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertFalse(switch.isChecked)
        // The refused path returns before any commit, so the key is not present at all.
        assertFalse(prefs.contains(LockSettings.getSwitchOnKey()))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun firstLaunchOpensThePopupOnce() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val popup = shadowOf(app).nextStartedActivity
        assertEquals(ActivityForPopup::class.java.name, popup.component!!.className)
        // The popup's own intent is used to build the popup activity, so its content can be read;
        // that content's first child must be a TextView.
        val shown = Robolectric.buildActivity(ActivityForPopup::class.java, popup).setup().get()
        val text = shown.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertTrue(text.text.startsWith("Double tap"))

        // The second launch sees the flag saved by the first one, so it starts nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
