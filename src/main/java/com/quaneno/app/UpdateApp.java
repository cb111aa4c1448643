/*
 * Update prompt that shows the version name, date and notes passed as intent extras and lets the
 * user open the update. Every flag is a string extra compared with "true", so a missing or
 * differently spelled extra means not forced and not from the store. A forced update hides Later
 * and keeps back from leaving the screen.
 */
package com.quaneno.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UpdateApp extends AppCompatActivity {

    String forceUpdate, whatsNew, updateDate, latestVersionName, updateURL, playstore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        Intent intent = getIntent();
        forceUpdate = intent.getStringExtra("forceUpdate");
        whatsNew = intent.getStringExtra("whatsNew");
        updateDate = intent.getStringExtra("updateDate");
        latestVersionName = intent.getStringExtra("latestVersionName");
        updateURL = intent.getStringExtra("updateURL");
        playstore = intent.getStringExtra("playstore");

        ((TextView) findViewById(R.id.latestVersionName)).setText(latestVersionName);
        ((TextView) findViewById(R.id.updateDate)).setText(updateDate);
        ((TextView) findViewById(R.id.whatsNew)).setText(whatsNew);

        Button update = findViewById(R.id.updateButton);
        Button later = findViewById(R.id.laterButton);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "true" opens the store listing for this app's own package; otherwise the
                // updateURL extra is opened as given.
                String url = "true".equals(playstore)
                        ? "market://details?id=" + getPackageName() : updateURL;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        if ("true".equals(forceUpdate)) {
            later.setVisibility(View.GONE);
        } else {
            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Later goes on to HomeScreen and finishes this screen, so back from there
                    // does not return to the prompt.
                    startActivity(new Intent(UpdateApp.this, HomeScreen.class));
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // A forced update has nothing behind it to go back to.
        if ("true".equals(forceUpdate)) {
            // Sends the whole task to the background instead of finishing, so going back into the
            // app shows the prompt again.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
