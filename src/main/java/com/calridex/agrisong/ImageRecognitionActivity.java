/*
 * Displays the image recognition layout with only a back button wired up; everything else on
 * screen comes from the layout itself.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.view.View;

public class ImageRecognitionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagerecognition);
        findViewById(R.id.bt_imagerecognition_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
