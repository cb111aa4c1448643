/*
 * Confirms joining a match by comparing the stored account balance with the entry fee from the
 * launching intent. Both values are pulled out of their display strings by regex. For squad
 * registration in a paid match the fee is multiplied by four. If the balance is enough, the next
 * button hands all match details to ActionAlertMessage; otherwise an add-money button leading to
 * BuyCoins replaces it. The public updateStatus and updateInsufficientStatus methods refresh the
 * same views after onCreate, the first re-reading the balance from preferences.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JoinMatchConfirmation extends AppCompatActivity {

    SharedPreferences sharedPreferences;
    Button next, addMoney, cancel, registerTeamBtn;
    TextView entryFeeText, balance, balanceStatus;
    LinearLayout nextButtonLL, addMoneyLL, squadFeeLL;
    String matchType, entryFee, matchID, type="";
    String squadRegistration, matchNotes, joinStatus, privateStatus;
    String username, token;
    TextView squadEntryFee, squadEntryFeeRight;

    String accountBalance;
    int fee, myBalance;

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_match_confirmation);

        next = findViewById(R.id.next);
        balance = findViewById(R.id.balance);
        entryFeeText = findViewById(R.id.entryFee);
        balanceStatus = findViewById(R.id.statusTextView);
        nextButtonLL = findViewById(R.id.nextButtonLL);
        addMoneyLL = findViewById(R.id.addMoneyLL);
        addMoney = findViewById(R.id.addMoneyButton);
        cancel = findViewById(R.id.cancelButton);
        squadFeeLL = findViewById(R.id.squadFeeLL);
        squadEntryFee = findViewById(R.id.squadEntryFee);
        squadEntryFeeRight = findViewById(R.id.squadEntryFeeRight);

        sharedPreferences = getSharedPreferences("tempData", MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);
        // The default " 0" parses to a balance of 0 below, so any paid entry reads as insufficient
        // when no balance is stored.
        accountBalance = sharedPreferences.getString("balance", " 0");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Joining Match");
        toolbar.setTitleTextAppearance(JoinMatchConfirmation.this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        matchID = getIntent().getStringExtra("matchID");
        matchType = getIntent().getStringExtra("matchType");
        entryFee = getIntent().getStringExtra("entryFee");
        type = getIntent().getStringExtra("type");

        joinStatus = getIntent().getStringExtra("JoinStatus");
        privateStatus = getIntent().getStringExtra("isPrivate");
        matchNotes = getIntent().getStringExtra("matchNotes");
        squadRegistration = getIntent().getStringExtra("squadRegistration");

        // The loop keeps only the last run of digits, so "20" gives 20 and "2 x 30" gives 30. A
        // string with no digits leaves fee at 0, and a run beyond int range makes parseInt throw
        // NumberFormatException.
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(entryFee);
        while (matcher.find()){
            fee = Integer.parseInt(matcher.group());
        }

        // Only a paid squad match with squadRegistration "yes" charges for four players: a fee of
        // 25 shows "25 x 4 = " and " 100", and 100 is compared with the balance.
        if(type.equals("Squad") && squadRegistration.equals("yes")) {
            if (!matchType.equals("Free")) {
                fee = fee * 4;
                squadEntryFee.setText(entryFee + " x 4 = ");
                squadEntryFeeRight.setText(" " + fee);
                squadFeeLL.setVisibility(View.VISIBLE);
            }
        }

        if (matchType.equals("Free")) {
            entryFeeText.setText("Free");
            entryFeeText.setTextColor(Color.parseColor("#1E7E34"));
        } else {
            entryFeeText.setText(entryFee);
        }

        // A joinStatus of "1" marks a user who has already joined; the label survives the balance
        // check below.
        if(joinStatus.equals("1")){
            next.setText("Add New Entry");
        }

        balance.setText(accountBalance);

        // The balance text goes through the same last-digit-run parsing as the fee, so " 0" or
        // text without digits yields 0.
        Pattern pattern1 = Pattern.compile("\\d+");
        Matcher matcher1 = pattern1.matcher(accountBalance);
        while (matcher1.find()){
            myBalance = Integer.parseInt(matcher1.group());
        }
        // The balance is compared against the fee after any squad multiplication. An equal balance
        // counts as enough, for example 100 against 100. When short, the next button is hidden and
        // cannot be tapped. A user who already joined keeps the "Add New Entry" label.
        if (myBalance >= fee) {
            balanceStatus.setText(R.string.sufficientBalanceText);
            if (!joinStatus.equals("1")) {
                next.setText("NEXT");
            }
        } else {
            balanceStatus.setTextColor(Color.parseColor("#ff0000"));
            balanceStatus.setText(R.string.insufficientBalanceText);
            addMoneyLL.setVisibility(View.VISIBLE);
            nextButtonLL.setVisibility(View.GONE);
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionAlertMessage actionAlertMessage = new ActionAlertMessage();
                // The collected match and user details are passed on as they are; this screen only
                // opens the alert.
                actionAlertMessage.showJoinMatchAlert(JoinMatchConfirmation.this, matchType, username,
                        token, matchID, privateStatus, matchNotes, type, squadRegistration);
            }
        });

        addMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent buyCoins = new Intent(JoinMatchConfirmation.this, BuyCoins.class);
                startActivity(buyCoins);
                // Finishing here means backing out of BuyCoins does not return to this
                // confirmation with the old balance.
                finish();
            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Reads the balance from preferences again, not the value captured in onCreate, and relabels
     * next for another entry. For squad registration the button is instead fixed as a white,
     * non-clickable JOINED button, so no further entry can be started.
     */
    public void updateStatus(){

        String updatedBalance = sharedPreferences.getString("balance", " 0");
        balance.setText(updatedBalance);
        next.setText("+ Add New Entry");

        if(squadRegistration.equals("yes")){
            next.setText("JOINED");
            next.setTextColor(Color.parseColor("#ffffff"));
            next.setBackgroundResource(R.drawable.buttonbackactive);
            next.setClickable(false);
        }
    }

    /**
     * Applies the same red message and button swap as the insufficient-balance branch in onCreate,
     * for use after the screen is already shown.
     */
    public void updateInsufficientStatus(){
        balanceStatus.setTextColor(Color.parseColor("#ff0000"));
        balanceStatus.setText(R.string.insufficientBalanceText);
        addMoneyLL.setVisibility(View.VISIBLE);
        nextButtonLL.setVisibility(View.GONE);
    }
}
