/*
 * Small helpers: an MD5 hex digest of a string, a check for a connected network, and a red
 * underline tint that marks a text field as wrong.
 */
package com.quaneno.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ExtraOperations {

    /**
     * Hashes the UTF-8 bytes; BigInteger with signum 1 reads the digest as positive, and %032x
     * pads the hex to 32 digits, so a digest starting with byte 0x0a gives "0a..." rather than a
     * 31-digit string.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which is reported as not connected.
        return info != null && info.isConnected();
    }

    // Tints the field's underline red to mark it as wrong.
    public void showError(Context context, TextInputEditText field) {
        ViewCompat.setBackgroundTintList(field, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red)));
    }
}
