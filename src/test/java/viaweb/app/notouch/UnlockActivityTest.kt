/*
 * Robolectric tests of the unlock screen. Opening it stops MyService. The right password unlocks
 * and clears the wrong-try count. Wrong passwords are counted, and after enough of them a password
 * reset is offered. The forgot-password link offers the same reset. Accepting the reset saves the
 * reset flag in the data preferences.
 */
package viaweb.app.notouch

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.view.KeyEvent
import android.widget.EditText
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UnlockActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)

    /**
     * The controller is returned, not the activity, so a test can carry on through the rest of the
     * lifecycle.
     */
    private fun open() = Robolectric.buildActivity(UnlockActivity::class.java).setup()

    private fun enter(activity: UnlockActivity, password: String) {
        activity.findViewById<EditText>(R.id.unlock_password).setText(password)
        activity.findViewById<android.view.View>(R.id.btn_unlock).performClick()
    }

    private fun clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun rightPasswordUnlocksAndRestartsTheLock() {
        // A stored count of 2 shows that the right password resets the count to 0.
        prefs.edit().putBoolean(LockSettings.getLockedKey(), true).putInt(LockSettings.getWrongCountKey(), 2).commit()
        val controller = open()
        // Opening the screen stops the lock service.
        assertEquals(MyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // No password is stored, so the default password is the right one.
        enter(controller.get(), LockSettings.getDefaultPassword())
        assertFalse(prefs.getBoolean(LockSettings.getLockedKey(), true))
        assertEquals(0, prefs.getInt(LockSettings.getWrongCountKey(), -1))
        assertTrue(controller.get().isFinishing)

        // Destroying the finished screen starts the lock service again.
        controller.pause().stop().destroy()
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun wrongPasswordsCountThenOfferReset() {
        prefs.edit().putString(LockSettings.getCurrentPassKey(), "secret").commit()
        val activity = open().get()
        // With "secret" stored, the default password is wrong: it gives one toast and a count of
        // 1.
        enter(activity, LockSettings.getDefaultPassword())
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertEquals(1, prefs.getInt(LockSettings.getWrongCountKey(), 0))

        val field = activity.findViewById<EditText>(R.id.unlock_password)
        field.setText("nope")
        // Enter in the field submits just like the button, so these two tries bring the count to
        // 3, still with no reset dialog.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        enter(activity, "nope")
        assertEquals(3, prefs.getInt(LockSettings.getWrongCountKey(), 0))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        enter(activity, "nope")
        // The fourth wrong try opens the reset question. Yes saves the reset flag, and the screen
        // stays open.
        clickYes()
        assertTrue(prefs.getBoolean(LockSettings.getResetPasswordKey(), false))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun forgotPasswordOffersReset() {
        val activity = open().get()
        // The forgot link opens the same reset question without any wrong tries.
        activity.findViewById<android.view.View>(R.id.forgot_password).performClick()
        clickYes()
        assertTrue(prefs.getBoolean(LockSettings.getResetPasswordKey(), false))
    }
}
