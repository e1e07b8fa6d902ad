/*
 * Fragment that only inflates the fragment_native layout. attachToRoot is false, so the fragment
 * manager adds the view to the container itself.
 */
package com.calridex.agrisong.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calridex.agrisong.R;

public class NativeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_native, container, false);
    }
}
