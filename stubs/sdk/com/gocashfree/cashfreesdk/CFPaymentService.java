// Stand-in for the Cashfree payment SDK: no payment is made; the client gets onFailure unless a test called answerPaid(true).
package com.gocashfree.cashfreesdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CFPaymentService {

    private static boolean paid = false;

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public static CFPaymentService getCFPaymentServiceInstance() {
        return new CFPaymentService();
    }

    /**
     * Answers before returning, never via onNavigateBack; the real SDK answers after its payment
     * screen closes.
     */
    public void doPayment(Context context, Map<String, String> params, String token, CFClientInterface client, String stage) {
        Map<String, String> response = new HashMap<>();
        response.put("orderId", params.get("orderId"));
        if (paid) {
            response.put("txStatus", "SUCCESS");
            response.put("referenceId", UUID.randomUUID().toString().replace("-", ""));
            client.onSuccess(response);
        } else {
            response.put("txStatus", "FAILED");
            client.onFailure(response);
        }
    }
}
