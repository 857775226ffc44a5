/*
 * Robolectric tests of the password settings screen: saving a new password under its length rule,
 * the disable-password and call-exception checkboxes together with the phone-state permission, and
 * the default-password notice that can be turned off for good. Each test opens the screen the way
 * a user would, through the main screen's button, and checks the shared data preferences. Tests
 * that are not about the notice first save the show flag as false, so the notice does not open.
 */
package viaweb.app.notouch

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class PasswordActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)

    /** Opens the password settings as the main screen's set_password does. */
    private fun open(): PasswordActivity {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.set_password).performClick()
        var intent = shadowOf(app).nextStartedActivity
        // Started activities are drained until the password screen's intent, which skips the popup
        // that a first launch also queues.
        while (intent.component?.className != PasswordActivity::class.java.name) intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(PasswordActivity::class.java, intent).setup().get()
    }

    @Test
    fun savesTrimmedPasswordOfTwoOrMoreCharacters() {
        prefs.edit().putBoolean(LockSettings.getShowDefaultPasswordKey(), false).commit()
        val activity = open()
        assertNotNull(activity.findViewById<AdView>(R.id.adView1))
        val field = activity.findViewById<EditText>(R.id.new_password)

        // " a " trims to one character, so it is refused with a long toast. Nothing is saved and
        // the screen stays open.
        field.setText(" a ")
        activity.findViewById<View>(R.id.btn_setpassword).performClick()
        assertEquals("password must be minimum two digit length", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertNull(prefs.getString(LockSettings.getCurrentPassKey(), null))
        assertFalse(activity.isFinishing)

        field.setText(" ab ")
        // " ab " trims to two characters, the minimum. Pressing Enter in the field saves it just
        // as the button does, and the screen finishes.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("ab", prefs.getString(LockSettings.getCurrentPassKey(), null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storesDisablePasswordAndCallExceptionByPermission() {
        prefs.edit().putBoolean(LockSettings.getShowDefaultPasswordKey(), false).commit()
        val activity = open()
        activity.findViewById<CheckBox>(R.id.disable_password).performClick()
        assertTrue(prefs.getBoolean(LockSettings.getDisablePasswordKey(), false))

        val exceptCall = activity.findViewById<CheckBox>(R.id.except_call)
        val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
        // Without the permission, a check asks for READ_PHONE_STATE and does not save the flag
        // yet.
        exceptCall.performClick()
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The result is passed in by hand with request code 1. A denial unticks the box and leaves
        // the flag false.
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(exceptCall.isChecked)
        assertFalse(prefs.getBoolean(LockSettings.getCallExceptionKey(), false))

        exceptCall.performClick()
        // A grant for the same request saves the flag as true.
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(prefs.getBoolean(LockSettings.getCallExceptionKey(), false))

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Once the permission is held, the click is saved at once. It turns the box off, so the
        // flag reads false.
        exceptCall.performClick()
        assertFalse(prefs.getBoolean(LockSettings.getCallExceptionKey(), true))
    }

    @Test
    fun defaultPasswordNoticeShowsUntilDismissedForGood() {
        open()
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        // Confirming without ticking the box keeps the show flag true, so the notice comes back on
        // the next open.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(prefs.getBoolean(LockSettings.getShowDefaultPasswordKey(), true))

        open()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        // The second open builds a new dialog; it does not reuse the one recorded before.
        assertTrue(again !== notice)
        val found = ArrayList<View>()
        // The checkbox is found by its text in the dialog's view tree, and exactly one view must
        // match.
        again.window!!.decorView.findViewsWithText(found, "Don't show this again", View.FIND_VIEWS_WITH_TEXT)
        (found.single() as CheckBox).isChecked = true
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(prefs.getBoolean(LockSettings.getShowDefaultPasswordKey(), true))

        // reset clears the recorded dialogs, so a null latest dialog proves the third open showed
        // no notice.
        ShadowAlertDialog.reset()
        open()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
