/*
 * An activity that only sets the popup layout as its content; it holds no state and has no other
 * logic.
 */
package viaweb.app.notouch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public final class ActivityForPopup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_popup);
    }
}
