/*
 * Sets up the main screen: a switch that turns the lock service on or off and saves that choice in
 * the data preferences, a button that opens the password settings, and a popup shown only on the
 * first launch. Before anything is saved, the switch's listener checks whether the app may draw
 * overlays. Turning the switch off never needs that permission.
 */
package viaweb.app.notouch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.Switch
import org.jetbrains.anko.find

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The lock switch of the last created main screen. MyService clicks it when the overlay
         * cannot be added, which leads to the overlay-permission screen.
         */
        lateinit var mainButton: Switch
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val prefs = getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)

        mainButton = find(R.id.switch1)
        // The switch starts from the saved state and is off when nothing has been saved.
        mainButton.isChecked = prefs.getBoolean(LockSettings.getSwitchOnKey(), false)
        mainButton.setOnClickListener {
            // The click has already toggled the switch when this listener runs, so isChecked is
            // the new state. Only turning the switch on is checked against the overlay permission.
            if (mainButton.isChecked && !Settings.canDrawOverlays(this)) {
                // Without the overlay permission the lock cannot show: ask for it instead.
                mainButton.isChecked = false
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            } else {
                // commit writes synchronously, so the flag is stored before the service is started
                // or stopped.
                prefs.edit().putBoolean(LockSettings.getSwitchOnKey(), mainButton.isChecked).commit()
                if (mainButton.isChecked) LockSettings.startLockService(this) else LockSettings.stopLockService(this)
            }
        }

        find<Button>(R.id.set_password).setOnClickListener {
            startActivity(Intent(this, PasswordActivity::class.java))
        }

        // The flag defaults to true, so a fresh install shows the popup. The store writes through
        // an editor of these same preferences, so the next onCreate skips the popup.
        if (prefs.getBoolean("IsFirstTimeLaunch", true)) {
            startActivity(Intent(this, ActivityForPopup::class.java))
            val store = FirstLaunchStore()
            store.editor = prefs.edit()
            store.saveFirstTimeLaunch(false)
        }
    }
}
