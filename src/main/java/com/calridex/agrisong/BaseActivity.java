/*
 * Base for the app's screens: each subclass is registered with ActivityCollector when created and
 * unregistered when destroyed, so overrides must call through to super.
 */
package com.calridex.agrisong;

import android.app.Activity;
import android.os.Bundle;

import com.calridex.agrisong.utils.ActivityCollector;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }
}
