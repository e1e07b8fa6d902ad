/*
 * Checks a server endpoint for a different app build and, if the user agrees, downloads and
 * installs it. checkVersion fetches the update record through the AsyncHttpClient it was given and
 * shows a dialog. The dialog's positive button calls allowDownload, which checks the storage
 * permission before download saves the APK to external storage, while the shared ProgressDialog
 * shows progress. The downloaded file is installed only when its package name and set of
 * signatures match the running app's. The Activity passed to the constructor provides the package
 * manager, the dialogs and the install launch.
 */
package com.calridex.agrisong.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUtil {
    private AsyncHttpClient client;
    private Activity ctx;
    private ProgressDialog dialog;
    public static OkHttpClient okHttpClient = (new OkHttpClient.Builder())
            .connectTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build();
    private static final String TAG = "version";

    public void checkVersion(final String updateHints) {
        String url = Urlparams.API_URL + "app_updates";
        this.client.get(url, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Log.e(TAG, "onSuccess: "+new String(responseBody) );
                    // The response must hold an "app_update" object with "version", "must" and
                    // "file_url" keys; if one is missing or malformed, the JSONException is caught
                    // and no dialog is shown.
                    JSONObject jsonData = (new JSONObject(new String(responseBody))).getJSONObject("app_update");
                    String clientVersion = jsonData.getString("version");
                    final int ifMustUpdate = jsonData.getInt("must");
                    String content = ifMustUpdate == 1 ? "为了不影响正常使用,请更新到最新版本" : "是否更新到最新版本(建议更新)";
                    String cancel = ifMustUpdate == 1 ? "退出" : "不更新";
                    // The names are compared by string equality rather than order, so any server
                    // version that differs from the installed versionName starts the update
                    // prompt.
                    if (!getVersion().equals(clientVersion)) {
                        final String url = jsonData.getString("file_url");
                        (new DialogUtil(ctx)).showDialog("软件更新", content, "更新", cancel)
                                .setNegativeListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // When must is 1, the negative button ends the Activity,
                                        // so the app cannot be used without updating.
                                        if (ifMustUpdate == 1) {
                                            ctx.finish();
                                        }
                                    }
                                }).setPositiveListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                allowDownload(url);
                            }
                        });
                    } else if (!"".equals(updateHints)) {
                        Toast.makeText(ctx, updateHints, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network failures are only logged, so the user gets no message.
                Log.d(TAG, "onFailure: ");
            }
        });
    }

    public void allowDownload(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the permission is checked at runtime and requested with request
            // code 99; the download does not start in that call, so it has to be triggered again
            // once the permission is granted.
            if (this.ctx.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                this.dialog.dismiss();
                this.ctx.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 99);
            } else {
                try {
                    // The download is started before the progress dialog is shown, and the
                    // callbacks dismiss the dialog when it ends.
                    this.download(url);
                    this.dialog.setTitle("更新");
                    this.dialog.setMessage("下载中...");
                    this.dialog.show();
                } catch (Exception e) {
                    Toast.makeText(this.ctx, "已拒绝文件读取权限,请前往设置打开", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        } else if (this.ctx.getPackageManager()
                .checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", "com.calridex.agrisong") == PackageManager.PERMISSION_GRANTED) {
            try {
                this.download(url);
                this.dialog.setTitle("更新");
                this.dialog.setMessage("下载中...");
                this.dialog.show();
            } catch (Exception e) {
                Toast.makeText(this.ctx, "已拒绝文件读取权限,请前往设置打开", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    private void download(String url) {
        // An earlier APK at the target path is deleted so the new download does not mix with old
        // content.
        File targetFile = new File(Environment.getExternalStorageDirectory() + "/agrising/agrising.apk");
        if (targetFile.exists()) {
            targetFile.delete();
        }

        FileCallBack fileCallBack = new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath() + "/agrising/", "agrising.apk") {
            public void inProgress(float progress, long total) {
                // progress is a fraction, and scaling it by 100 matches the dialog's maximum of
                // 100: 0.42 becomes 42.
                dialog.setProgress((int) (progress * 100.0F));
            }

            public void onError(Call call, Exception e) {
                Toast.makeText(ctx, "软件升级失败，请检查是否有权限", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

            public void onResponse(File file) {
                Log.e("version", "onResponse :" + file.getAbsolutePath());
                // A file that fails the package and signature check is deleted and never offered
                // for installation.
                if (!matchesInstalledPackage(file)) {
                    file.delete();
                    Toast.makeText(ctx, "软件升级失败", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }
                installapk(file);
                dialog.dismiss();
            }
        };
        OkHttpUtils.get().url(url).build().execute(fileCallBack);
    }

    private boolean matchesInstalledPackage(File file) {
        PackageManager pm = this.ctx.getPackageManager();
        try {
            // GET_SIGNATURES fills signatures for both the archive and the installed package so
            // the two can be compared.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(this.ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // A missing archive info or an empty signature array on either side counts as a
            // mismatch, not a pass.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            if (!this.ctx.getPackageName().equals(archive.packageName)) {
                return false;
            }
            // The arrays are compared as sets, so their order does not matter and duplicate
            // entries collapse.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void installapk(File file) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces the earlier value, so on 24+ only FLAG_GRANT_READ_URI_PERMISSION is set.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the package name plus ".fileprovider", and it has to match a
            // FileProvider declared in the manifest or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this.ctx, this.ctx.getApplicationContext().getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            // Before API 24 a plain file URI is passed to the installer.
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }

        this.ctx.startActivityForResult(intent, 100);
    }

    public String getVersion() {
        PackageManager packageManager = this.ctx.getPackageManager();
        // Returns an empty string if the package lookup fails, which checkVersion then treats as
        // differing from the server version.
        String version = "";

        try {
            PackageInfo packInfo = packageManager.getPackageInfo(this.ctx.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "getVersion: "+version );
        return version;
    }

    public int getVersionCode() {
        PackageManager packageManager = this.ctx.getPackageManager();
        // Returns 0 if the package lookup fails.
        int version = 0;

        try {
            PackageInfo packInfo = packageManager.getPackageInfo(this.ctx.getPackageName(), 0);
            version = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public VersionUtil(Activity ctx, AsyncHttpClient client) {
        this.ctx = ctx;
        this.client = client;
        // The dialog is determinate with a range of 0 to 100 to match the scaling in inProgress.
        this.dialog = new ProgressDialog(ctx);
        this.dialog.setIndeterminate(false);
        // The horizontal bar cannot be cancelled, so only the download callbacks or
        // permission flow dismiss it.
        this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
        this.dialog.setMax(100);
    }
}
