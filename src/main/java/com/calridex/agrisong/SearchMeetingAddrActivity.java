/*
 * Collects a meeting address typed by the user and returns it to the calling activity as the
 * "address" result extra.
 */
package com.calridex.agrisong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SearchMeetingAddrActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchmeetingaddr);
        findViewById(R.id.bt_searchmeetingaddr_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Final so the confirm listener below can read its text when tapped.
        final EditText et_searchmeetingaddr_address = (EditText) findViewById(R.id.et_searchmeetingaddr_address);
        findViewById(R.id.bt_searchmeetingaddr_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Leading and trailing whitespace is trimmed, and confirming with nothing typed
                // returns an empty string with RESULT_OK.
                data.putExtra("address", et_searchmeetingaddr_address.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
