package com.calridex.agrisong;

import android.app.Fragment;

import com.artifex.mupdfdemo.MuPDFCore;

public class PdfFragment extends Fragment {

    /**
     * Returns a MuPDFCore for the file at path, or null when opening throws, so callers must check
     * for null.
     */
    public MuPDFCore openFile(String path) {
        try {
            return new MuPDFCore(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
