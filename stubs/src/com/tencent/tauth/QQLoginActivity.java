// Stand-in for the QQ sign-in screen: answers at once with one local identity derived on the device.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Answers at once with an openid and token hashed from the package name and ANDROID_ID, so a
 * device repeats one identity.
 */
public class QQLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String seed = getPackageName() + ":" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "").toUpperCase();
        JSONObject response = new JSONObject();
        try {
            response.put("openid", id);
            response.put("access_token", UUID.nameUUIDFromBytes(("token:" + id).getBytes()).toString());
            response.put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE, response.toString()));
        finish();
    }
}
