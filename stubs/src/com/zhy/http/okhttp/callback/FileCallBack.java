// Replacement for zhy okhttputils' FileCallBack (2.x signatures): saves the body to destDir/destName, reports on the main thread.
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * saveFile runs on the okhttp thread, creates destFileDir if needed and posts inProgress after
 * each read of up to 8192 bytes with the fraction done, 0 when the length is unknown; onResponse
 * and onError are posted to the main thread.
 */
public abstract class FileCallBack {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public void inProgress(float progress, long total) {
    }

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(File response);

    public File saveFile(Response response) throws IOException {
        final long total = response.body().contentLength();
        File dir = new File(destFileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, destFileName);
        InputStream in = response.body().byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            long sum = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                sum += n;
                final float progress = total > 0 ? sum * 1f / total : 0f;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(progress, total);
                    }
                });
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }

    public void deliverFile(final File file) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onResponse(file);
            }
        });
    }

    public void deliverError(final Call call, final Exception e) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onError(call, e);
            }
        });
    }
}
