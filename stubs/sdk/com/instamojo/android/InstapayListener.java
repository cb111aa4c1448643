// Stand-in for the Instamojo payment SDK: the payment result listener.
package com.instamojo.android;

public interface InstapayListener {

    void onSuccess(String response);

    void onFailure(int code, String reason);
}
