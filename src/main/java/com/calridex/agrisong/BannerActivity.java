/*
 * Opens the web page whose address arrives in the "url" intent extra inside an in-app WebView,
 * with a back button that closes the screen.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BannerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);
        findViewById(R.id.bt_banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView wv_banner = (WebView) findViewById(R.id.wv_banner);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wv_banner.setWebViewClient(new WebViewClient());
        wv_banner.loadUrl(getIntent().getStringExtra("url"));
    }
}
