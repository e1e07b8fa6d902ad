/*
 * Lists the names of the files in the "agrising" folder on external storage, and shows an
 * empty-state view when there are none.
 */
package com.calridex.agrisong;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

public class MyDownloadActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydownload);
        findViewById(R.id.bt_mydownload_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv_mydownload_list = (ListView) findViewById(R.id.lv_mydownload_list);
        lv_mydownload_list.setEmptyView(findViewById(R.id.tv_mydownload_empty));
        // File.list returns null when the folder does not exist or cannot be read; the list then
        // gets no adapter and the empty view is shown.
        String[] names = new File(Environment.getExternalStorageDirectory() + "/agrising").list();
        if (names != null) {
            lv_mydownload_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        }
    }
}
