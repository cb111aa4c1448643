// Stand-in for the CatLoadingView library: a loading dialog (a spinning ProgressBar) as a support DialogFragment.
package com.roger.catloadinglibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.widget.ProgressBar;

public class CatLoadingView extends DialogFragment {

    private boolean canceledOnTouchOutside = true;

    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancel);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This stub shows a plain spinning ProgressBar, unlike the CatLoadingView library, which
        // shows its own animated cat.
        dialog.setContentView(new ProgressBar(getActivity()));
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    // Callers close it from onPostExecute, which may come after the activity saved its state.
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
