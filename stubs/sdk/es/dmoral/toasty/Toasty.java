// Stand-in for the Toasty library: an error toast is a plain Toast on a red background, with an alert icon when asked.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        Toast toast = Toast.makeText(context, message, duration);
        View view = toast.getView();
        if (view != null) {
            // This stub only recolours the platform toast view, unlike Toasty, which inflates its
            // own rounded layout and error icon.
            view.setBackgroundColor(Color.rgb(0xD3, 0x2F, 0x2F));
            TextView text = view.findViewById(android.R.id.message);
            if (text != null) {
                text.setTextColor(Color.WHITE);
                if (withIcon) {
                    text.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_alert, 0, 0, 0);
                }
            }
        }
        return toast;
    }
}
