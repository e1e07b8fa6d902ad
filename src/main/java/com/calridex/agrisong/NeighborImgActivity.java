/*
 * Full-screen viewer for a single image whose address comes in the "url" intent extra; tapping the
 * image closes it.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class NeighborImgActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView, so the layout is laid out without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_neighborimg);
        ImageView iv_neighborimg_pic = (ImageView) findViewById(R.id.iv_neighborimg_pic);
        // ImageLoader loads the picture asynchronously, so the view can stay blank until it
        // arrives.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), iv_neighborimg_pic);
        iv_neighborimg_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
