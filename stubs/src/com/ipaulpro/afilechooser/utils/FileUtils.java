// Replacement for aFileChooser's FileUtils: the system "get content" intent for any openable file.
package com.ipaulpro.afilechooser.utils;

import android.content.Intent;

public class FileUtils {
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
