/*
 * Shows the dialogs for joining a match and sends the join request in the background.
 * showJoinMatchAlert copies the match details into instance fields and collects up to four game
 * user IDs, a character ID and an access key. It URL-encodes the IDs and starts JoinMatch, which
 * reads those same fields, sends them to the server and parses a status code. onPostExecute turns
 * that status into a saved profile and success alert, a toast plus an insufficient-status
 * callback, or a plain toast. CAlertDialog and the guide dialog are standalone helpers.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.circulardialog.CDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared between the dialog's click handler and the inner JoinMatch task, which
 * reads and writes them directly instead of receiving copies.
 */
public class ActionAlertMessage {

    SharedPreferences sharedPreferences;
    String accountBalance;
    /**
     * game_userid holds the raw first ID, which is saved on success; game_userid2 to game_userid4
     * are only read here to be encoded.
     */
    String game_userid,game_userid2,game_userid3,game_userid4;
    String game_characterid;
    String username;
    String token;
    String match_id;
    String accessKey;
    String squadRegistration;
    String type;
    /**
     * These encoded IDs are what go into the request. If encoding throws, the stack trace is
     * printed and any field not yet assigned keeps its earlier value.
     */
    String encodeGameUserID;
    String encodeGameUserID2;
    String encodeGameUserID3;
    String encodeGameUserID4;
    String matchJoinStatusMessage;


    /**
     * Both start as empty strings so the equals calls against them have a non-null value before
     * any reply has been parsed.
     */
    String matchJoinStatus = "";
    String matchPrivate = "";

    /**
     * Picks a CDialog style from the type string. Only "success", "warning" and "error" show
     * anything, and any other string shows nothing. The three branches differ only in the second
     * createAlert argument, and JoinMatch calls this with a duration of 3000.
     */
    public void CAlertDialog(Context context, String message, String type, int animationDuration) {
        if (type.equals("success")) {
            new CDialog(context)
                    .createAlert(message,
                            11,   // Type of dialog
                            19)
                    .setAnimation(20)
                    .setDuration(animationDuration)
                    .setTextSize(49)
                    .show();
        } else if (type.equals("warning")) {
            new CDialog(context)
                    .createAlert(message,
                            12,   // Type of dialog
                            19)
                    .setAnimation(20)
                    .setDuration(animationDuration)
                    .setTextSize(49)
                    .show();
        } else if (type.equals("error")) {
            new CDialog(context)
                    .createAlert(message,
                            13,   // Type of dialog
                            19)
                    .setAnimation(20)
                    .setDuration(animationDuration)
                    .setTextSize(49)
                    .show();
        }
    }

    //Join Dialog
    public void showJoinMatchAlert(final Context context, String matchType, String username, String token, String match_id, String matchPrivate, String matchNotes, String type, String squadRegistration) {

        // Stored on the instance because JoinMatch reads them later, on a worker thread, to build
        // the request.
        this.token = token;
        this.username = username;
        this.match_id = match_id;
        this.matchPrivate = matchPrivate;
        this.type = type;
        this.squadRegistration = squadRegistration;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogView = layoutInflater.inflate(R.layout.joinprompt, null);

        builder.setView(dialogView);
        final TextInputEditText userInput = dialogView.findViewById(R.id.gameID);
        final TextInputEditText userInput2 = dialogView.findViewById(R.id.gameID2);
        final TextInputEditText userInput3 = dialogView.findViewById(R.id.gameID3);
        final TextInputEditText userInput4 = dialogView.findViewById(R.id.gameID4);
        final TextInputEditText characterIdInput = dialogView.findViewById(R.id.characterID);
        final TextInputLayout accessCodeLayout = dialogView.findViewById(R.id.accessCodeView);
        final TextInputLayout textInputUserInput2 = dialogView.findViewById(R.id.editText2);
        final TextInputLayout textInputUserInput3 = dialogView.findViewById(R.id.editText3);
        final TextInputLayout textInputUserInput4 = dialogView.findViewById(R.id.editText4);
        final TextInputEditText accessCodeInput = dialogView.findViewById(R.id.accessCode);
        // IDs saved under these keys after a successful join, in onPostExecute, prefill the first
        // ID and the character ID on the next visit.
        SharedPreferences sharedPref = context.getSharedPreferences("tempData", Context.MODE_PRIVATE);
        String savedGameUserId = sharedPref.getString("game_userid", "");
        String savedCharacterId = sharedPref.getString("game_characterID", "");
        final Button okButton = dialogView.findViewById(R.id.next);
        final Button cancelButton = dialogView.findViewById(R.id.cancel);
        final TextView userError = dialogView.findViewById(R.id.textError);
        final TextView accessCodeinfo = dialogView.findViewById(R.id.accessCodeInfoText);
        final TextView userNameNote = dialogView.findViewById(R.id.noteUsername);
        final TextView findPUBGID = dialogView.findViewById(R.id.findPUBGID);

        userNameNote.setText(matchNotes);
        // The dialog is non-cancelable, so touching outside it does not close it; the cancel
        // button and the back-key listener are the only ways out.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        if (!savedGameUserId.equals("")) {
            userInput.setText(savedGameUserId);
        }
        if (!savedCharacterId.equals("")) {
            characterIdInput.setText(savedCharacterId);
        }

        // The three extra ID fields are shown only for "Squad" matches with squadRegistration
        // "yes". Their text is read and sent whether or not they are visible.
        if ((this.type.equals("Squad")) && (this.squadRegistration.equals("yes"))) {
            textInputUserInput2.setVisibility(View.VISIBLE);
            textInputUserInput3.setVisibility(View.VISIBLE);
            textInputUserInput4.setVisibility(View.VISIBLE);
        }

        // "1" marks a private match and reveals the access code input. Its text is sent as
        // access_key in every case.
        if (this.matchPrivate.equals("1")) {
            accessCodeinfo.setVisibility(View.VISIBLE);
            accessCodeLayout.setVisibility(View.VISIBLE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        findPUBGID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPUBGIDGUIDE(context);
            }
        });

        // Back has to dismiss the dialog explicitly because it is non-cancelable. Returning false
        // leaves the key event unconsumed.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }
                return false;
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userId = userInput.getText().toString();
                game_characterid = characterIdInput.getText().toString();
                // Only the first ID is checked. An empty value, or one with a space such as "my
                // name", shows the error and keeps the dialog open. The other IDs and the
                // character ID are not checked.
                if ((userId.isEmpty()) || (userId.contains(" "))) {
                    userError.setVisibility(View.VISIBLE);
                    userError.setText("Invalid PUBG Username. Retry.");
                } else {
                    game_userid = userInput.getText().toString();
                    game_userid2 = userInput2.getText().toString();
                    game_userid3 = userInput3.getText().toString();
                    game_userid4 = userInput4.getText().toString();
                    try {
                        // URLEncoder turns a space into "+" and reserved characters into %XX
                        // escapes; for example, "a&b" becomes "a%26b". Java accepts "UTF8" as an
                        // alias for UTF-8.
                        encodeGameUserID = URLEncoder.encode(game_userid, "UTF8");
                        encodeGameUserID2 = URLEncoder.encode(game_userid2, "UTF8");
                        encodeGameUserID3 = URLEncoder.encode(game_userid3, "UTF8");
                        encodeGameUserID4 = URLEncoder.encode(game_userid4, "UTF8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Every field the task reads must be set before execute, because
                    // doInBackground reads them later on another thread.
                    accessKey = accessCodeInput.getText().toString();
                    new ActionAlertMessage.JoinMatch(context).execute();
                    // The join dialog closes as soon as the task starts, and the task's progress
                    // dialog takes its place.
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * JoinMatch is a non-static inner class, so it shares the outer instance's fields.
     * onPostExecute casts context to JoinMatchConfirmation, so the context passed in must be that
     * type or the cast throws.
     */
    public class JoinMatch extends AsyncTask<Void, Void, Void> {

        Context context;
        ProgressDialog pd;
        String result;
        String url = "https://gamesite.example/8x-head-shot/lllozzz/m416-2.php";

        public JoinMatch(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This indeterminate, non-cancelable progress dialog stays up until onPostExecute
            // dismisses it.
            pd = new ProgressDialog(context);
            pd.setMessage("Just a minute...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // getData receives the URL and the parameter map, and its reply is parsed below. The
            // IDs go in already encoded, while the username, token, match ID, character ID and
            // access key go in as entered.
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("username", username);
            hashMap.put("token", token);
            hashMap.put("match_id", match_id);
            hashMap.put("game_userid", encodeGameUserID);
            hashMap.put("game_userid2", encodeGameUserID2);
            hashMap.put("game_userid3", encodeGameUserID3);
            hashMap.put("game_userid4", encodeGameUserID4);
            hashMap.put("game_characterid", game_characterid);
            hashMap.put("access_key", accessKey);
            result = sh.getData(url, hashMap);

            try {
                // If the reply can't be parsed, matchJoinStatus becomes "2" with "Something went
                // wrong.", so onPostExecute shows that message and nothing else.
                JSONObject jsonObject = new JSONObject(result);
                matchJoinStatus = jsonObject.getString("status");
                matchJoinStatusMessage = jsonObject.getString("msg");
                // The wallet value is optional. When present it is stored with a leading space, so
                // "250" becomes " 250". When absent, accountBalance keeps its previous value,
                // which is null on a new instance.
                if (jsonObject.has("wallet")) {
                    accountBalance = " " + jsonObject.getString("wallet");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                matchJoinStatus = "2";
                matchJoinStatusMessage = "Something went wrong.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the UI thread, so it can dismiss the dialog and show the
            // toasts and alerts.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // Status "1" means the player joined. The balance, first ID and character ID are saved
            // for the next prefill, a new ActionAlertMessage shows the success alert for 3000 ms,
            // and the host's updateStatus is called. Any status other than "1", "0" or "2" only
            // closes the progress dialog.
            if (matchJoinStatus.equals("1")) {
                sharedPreferences = context.getSharedPreferences("tempData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("balance", accountBalance);
                editor.putString("game_userid", game_userid);
                editor.putString("game_characterID", game_characterid);
                // apply writes to disk asynchronously, but reads through the same
                // SharedPreferences see the new values at once.
                editor.apply();
                new ActionAlertMessage().CAlertDialog(context, "Joined", "success", 3000);
                ((JoinMatchConfirmation) context).updateStatus();
            } else if (matchJoinStatus.equals("0")) {
                // "0" shows the server's message and then calls updateInsufficientStatus on the
                // host.
                Toast.makeText(context, matchJoinStatusMessage, Toast.LENGTH_SHORT).show();
                ((JoinMatchConfirmation) context).updateInsufficientStatus();
            } else if (matchJoinStatus.equals("2")) {
                Toast.makeText(context, matchJoinStatusMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This guide dialog opens from the link in the join dialog. It is non-cancelable and closes
     * only through the close image or the back key.
     */
    public void showPUBGIDGUIDE(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogView = layoutInflater.inflate(R.layout.pubg_username_guide_alert, null);
        builder.setView(dialogView);
        final ImageView imageView = dialogView.findViewById(R.id.close_button);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }
                return false;
            }
        });

        alertDialog.show();
        Window window = alertDialog.getWindow();
        // The transparent window background hides the default dialog frame, so only the inflated
        // layout's own drawing shows.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

}
