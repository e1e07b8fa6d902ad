/*
 * Lets the signed-in user view and edit a profile (nickname, gender, age, email and avatar) and
 * opens address management. onCreate builds the Authorization header from the application token
 * and wires the clicks. onStart calls getDataFromServer, which fills the fields from the user
 * endpoint and loads the address list in the background. The save click validates with checkData
 * and then sends a PATCH to the URL that getDataFromServer stored. The avatar click runs
 * setUserIcon, whose picker result returns to onActivityResult under request code 1 and is
 * uploaded as a multipart post; all requests share the MyApplication client and the one header.
 */
package com.calridex.agrisong;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.AddressResult;
import com.calridex.agrisong.bean.UserInfo;
import com.calridex.agrisong.utils.BmpUtils;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends BaseActivity {
    private TextView tv_editinfo_save;
    private ImageButton ib_editinfo_back;
    private ImageView iv_editinfo_avatar;
    private EditText et_editinfo_name;
    private EditText et_editinfo_gender;
    private EditText et_editinfo_age;
    private EditText et_editinfo_email;
    /**
     * Set only when the address response parses. It goes to ManageAddressActivity through the
     * Serializable overload of putExtra, so its elements must be serializable too.
     */
    private ArrayList<AddressResult> addressResult;
    /**
     * Recreated on every avatar click by setUserIcon and read again in onActivityResult, so the
     * picker output and the uploaded file are the same path.
     */
    private File outputImage;   // 处理之后的图片文件
    /**
     * Assigned in getDataFromServer during onStart and reused by the save click as the PATCH
     * target, so saving relies on onStart having run first. The same path serves both the GET and
     * the PATCH.
     */
    private String updateUserInfoUrl;
    /**
     * Starts false and turns true only after the address list parses. onStart never resets it, so
     * after a first load a click passes the previous list until a newer response replaces it.
     */
    private boolean hasGotAddr;
    private MyHttpHeader header;
    private RelativeLayout rl_editinfo_address;
    private Uri imageUri;
    private RelativeLayout rl_editinfo_avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editinfo);

        //从application中获取token
        String token = ((MyApplication) getApplication()).token;
        // The token is put between braces directly after Bearer, with no space. Every request in
        // this activity sends this one header.
        header = new MyHttpHeader("Authorization", "Bearer{" + token + "}");
        //初始化View
        iv_editinfo_avatar = (ImageView) findViewById(R.id.iv_editinfo_avatar);
        et_editinfo_name = (EditText) findViewById(R.id.et_editinfo_name);
        et_editinfo_gender = (EditText) findViewById(R.id.et_editinfo_gender);
        et_editinfo_age = (EditText) findViewById(R.id.et_editinfo_age);
        et_editinfo_email = (EditText) findViewById(R.id.et_editinfo_email);

        tv_editinfo_save = (TextView) findViewById(R.id.tv_editinfo_save);
        ib_editinfo_back = (ImageButton) findViewById(R.id.ib_editinfo_back);
        rl_editinfo_avatar = (RelativeLayout) findViewById(R.id.rl_editinfo_avatar);

        //设置头像点击事件
        iv_editinfo_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserIcon();
            }
        });
        // The whole avatar row and the image inside it both open the same picker.
        rl_editinfo_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserIcon();
            }
        });
        //返回按钮事件
        ib_editinfo_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //地址管理
        rl_editinfo_address = (RelativeLayout) findViewById(R.id.rl_editinfo_address);
        rl_editinfo_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the address request succeeds the click only shows a wait message. If that
                // request fails, the flag stays false and the message repeats on every click.
                if (hasGotAddr) {
                    Intent intent = new Intent(EditInfoActivity.this, ManageAddressActivity.class);
                    intent.putExtra("addrlist", addressResult);
                    startActivity(intent);
                } else {
                    Toast.makeText(EditInfoActivity.this, "地址获取中，稍候", Toast.LENGTH_LONG).show();
                }
            }
        });

        //保存修改,上传到url
        tv_editinfo_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the gender field decides whether the save goes ahead.
                if (checkData()) {
                    RequestParams requestParams = new RequestParams();
                    String gender = et_editinfo_gender.getText().toString();
                    // checkData lets only 男, 女 or empty through. 男 becomes male, and both 女 and an
                    // empty field fall to the else branch and are sent as female.
                    if (gender.equals("男")){
                        gender="male";
                    }else gender="female";
                    requestParams.put("gender", gender);
                    requestParams.put("email", et_editinfo_email.getText().toString());
                    requestParams.put("age", et_editinfo_age.getText().toString());
                    requestParams.put("nickname", et_editinfo_name.getText().toString());

                    // A reply counts as a save only when errcode is 0. Then the screen closes;
                    // otherwise the server's errmsg is shown and the edits stay.
                    AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(responseBody));
                                String errcode = jsonObject.getString("errcode");
                                // getString coerces a numeric errcode to text, so both 0 and "0"
                                // in the JSON match here.
                                if ("0".equals(errcode)) {
                                    Toast.makeText(EditInfoActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(EditInfoActivity.this, jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }
                    };
                    HttpEntity entity = null;
                    try {
                        // The params are turned into a request body here because the patch
                        // overload used below takes an HttpEntity rather than RequestParams.
                        entity = requestParams.getEntity(asyncHttpResponseHandler);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ((MyApplication) getApplication()).getClient().patch(EditInfoActivity.this, updateUserInfoUrl, new Header[]{header}, entity, null, asyncHttpResponseHandler);
                }

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, including the return from address
        // management or the image picker. Each run overwrites the text fields with the server
        // values, so unsaved edits are replaced.
        getDataFromServer();
    }

    /**
     * 从服务器获得个人资料具体内容
     */
    private void getDataFromServer() {
        //网络连接，网络请求
        updateUserInfoUrl = Urlparams.API_URL + "user";

        ((MyApplication) getApplication()).getClient().get(this, updateUserInfoUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Gson gson = new Gson();
                String string = new String(responseBody);
                UserInfo userInfoOld = gson.fromJson(string, UserInfo.class);
                // The image loader is only called when the server sent an avatar URL; otherwise
                // the view keeps whatever it already shows.
                if (userInfoOld.avatar != null) {
                    ImageLoader.getInstance().displayImage(userInfoOld.avatar, iv_editinfo_avatar);
                }
                // Only male and female are translated. Any other gender value leaves the field as
                // it was.
                if ("male".equals(userInfoOld.gender))
                    et_editinfo_gender.setText("男");
                if ("female".equals(userInfoOld.gender))
                    et_editinfo_gender.setText("女");
                // An age of 0 is shown as an empty field; for example, 25 becomes "25" and 0
                // becomes "".
                et_editinfo_age.setText(userInfoOld.age == 0 ? "" : userInfoOld.age + "");
                et_editinfo_email.setText(userInfoOld.email);
                et_editinfo_name.setText(userInfoOld.nickname);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
        // Requests only the first page, newest addresses first.
        String addrListUrl = Urlparams.API_URL + "addresses?order_by=created_at&direction=desc&page=1";
        ((MyApplication) getApplication()).getClient().get(this, addrListUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A TypeToken carries the generic element type, which a plain class literal
                    // cannot express for an ArrayList of AddressResult.
                    Type listType = new TypeToken<ArrayList<AddressResult>>() {
                    }.getType();
                    Gson gson = new Gson();
                    addressResult = gson.fromJson(new String(responseBody), listType);
                    hasGotAddr = true;
                } catch (JsonSyntaxException e) {
                    // A body that is not a valid address list closes the whole screen, not just
                    // address management.
                    Toast.makeText(EditInfoActivity.this, "个人信息获取失败,请重试", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 设置用户头像
     */
    private void setUserIcon() {
        //创建File对象，保存照片
        outputImage = new File(Environment.getExternalStorageDirectory() + "/agrising/user_icon.png");
        // Creates the agrising folder on external storage if it is not there yet.
        outputImage.getParentFile().mkdirs();
        try {
            // Any previous icon file is deleted and an empty one is created, so the picker writes
            // into a fresh file at a fixed path.
            if (outputImage.exists()) {
                outputImage.delete();
            }
            outputImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //将File对象转化为Uri对象，标识着图片的地址
        imageUri = Uri.fromFile(outputImage);

        // A pick intent with crop extras, whose output URI points at outputImage.
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code 1 is the only case onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The picked image is written into outputImage, and that file is passed to
                    // BmpUtils.cropImageNoPath before it is sent.
                    BmpUtils.cropImageNoPath(outputImage);
                    RequestParams requestParams = new RequestParams();
                    try {
                        // put with a File throws FileNotFoundException when the file cannot be
                        // opened. The break then leaves the switch and nothing is uploaded.
                        requestParams.put("avatar", outputImage);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(EditInfoActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Shown before the post starts, because the upload can take a while.
                    Toast.makeText(EditInfoActivity.this, "头像上传中", Toast.LENGTH_LONG).show();
                    String postIcon = Urlparams.API_URL + "user_avatars";
                    ((MyApplication) getApplication()).getClient().post(EditInfoActivity.this, postIcon, new Header[]{header}, requestParams, null, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.e("icon", "onSuccess " + new String(responseBody));
                            try {
                                JSONObject jsonObject = new JSONObject(new String(responseBody));
                                String errcode = jsonObject.getString("errcode");
                                if ("0".equals(errcode)) {
                                    Toast.makeText(EditInfoActivity.this, "头像上传成功", Toast.LENGTH_LONG).show();
                                    Gson gson = new Gson();
                                    // A successful reply wraps the updated user in a user object.
                                    // Its avatar URL is loaded into the image view, replacing the
                                    // old picture.
                                    UserInfo userInfo = gson.fromJson(jsonObject.getJSONObject("user").toString(), UserInfo.class);
                                    ImageLoader.getInstance().displayImage(userInfo.avatar, iv_editinfo_avatar);
                                } else {
                                    Toast.makeText(EditInfoActivity.this, "上传失败" + jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证数据格式
     */
    private boolean checkData() {
        boolean flag = false;
        String nickname = et_editinfo_name.getText().toString();
        String gender = et_editinfo_gender.getText().toString();
        String age = et_editinfo_age.getText().toString();
        String regEx = "[\\u4e00-\\u9fa5]";  //正则表达式
        int length = nickname.replaceAll(regEx, "a").length();    //将中文字替换成英文字母后,计算长度
        // Accepts 男, 女 or an empty field. Anything else, for example "M", shows a toast, leaves
        // flag false and blocks the save.
        if (gender.equals("男") || gender.equals("女") || gender.equals("")) {
            flag = true;
        } else {
            Toast.makeText(this, "请输入正确的性别", Toast.LENGTH_SHORT).show();
        }
        return flag;
    }
}
