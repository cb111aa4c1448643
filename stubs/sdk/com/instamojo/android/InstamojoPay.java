// Stand-in for the Instamojo payment SDK: no payment is made; the listener gets onFailure unless a test called answerPaid(true).
package com.instamojo.android;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

public class InstamojoPay {

    private static boolean paid = false;

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Answers before returning; the real SDK answers after its payment screen closes.
     */
    public void start(Context context, HashMap<String, String> order, InstapayListener listener) {
        if (paid) {
            String paymentId = "MOJO" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            listener.onSuccess("status=success:orderId=" + order.get("order_id") + ":paymentId=" + paymentId);
        } else {
            listener.onFailure(1, "Payment failed");
        }
    }
}
