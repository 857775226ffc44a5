/*
 * Stores the first-launch flag under IsFirstTimeLaunch through an editor that a caller in the same
 * package must assign first.
 */
package viaweb.app.notouch;

import android.content.SharedPreferences;

public class FirstLaunchStore {

    SharedPreferences.Editor editor;

    public void saveFirstTimeLaunch(boolean value){
        editor.putBoolean("IsFirstTimeLaunch",value);
        editor.commit();
    }

}
