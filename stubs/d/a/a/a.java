// Stand-in for the obfuscated library class d.a.a.a (not served here): the activating dialog that
// TransparentActivity shows over an Activity, a(int) setting its height in pixels and a(String)
// showing it with a message.
package d.a.a;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

public class a extends Dialog {

    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public a(Activity activity) {
        super(activity);
    }

    public void a(int height) {
        this.height = height;
    }

    public void a(String message) {
        TextView text = new TextView(getContext());
        text.setText(message);
        setContentView(text);
        show();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }
}
