/*
 * Collects sign-up details from a form, checks each field in a fixed order, and then asks the
 * server to send a one-time code to the given phone number. When the send succeeds, a dialog
 * collects the code and offers a resend after a 30-second countdown. Submitting the code posts
 * every form field plus the code to a second endpoint. The form values live in fragment fields
 * that submitdata fills and both background tasks read later, so neither task may start before
 * submitdata has passed validation. A successful registration replaces this fragment with
 * SignIn(true), and the sign-in link replaces it with SignIn(false).
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccount extends Fragment {
    /**
     * Input views bound once in onCreateView; submitdata and the validators read their text and
     * set error markers on them.
     */
    TextInputEditText fname, lname, username, email, mnumber,pword,pcode;
    /**
     * Form values copied from the views during submitdata; the two AsyncTasks read these fields
     * when they run in the background rather than receiving copies. status and message hold the
     * reply that registerData last parsed.
     */
    String firstname, lastname, uname, eMail, mobileNumber, password,md5pass,promocode,result,status="",message;
    Button signin, register;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_account, container, false);

        signin = v.findViewById(R.id.loginFromRegister);
        fname = v.findViewById(R.id.firstname);
        lname = v.findViewById(R.id.lastname);

        username = v.findViewById(R.id.username);
        email = v.findViewById(R.id.email);
        mnumber = v.findViewById(R.id.mobileNumber);
        register=v.findViewById(R.id.registerBtn);
        pword=v.findViewById(R.id.password);
        pcode=v.findViewById(R.id.promocode);

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This swap is added to the back stack, so Back returns to the form; the swap
                // after a successful registration is not.
                Fragment f = new SignIn(false);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down);
                ft.addToBackStack(null);
                ft.replace(R.id.fragmentContainer, f);
                ft.commit();

            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitdata();
            }
        });
        return v;
    }

    public void submitdata() {
        // Only some fields are read here; eMail and uname are read inside validateemail and
        // validateusername, so those checks must run before any request that sends them.
        firstname = fname.getText().toString();
        lastname = lname.getText().toString();


        mobileNumber = mnumber.getText().toString();
        password=pword.getText().toString();
        promocode=pcode.getText().toString();

        // Checking stops at the first failure, so only one field shows an error at a time: an
        // empty first name together with a bad email shows only the first-name error.
        if (!validatefirstname()) {
            return;
        }
        if (!validatelastname()) {
            return;
        }
        if (!validateemail()) {
            return;
        }
        if (!validateusername()) {
            return;
        }
        if (!validatepassword()) {
            return;
        }

        if (!validatemobilenumber()) {
            return;
        }
        if (!validatepromocode()) {
            return;
        }

        // The server receives this derived value and never the typed password; it is computed only
        // after every check has passed.
        md5pass=ExtraOperations.md5(password);

        ExtraOperations extraOperations=new ExtraOperations();

        // Without a connection nothing is sent, so no code dialog appears and the form stays as it
        // is.
        if (extraOperations.haveNetworkConnection(getActivity()))
        {
            new sendOTPfromServer("send_otp").execute();
        }
        else {

            Toast.makeText(getActivity(),"No internet connection",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * An empty value gets its own message; otherwise only ASCII letters pass, so "Anne-Marie" or
     * "José" are rejected.
     */
    public boolean validatefirstname() {
        if (firstname.isEmpty()) {
            fname.setError("Enter First Name");
            return false;
        }
        else if (!firstname.matches("[a-zA-Z]*")) {
            fname.setError("Enter valid first name");
            return false;
        }
        return true;
    }

    /**
     * Same two rules as validatefirstname, applied to the last-name field.
     */
    public boolean validatelastname() {
        if (lastname.isEmpty()) {
            lname.setError("Enter Last Name");
            return false;
        }
        else if (!lastname.matches("[a-zA-Z]*")) {
            lname.setError("Enter valid last name");
            return false;
        }

        return true;
    }

    public boolean isValidEmail(String s) {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * Reads the view itself and stores the result in eMail, which both server requests later send.
     */
    public boolean validateemail() {
        eMail = email.getText().toString();
        if (!eMail.isEmpty() && isValidEmail(eMail)) {
            return true;
        }
        email.setError("Enter Valid Email Address");
        return false;
    }

    /**
     * Stores uname for the later requests; letters and digits only, so "john_doe" fails.
     */
    public boolean validateusername() {
        uname = username.getText().toString();
        if (uname.isEmpty()) {
            username.setError("Enter Username");
            return false;
        }
        else if (!uname.matches("[a-zA-Z0-9]*")) {
            username.setError("No special characters allowed");
            return false;
        }
        return true;
    }

    /**
     * The field is optional: an empty promo code passes because the pattern accepts zero
     * characters.
     */
    public boolean validatepromocode() {
        if (!promocode.matches("[a-zA-Z0-9]*")) {
            pcode.setError("No special characters allowed");
            return false;
        }
        return true;
    }

    /**
     * Only emptiness is checked, so any non-empty password passes.
     */
    public boolean validatepassword() {
        if (password.isEmpty()) {
            pword.setError("Enter Password");
            return false;
        }

        return true;
    }

    /**
     * Only the length is checked: exactly 10 characters passes, while 9 or 11 fail.
     */
    public boolean validatemobilenumber() {
        if (mobileNumber.length() != 10) {
            mnumber.setError("Mobile Number should be of 10 Digits");
            return false;
        }
        return true;
    }

    /**
     * Builds the code-entry dialog. Because it is not cancelable, touching outside it does
     * nothing; it closes only through Cancel, the Back key, or a successful registration.
     */
    public void showOTPPrompt(Context context, String m_no) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View otpPrompt = inflater.inflate(R.layout.otp_prompt, null);
        AlertDialog.Builder otpAlert = new AlertDialog.Builder(context);
        otpAlert.setView(otpPrompt);
        final TextInputEditText otp = otpPrompt.findViewById(R.id.otpEditText);
        final Button next = otpPrompt.findViewById(R.id.next);
        final Button cancel = otpPrompt.findViewById(R.id.cancel);
        final TextView errorMessage = otpPrompt.findViewById(R.id.textError);
        final TextView resendOTP = otpPrompt.findViewById(R.id.resendOTP);

        otpAlert.setCancelable(false);
        final AlertDialog alertDialog = otpAlert.create();


        // Counts down 30 seconds in 1-second ticks. The resend link stays disabled and shows whole
        // seconds left by integer division, so 29500 ms left shows "(29)".
        CountDownTimer countDownTimer=new CountDownTimer(30000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                resendOTP.setText("Get OTP on Call ("+millisUntilFinished/1000+")");
                resendOTP.setClickable(false);
            }

            @Override
            public void onFinish() {
                resendOTP.setText("Get OTP on Call");
                resendOTP.setClickable(true);

            }
        };
        countDownTimer.start();

        // Reuses sendOTPfromServer with "resend_otp". Its success path only shows a toast, so no
        // second dialog opens. The link then stays disabled, and the countdown is not restarted.
        resendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new sendOTPfromServer("resend_otp").execute();
                resendOTP.setText("OTP Resent");
                resendOTP.setClickable(false);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.cancel();
            }
        });
        // Back must close the dialog explicitly because it was made non-cancelable; returning
        // false leaves the key event unconsumed.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }
                return false;

            }
        });


        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String otpValue = otp.getText().toString();
                // Only emptiness is checked on the device, and the server decides whether the code
                // matches. The dialog stays open while that check runs.
                if (otpValue.isEmpty()) {
                    errorMessage.setText("Enter Valid OTP");
                    errorMessage.setVisibility(View.VISIBLE);

                } else {
                    new registerData(otpValue,alertDialog).execute();
                }
            }
        });
        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Sends the whole form plus the entered code. It reads the fragment fields at the moment it
     * runs, not when the dialog opened.
     */
    public class registerData extends AsyncTask<Void, Void, Void> {
        String url = "https://app.example/8x-head-shot/pistol1.php";
        ProgressDialog pd;
        String otpValue;
        AlertDialog alertDialog;

        public registerData(String otpValue, AlertDialog alertDialog) {
            this.otpValue=otpValue;
            this.alertDialog=alertDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog cannot be cancelled, so it blocks input until onPostExecute
            // dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Verifying...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();

            HashMap<String, String> params = new HashMap<String, String>();
            // These keys differ from the ones sendOTPfromServer uses ("uname" against "username",
            // "mobile" against "mobile_no"), so each request keeps its own key set.
            params.put("uname", uname);
            params.put("fname", firstname);
            params.put("lname", lastname);
            params.put("email",eMail);
            params.put("mobile", mobileNumber);
            params.put("password",md5pass);
            params.put("promocode",promocode);
            params.put("otp",otpValue);

            // The reply is read as a JSON object with "status" and "msg". A body that is not JSON,
            // or that lacks either key, lands in the catch and follows the "0" path.
            result = sh.getData(url, params);

            try {
                JSONObject jsonObject=new JSONObject(result);
                status=jsonObject.getString("status");
                message=jsonObject.getString("msg");

            } catch (JSONException e) {
                e.printStackTrace();
                status="0";
                message="Something went wrong.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd.isShowing())
            {
                pd.dismiss();
            }

            // A status other than "0" or "1" only closes the progress dialog and leaves the code
            // dialog open.
            if (status.equals("0"))
            {
                Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();

            }
            else if (status.equals("1"))
            {
                if (alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
                Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();

                // This swap is not added to the back stack, so Back from the sign-in screen does
                // not return to this form.
                Fragment f =new SignIn(true);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down);
                ft.replace(R.id.fragmentContainer, f);
                ft.commit();
            }

        }
    }
    /**
     * Asks the server to send or resend a code, depending on actionType. On success, "send_otp"
     * opens the code dialog, while "resend_otp" only shows the server's message.
     */
    public class sendOTPfromServer extends AsyncTask<Void,Void,Void>
    {
        ProgressDialog progressDialog;
        String url="https://app.example/8x-head-shot/zombie.php";
        String responseBody;
        String responseStatus;
        String responseMessage;
        String actionType;

        public sendOTPfromServer(String action)
        {

            this.actionType=action;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog=new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Sending OTP...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh=new ServiceHandler();
            HashMap<String,String> params=new HashMap<>();
            // The same endpoint serves both actions, told apart only by this parameter.
            params.put("action",actionType);
            params.put("username",uname);
            params.put("email",eMail);
            params.put("mobile_no",mobileNumber);

            // This reply carries its text under "message", whereas registerData reads "msg".
            responseBody=sh.getData(url,params);
            try {
                JSONObject jsonObject=new JSONObject(responseBody);
                responseStatus=jsonObject.getString("status");
                responseMessage=jsonObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                responseStatus="0";
                responseMessage="Something went wrong.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            // A reply that could not be parsed takes the "0" path with "Something went wrong."
            if ("1".equals(responseStatus))
            {
                // Only the first send opens the dialog; a resend comes from inside a dialog that
                // is already open.
                if (actionType.equals("send_otp"))
                {
                    showOTPPrompt(getActivity(),mobileNumber);
                }
                else if (actionType.equals("resend_otp"))
                {
                    Toast.makeText(getActivity(),responseMessage,Toast.LENGTH_SHORT).show();

                }
            }
            else if ("0".equals(responseStatus))
            {
                Toast.makeText(getActivity(),responseMessage,Toast.LENGTH_SHORT).show();

            }

        }
    }

}
