/*
 * Shows a bottom sheet dialog with a title and a body text, both given at creation and read back
 * from the fragment arguments when the view is built.
 */
package com.quaneno.app;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BottomSheetExample extends BottomSheetDialogFragment {

    // Android recreates the sheet with this constructor and the arguments the other one kept.
    public BottomSheetExample() {
    }

    public BottomSheetExample(String title, String text) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is created, for the custom sheet theme
        // to take effect.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fills the two text views from the arguments stored by the two-argument constructor.
        View view = inflater.inflate(R.layout.bottom_sheet_example, container, false);
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.sheetText)).setText(getArguments().getString("text"));
        return view;
    }
}
