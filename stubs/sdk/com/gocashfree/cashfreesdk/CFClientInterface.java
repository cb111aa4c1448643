// Stand-in for the Cashfree payment SDK: the callbacks a payment answers through.
package com.gocashfree.cashfreesdk;

import java.util.Map;

public interface CFClientInterface {

    void onSuccess(Map<String, String> map);

    void onFailure(Map<String, String> map);

    void onNavigateBack();
}
