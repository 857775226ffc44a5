/*
 * Robolectric tests of the activity that switches the lock between hidden and shown. Each run
 * flips the saved show/hide action. The tests check the toast, the update request sent to
 * MyService and, when showing, the activating dialog with its delayed close icon.
 */
package viaweb.app.notouch

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TransparentActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)

    private fun assertUpdateSent() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(MyService::class.java.name, intent.component!!.className)
        assertEquals(LockSettings.getUpdateNotificationAction(), intent.getStringExtra("status"))
    }

    @Test
    fun hideLabelHidesTheLock() {
        // With no saved action, the lock counts as shown and is hidden. create alone does all the
        // work, and the activity is already finishing.
        val activity = Robolectric.buildActivity(TransparentActivity::class.java).create().get()
        // The saved action becomes the show label, which is the one the next run acts on.
        assertEquals(LockSettings.getShowLockLabel(), prefs.getString(LockSettings.getShowHideAction(), null))
        assertUpdateSent()
        assertEquals("Lock Hidden", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showLabelShowsActivatingThenActivated() {
        prefs.edit().putString(LockSettings.getShowHideAction(), LockSettings.getShowLockLabel()).commit()
        val activity = Robolectric.buildActivity(TransparentActivity::class.java).setup().get()
        // Starting from the show label, the saved action flips back to the hide label.
        assertEquals(LockSettings.getHideLockLabel(), prefs.getString(LockSettings.getShowHideAction(), null))
        assertNotNull(activity.findViewById<AdView>(R.id.adView2))

        val height = activity.resources.displayMetrics.heightPixels
        // The dialog height is 0.8 of the screen height, truncated to whole pixels: a height of
        // 1001 px gives 800.
        assertEquals((0.8 * height).toInt(), ShadowDialog.getLatestDialog().window!!.attributes.height)
        // Until the delayed step runs, the close icon stays invisible and no update has been sent.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.img_close).visibility)
        assertNull(shadowOf(app).nextStartedService)

        // Three seconds of looper time run the delayed step. It shows the close icon, sets the
        // text to Activated, and only then sends the update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.img_close).visibility)
        assertEquals("Activated", activity.findViewById<TextView>(R.id.tv_activating).text.toString())
        assertUpdateSent()
    }
}
