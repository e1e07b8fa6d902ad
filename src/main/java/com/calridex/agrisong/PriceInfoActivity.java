/*
 * Hosts a PriceInfoFragment in the activity_price_info container, placed by one fragment
 * transaction in onCreate; an exception while placing it is caught and shown as a toast.
 */
package com.calridex.agrisong;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.calridex.agrisong.fragment.PriceInfoFragment;

public class PriceInfoActivity extends Activity {
    private PriceInfoFragment priceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_info);

        priceInfo = new PriceInfoFragment();
        FragmentTransaction mTransaction;
        try {
            mTransaction = getFragmentManager().beginTransaction();
            // Replaces anything already in the container and tags the fragment "meeting".
            mTransaction.replace(R.id.activity_price_info, priceInfo, "meeting");
            mTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "详情页面加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The public View-parameter signature lets a layout onClick attribute call it; it just closes
     * the screen.
     */
    public void priceinfo_back(View view) {
        finish();
    }

}
