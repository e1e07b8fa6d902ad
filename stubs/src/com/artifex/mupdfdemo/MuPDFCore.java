// Stand-in for MuPDF's document core: opens a PDF file and counts its page objects; no rendering.
package com.artifex.mupdfdemo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts pages by matching page-object text in the raw file bytes and renders nothing, unlike
 * MuPDF, which parses and draws the pages.
 */
public class MuPDFCore {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
    private final int pageCount;

    public MuPDFCore(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) != -1) {
                off += n;
            }
        } finally {
            in.close();
        }
        Matcher m = PAGE.matcher(new String(bytes, "ISO-8859-1"));
        int count = 0;
        while (m.find()) {
            count++;
        }
        pageCount = count;
    }

    public int countPages() {
        return pageCount;
    }
}
