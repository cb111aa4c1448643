/*
 * Chooses between two layouts once the activity is created, based on the isDataAvailable flag in
 * the tempData preferences, while a confetti burst plays over the screen. When the flag is set, it
 * shows the non-fragment view and, if a network connection is reported, passes the activity to
 * AppUpdater for an update check. Otherwise it hides that view and places a SignIn fragment in the
 * fragment container.
 */
package com.quaneno.app;

import am.appwise.components.ni.NoInternetDialog;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class FirstScreen extends AppCompatActivity {

    SharedPreferences sp;
    String username;
    Boolean userTempData = false;
    boolean networkAvailable;
    ImageView image;

    LinearLayout nonFragmentLL, fragmentLL;

    NoInternetDialog noInternetDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_screen);

        fragmentLL = findViewById(R.id.fragmentContainer);
        nonFragmentLL = findViewById(R.id.nonFragmentView);

        image = findViewById(R.id.imageSplash);


        sp = getSharedPreferences("tempData", MODE_PRIVATE);
        // A missing key reads as false, so a first run with nothing stored takes the sign-in
        // branch.
        userTempData = sp.getBoolean("isDataAvailable",false);

        KonfettiView konfettiView = findViewById(R.id.viewKonfetti);
        // Streams pieces for 5 seconds at 200 per second, from a strip just above the top edge
        // that reaches 50 px past each side; each piece fades out within 2 seconds.
        konfettiView
                .build()
                .addColors(Color.parseColor("#9400D3"), Color.parseColor("#4B0082"), Color.parseColor("#0000FF"), Color.parseColor("#00FF00"), Color.parseColor("#FFFF00"), Color.parseColor("#FF7F00"), Color.parseColor("#FF0000"))
                .setDirection(0.0, 359.0)
                .setSpeed(10f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
                .streamFor(200, 5000L);

        if(userTempData == true){
            nonFragmentLL.setVisibility(View.VISIBLE);
            fragmentLL.setVisibility(View.GONE);

            // The update check runs only when a connection is reported; offline, the user just
            // sees the non-fragment view.
            networkAvailable = new ExtraOperations().haveNetworkConnection(this);
            if(networkAvailable) {
                new AppUpdater().checkAppUpdate(this);
            }
        }
        else{
            nonFragmentLL.setVisibility(View.GONE);
            fragmentLL.setVisibility(View.VISIBLE);
            SignIn signIn = new SignIn(false);
            // replace swaps out any fragment already in the container, and the transaction is not
            // added to the back stack.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, signIn);
            transaction.commit();
        }

    }
}
