// Stand-in for the CircularDialog library: a message dialog coloured by its type that closes itself after a duration.
package com.example.circulardialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

public class CDialog {

    private final Context context;
    private String message;
    private int type;
    private int duration;
    private int textSize = 16;

    public CDialog(Context context) {
        this.context = context;
    }

    // type: 11 success, 12 warning, 13 error. The size and animation of the original are not drawn.
    public CDialog createAlert(String message, int type, int size) {
        // The size argument is ignored in this stub, unlike the CircularDialog library, which
        // sizes its dialog by it; here the padded text alone sets the size.
        this.message = message;
        this.type = type;
        return this;
    }

    /**
     * The animation argument is ignored in this stub, so the dialog appears without the entry
     * animation that the CircularDialog library plays.
     */
    public CDialog setAnimation(int animation) {
        return this;
    }

    public CDialog setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public CDialog setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public void show() {
        TextView text = new TextView(context);
        text.setText(message);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        if (type == 11) {
            text.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
            text.setTextColor(Color.WHITE);
        } else if (type == 12) {
            text.setBackgroundColor(Color.rgb(0xFF, 0xB3, 0x00));
            text.setTextColor(Color.BLACK);
        } else {
            text.setBackgroundColor(Color.rgb(0xC6, 0x28, 0x28));
            text.setTextColor(Color.WHITE);
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(text);
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, duration);
    }
}
