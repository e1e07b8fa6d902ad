/*
 * Shows the about screen with a back button and fills a version label with "版本 " followed by the
 * app's own versionName, read from the package manager.
 */
package com.calridex.agrisong;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutNonggeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutnongge);
        findViewById(R.id.bt_aboutnongge_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // If the lookup throws NameNotFoundException, the trace is printed and the label keeps the
        // text the layout gives it.
        try {
            ((TextView) findViewById(R.id.tv_aboutnongge_version)).setText("版本 "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
