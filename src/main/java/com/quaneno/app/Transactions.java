/*
 * Standalone screen that shows the transaction list by placing a single TransactionTab3 in its
 * container, with an up arrow that acts like back.
 */
package com.quaneno.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class Transactions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Transactions");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Added directly, not through a pager, so TransactionTab3 loads once from onCreateView.
        if (savedInstanceState == null) {
            // The check keeps a single copy: on re-creation the fragment manager restores the
            // earlier fragment, and adding it again would stack a second one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new TransactionTab3()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
