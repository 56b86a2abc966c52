// Stand-in for the Alipay payment SDK (com.alipay.sdk.app), which no registry serves and whose
// payment service cannot be reached: only the members the app calls. It asks no server.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: true makes every later payment answer paid (9000), false unpaid again.
     * The app never calls it.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Answers like the SDK, with the keys resultStatus, result and memo: unpaid (6001, the user
     * left the payment) unless a test has called setPaidForTest(true).
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // orderInfo and showPayLoading are ignored here, while the real SDK pays the given order
        // and may show a loading view.
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", paidForTest ? "9000" : "6001");
        result.put("result", "");
        result.put("memo", paidForTest ? "" : "用户中途取消");
        return result;
    }
}
