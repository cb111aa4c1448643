// Stand-in for the NoInternetDialog library: shows a dialog while the device has no connection.
package am.appwise.components.ni;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NoInternetDialog {

    private final Context context;
    private final AlertDialog dialog;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            update();
        }
    };

    private NoInternetDialog(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(context)
                .setTitle("No internet connection")
                .setMessage("Check your connection. This closes when you are back online.")
                .setCancelable(false)
                .create();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        update();
    }

    private void update() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            dialog.dismiss();
        } else if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void onDestroy() {
        context.unregisterReceiver(receiver);
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public NoInternetDialog build() {
            return new NoInternetDialog(context);
        }
    }
}
