/*
 * Shows a password prompt over the lock screen; entering the stored password clears the locked
 * flag and closes it. On creation it stops MyService, wires the unlock button, the Enter key and a
 * reset link to shared-preference checks, loads a banner ad and starts a main-thread loop that
 * collapses the status bar every 100 ms. The Handler and its Runnable are kept in HandlerHolder so
 * onPause can cancel that same task before finishing, and onDestroy then starts MyService again.
 * Wrong attempts are counted in preferences, so the count carries over between launches.
 */
package viaweb.app.notouch

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText

import org.jetbrains.anko.alert
import org.jetbrains.anko.find
import org.jetbrains.anko.noButton
import org.jetbrains.anko.sdk25.coroutines.onClick

class UnlockActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener is attached; every read and write in this activity goes
     * through pref and its one editor.
     */
    lateinit var pref : SharedPreferences
    lateinit var editor : SharedPreferences.Editor
    private var unlocked = false

    /**
     * Choosing Yes only stores the reset-password flag and asks for a restart; nothing in this
     * activity reads that flag or changes the password itself.
     */
    private fun showResetDialog(msg: String) {
        alert(msg, "Reset Password") {
            positiveButton("Yes") {
                editor.putBoolean(LockSettings.getResetPasswordKey(), true).commit()

                val toast = Toast.makeText(this@UnlockActivity,
                        "Please restart your phone to apply changes", Toast.LENGTH_SHORT)
                toast.show()
            }

            noButton {
            }
        }.show()
    }

    private fun startLockMonitor() {
        HandlerHolder.setMainHandler(Handler())
        // The Runnable posts itself again each time it runs, so after the first post it repeats
        // every 100 ms until its callbacks are removed. Keeping it in HandlerHolder gives
        // removeCallbacks the same instance.
        HandlerHolder.setPendingTask(object : Runnable {
            override fun run() {
                LockSettings.collapseStatusBar(this@UnlockActivity)
                Log.d("vw", "call")
                HandlerHolder.getMainHandler()!!.postDelayed(this, 100) // repeat every 100 ms
            }
        })
        HandlerHolder.getMainHandler()!!.postDelayed(HandlerHolder.getPendingTask(), 100) //first run
    }

    private fun checkPassword() {
        // Falls back to the default password when no current password has been saved.
        val correctPassword = pref.getString(LockSettings.getCurrentPassKey(), LockSettings.getDefaultPassword())
        val passwordField = find<ShowHidePasswordEditText>(R.id.unlock_password)
        // Trimming means " abc " matches a stored "abc".
        val enteredPassword = passwordField.text.toString().trim()

        if (enteredPassword == correctPassword) {
            unlocked = true
            val toast = Toast.makeText(this, "unlocked ", Toast.LENGTH_SHORT)
            toast.show()

            // commit writes synchronously, so both values are saved before finish runs.
            editor.putBoolean(LockSettings.getLockedKey(), false).commit()
            editor.putInt(LockSettings.getWrongCountKey(), 0).commit()
            finish()
        } else {
            // The stored count grows across attempts until a correct entry resets it to 0. For
            // example, a stored 3 plus this try gives 4, which exceeds 3 and opens the reset
            // dialog. Counts 1 to 3 only show a toast.
            val wrongCount = pref.getInt(LockSettings.getWrongCountKey(), 0) + 1
            editor.putInt(LockSettings.getWrongCountKey(), wrongCount).commit()

            if (wrongCount > 3) {
                showResetDialog("Exceeded maximum attempt. Do you want to reset password to '${LockSettings.getDefaultPassword()}' ? ")
            } else {
                val toast = Toast.makeText(this, "Wrong password", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    private fun loadAds() {
        MobileAds.initialize(applicationContext, LockSettings.getAdAppId())

        val adRequest = AdRequest.Builder()
                .build()
        val mAdView = find<AdView>(R.id.adView)
        mAdView.loadAd(adRequest)
    }


    private fun stopLockService() {
        val intent = Intent(this, MyService::class.java)
        stopService(intent)
    }

    private fun startLockService() {
        val intent = Intent(this, MyService::class.java)
        startService(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unlock)

        // turn the screen on, show above the lock screen and keep the screen on
        window.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON or LayoutParams.FLAG_SHOW_WHEN_LOCKED or LayoutParams.FLAG_KEEP_SCREEN_ON)

        pref = getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)
        editor = pref.edit()
        // The service stays stopped while this screen is up and is started again in onDestroy.
        stopLockService()

        find<Button>(R.id.btn_unlock).onClick { checkPassword() }
        find<TextView>(R.id.forgot_password).onClick {
            showResetDialog("We will reset your password to '${LockSettings.getDefaultPassword()}' ? ")
        }

        loadAds()

        val passwordField = find<ShowHidePasswordEditText>(R.id.unlock_password)
        passwordField.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    checkPassword()
                }
                // Returning false lets the key event continue to the field's own handling after
                // the check.
                return false
            }
        })

        // start lock
        startLockMonitor()
    }

    override fun onDestroy() {
        super.onDestroy()

        // start the lock service again
        startLockService()
    }

    override fun onPause() {
        super.onPause()

        // stop lock monitor
        HandlerHolder.getMainHandler()!!.removeCallbacks(HandlerHolder.getPendingTask())
        finish()
    }
}
