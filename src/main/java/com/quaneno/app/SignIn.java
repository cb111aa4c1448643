/*
 * Login screen fragment. submitdata reads and validates the fields, hashes the password with
 * ExtraOperations.md5 and, when a network is present, runs loginData, which posts the name, the
 * hash and the push player id. On status "1" the returned profile and the hash (saved as "token")
 * go into the "tempData" preferences, and FirstScreen replaces this activity. On "0" both fields
 * are marked and the server message appears in the regSuccess view. A forgot-password dialog
 * checks an email and runs ResetPasswordRequest, whose answer appears as an error toast or a
 * result dialog. The tasks write this fragment's fields on a background thread and read them in
 * onPostExecute.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.onesignal.OneSignal;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends Fragment {

    String uname, email, firstname, lastname, gender, dateOfbirth, mobilenumber, verificationStatus;
    /**
     * Filled by loginData on its background thread and read by its onPostExecute on the main
     * thread.
     */
    String fullname, balance, message, status = "";
    Button register, signin;
    TextInputEditText username, pword;
    String password, md5pass, result;
    SharedPreferences sp;
    TextView regSuccess, resetText;
    Boolean loginPostReg = false;

    // Android recreates the fragment with this constructor and the arguments the other one kept.
    public SignIn() {
    }

    /**
     * Keeps the flag in the arguments bundle rather than in a field, so it survives recreation
     * through the empty constructor; onCreateView reads it back.
     */
    public SignIn(Boolean loginPostReg){
        Bundle args = new Bundle();
        args.putBoolean("loginPostReg", loginPostReg);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        // Requires an arguments bundle, which the one-argument constructor supplies; a missing key
        // reads as false.
        loginPostReg = getArguments().getBoolean("loginPostReg");
        register = view.findViewById(R.id.registerFromLogin);
        signin = view.findViewById(R.id.signinbtn);
        username = view.findViewById(R.id.username);
        pword = view.findViewById(R.id.password);
        regSuccess = view.findViewById(R.id.regSuccessMessage);
        resetText = view.findViewById(R.id.resetnow);
        // When set, the message view is shown at once; a failed login later reuses this same view
        // for its red error text.
        if(loginPostReg){
            regSuccess.setVisibility(View.VISIBLE);
        }
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateAccount ca = new CreateAccount();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down);
                // Putting the transaction on the back stack lets back reverse the replace and
                // return here, with the slide-down animations.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.fragmentContainer, ca);
                fragmentTransaction.commit();

            }
        });

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitdata();
            }
        });

        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotPasswordPrompt(getActivity());
            }
        });
        return view;
    }

    public void submitdata()
    {
        // Snapshots the fields into uname and password, which the validators and loginData read
        // instead of the views.
        uname = username.getText().toString();
        password = pword.getText().toString();

        // Checks stop at the first failure, so only one field shows an error at a time.
        if(!validateusername())
        {
            return;
        }
        if(!validatepassword())
        {
            return;
        }


        // The hash, not the typed password, is what loginData sends and what a successful login
        // stores as the token.
        md5pass = ExtraOperations.md5(password);
        final ExtraOperations extraOperations = new ExtraOperations();
        boolean connection = extraOperations.haveNetworkConnection(getActivity());
        if(connection) {
            new SignIn.loginData().execute();
        }
        else
        {
            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    public boolean validateusername(){
        // The pattern allows only ASCII letters and digits, and since "*" also matches an empty
        // string, the isEmpty check is what rejects a blank name; for example, "ab_1" gets the
        // special-characters error.
        if(uname.isEmpty()){
            username.setError("Enter Username");
            return false;
        }else if(!uname.matches("[a-zA-Z0-9]*")){
            username.setError("No special characters allowed");
            return false;
        }
        return true;
    }

    public boolean validatepassword(){
        // Only emptiness is checked, so any non-empty password, including one of spaces, passes.
        if(password.isEmpty()){
            pword.setError("Enter Password");
            return false;
        }

        return true;

    }

    public void showForgotPasswordPrompt(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.forgotpassword_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final TextInputEditText email = view.findViewById(R.id.emailAddress);
        final TextView passwordResetText = view.findViewById(R.id.passwordResetResponse);
        final Button resetButton = view.findViewById(R.id.reset);
        Button cancelButton = view.findViewById(R.id.cancel);


        // Touching outside does not close the dialog; only cancel, back through the key listener,
        // or a valid reset does.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }
                // Returning false leaves the key unconsumed after the dialog has been dismissed.
                return false;
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emailString = email.getText().toString();
                // Empty and malformed addresses get the same red message and keep the dialog open;
                // only a matching address starts the request and closes it.
                if (emailString.isEmpty()) {
                    passwordResetText.setText("Enter Valid Email Address");
                    passwordResetText.setTextColor(Color.parseColor("#ff0000"));
                    passwordResetText.setVisibility(View.VISIBLE);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
                    passwordResetText.setText("Enter Valid Email Address");
                    passwordResetText.setTextColor(Color.parseColor("#ff0000"));
                    passwordResetText.setVisibility(View.VISIBLE);
                } else {
                    new ResetPasswordRequest(emailString).execute();
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
        // The background is made transparent after show, once the dialog's window exists.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Shows the server's reset message in a dialog that only its done button or back can close.
     */
    public void showForgotPasswordResult(Context context, String message){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.forgotpassword_result_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final TextView passwordResetText = view.findViewById(R.id.passwordResetResponse);
        final Button done = view.findViewById(R.id.done);

        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        passwordResetText.setText(message);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }
                // Returning true consumes every key, so nothing but back, handled above, reaches
                // the dialog.
                return true;
            }
        });

        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public class ResetPasswordRequest extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String url = "https://gamehub.example/8x-head-shot/ump9.php";
        String result;
        String emailAddress;
        String statusFP, messageFP;
        /**
         * Takes the address already checked by the reset button; the request sends only this
         * email.
         */
        public ResetPasswordRequest(String emailAddress){
            this.emailAddress = emailAddress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity());
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("email", emailAddress);

            // Any reply that is not a JSON object with status and msg ends in the catch.
            result = sh.getData(url, parameters);
            try {
                JSONObject json = new JSONObject(result);
                statusFP = json.getString("status");
                messageFP = json.getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
                statusFP = "0";
                messageFP = "Something went wrong.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            if(pd.isShowing()){
                pd.dismiss();
            }
            // A reply that could not be parsed takes the "0" path with "Something went wrong."
            if("0".equals(statusFP)){
                Toasty.error(getActivity(), messageFP, Toast.LENGTH_SHORT, true).show();
            }else if("1".equals(statusFP)){
                // A status other than "0" or "1" dismisses the progress dialog and shows nothing.
                showForgotPasswordResult(getActivity(), messageFP);
            }

        }
    }

    class loginData extends AsyncTask<Void, Void, Void>{
        ProgressDialog pd;
        String url = "https://gamehub.example/8x-head-shot/tommy.php";
        String oneSignalPlayerID;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();

            // The push player id is read on the main thread before the request starts and is sent
            // with the login.
            oneSignalPlayerID = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("uname", uname);
            parameters.put("password", md5pass);
            parameters.put("os_player_id", oneSignalPlayerID);

            result = sh.getData(url, parameters);
            // A refusal carries only status and msg; a reply without them shows this failure.
            status = "0";
            message = "Something went wrong.";
            try{
                JSONObject json = new JSONObject(result);

                // For a refusal, status and msg are read before the missing "name" key throws, so
                // the catch leaves the server's "0" and message in place.
                status = json.getString("status");
                message = json.getString("msg");
                fullname = json.getString("name");
                email = json.getString("email");
                firstname = json.getString("fname");
                lastname = json.getString("lname");
                mobilenumber = json.getString("mnumber");
                // The balance is stored with a leading space, to match the " 0" totals written on
                // login; for example, 50 is stored as " 50".
                balance = " " + json.getString("balance");
                gender = json.getString("gender");
                dateOfbirth = json.getString("dob");
                verificationStatus = json.getString("verified");


            }catch (JSONException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            if(pd.isShowing())
            {
                pd.dismiss();
            }
            // The reply's status decides the branch; any value other than "0" or "1" dismisses the
            // dialog and does nothing more.
            if(status.equals("0")){
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                ExtraOperations et = new ExtraOperations();
                et.showError(getActivity(), username);
                et.showError(getActivity(), pword);
                regSuccess.setText(message);
                regSuccess.setTextColor(Color.RED);
                regSuccess.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                regSuccess.setVisibility(View.VISIBLE);

            }else if(status.equals("1")) {

                // This profile replaces whatever earlier login stored in "tempData"; ReferNEarn
                // and others read the username and token from it.
                sp = getActivity().getSharedPreferences("tempData", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("username", uname);
                ed.putString("token", md5pass);
                ed.putString("name", fullname);
                ed.putString("email", email);
                ed.putString("mnumber", mobilenumber);
                ed.putString("paytmnumber", "");
                ed.putString("fname", firstname);
                ed.putString("lname", lastname);
                ed.putString("dob", dateOfbirth);
                ed.putString("gender", gender);
                ed.putString("balance", balance);
                // The play and money counters always start at zero here; the money ones carry the
                // same leading space as the balance.
                ed.putString("matches_played", "0");
                ed.putString("total_amount_paid", " 0");
                ed.putString("total_amount_won", " 0");
                ed.putString("isVerified", verificationStatus);
                ed.putBoolean("isDataAvailable", true);
                // apply writes in the background, and the in-memory values are visible at once to
                // the next screen.
                ed.apply();

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getActivity(), FirstScreen.class);
                startActivity(i);
                // Finishing the host activity keeps back from returning to the login screen.
                getActivity().finish();
            }

        }
    }
}
