// Stand-in for the Ping++ payment screen: billing is not available, so every charge is answered unpaid.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String charge = getIntent().getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE");
        Intent result = new Intent();
        result.putExtra("pay_result", charge == null ? "cancel" : "fail");
        result.putExtra("error_msg", charge == null ? "no charge" : "payment is not available");
        result.putExtra("extra_msg", "");
        setResult(RESULT_OK, result);
        finish();
    }
}
