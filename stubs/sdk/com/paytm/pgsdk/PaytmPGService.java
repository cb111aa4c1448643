// Stand-in for the Paytm payment SDK: no payment is made; the callback gets a failed transaction unless a test called answerPaid(true).
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;

public class PaytmPGService {

    private static boolean paid = false;
    private PaytmOrder order;

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public void initialize(PaytmOrder order, Object certificate) {
        this.order = order;
    }

    // Only STATUS and ORDERID: BuyCoins reads STATUS out of Bundle.toString().
    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG, PaytmPaymentTransactionCallback callback) {
        Bundle response = new Bundle();
        response.putString("STATUS", paid ? "TXN_SUCCESS" : "TXN_FAILURE");
        response.putString("ORDERID", order.params.get("ORDER_ID"));
        callback.onTransactionResponse(response);
    }
}
