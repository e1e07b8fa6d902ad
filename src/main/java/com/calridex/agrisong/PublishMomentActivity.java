/*
 * Lets the user write a moment with text and pictures and post it to the server. Tapping the grid
 * cell after the last picture opens a picker that writes into a file on external storage.
 * onActivityResult decodes that file into a bitmap and uploads the file; on success it appends the
 * bitmap to pics and the returned URL to picsUrl, which the adapter shows and can delete from.
 * Each successful upload adds to both lists and each deletion removes the same index from both, so
 * they stay index-aligned. Sending checks that text or an uploaded picture exists, then posts
 * location, content and the URL list.
 */
package com.calridex.agrisong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.utils.BmpUtils;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.ProductsGridView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishMomentActivity extends BaseActivity {

	private ImageButton ib_publishmoment_back;
	private TextView tv_publishmoment_send;
	
	private EditText et_publishmoment_content;
	private ProductsGridView gv_publishmoment_pics;
	private MomentPicsAdapter adapter;
	
	/**
	 * imageUri and momentPic point at the same file. Both are reset on every pick and read in
	 * onActivityResult, so a result always refers to the most recent pick.
	 */
	private Uri imageUri;
	private File momentPic;
	/**
	 * pics holds previews and picsUrl holds server URLs for the same pictures at the same indexes;
	 * the adapter is given pics itself, so it reads this list directly.
	 */
	private ArrayList<Bitmap> pics=new ArrayList<Bitmap>();
	private ArrayList<String> picsUrl=new ArrayList<String>();
	private MyHttpHeader header;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publishmoment);
		// The header is built once from the application's token at creation; the same header
		// object is sent with both the image uploads and the final post.
		header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
		
		ib_publishmoment_back = (ImageButton) findViewById(R.id.ib_publishmoment_back);
		ib_publishmoment_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PublishMomentActivity.this.finish();
			}
		});
		tv_publishmoment_send=(TextView) findViewById(R.id.tv_publishmoment_send);
		et_publishmoment_content=(EditText) findViewById(R.id.et_publishmoment_content);
		gv_publishmoment_pics=(ProductsGridView) findViewById(R.id.gv_publishmoment_pics);
		adapter=new MomentPicsAdapter(this, pics);
		gv_publishmoment_pics.setAdapter(adapter);
		gv_publishmoment_pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cell after the last picture is the "add photo" button
				if(position==pics.size()){
					// position equals the current picture count here, so with two pictures the
					// file is momentPic2.jpg; deleting an existing file first makes the picker
					// write a fresh one.
					momentPic=new File(android.os.Environment.getExternalStorageDirectory() + "/agrising/momentPic"+position+".jpg");
					if (momentPic.exists()) {
						momentPic.delete();
					}
					// Creates the agrising folder on first use; if createNewFile fails, the
					// failure is only logged and the picker is still launched.
					momentPic.getParentFile().mkdirs();
					try {
						momentPic.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					imageUri = Uri.fromFile(momentPic);
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					// The crop extras and EXTRA_OUTPUT ask the picker to write its result into
					// imageUri; request code 200 is the one onActivityResult checks for.
					intent.putExtra("crop", "true");
					intent.putExtra("scale", true);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, 200);
				}
			}
		});
		
		tv_publishmoment_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(checkData()){
					String postMomentUrl=Urlparams.API_URL+"moments";
					RequestParams params=new RequestParams();
					params.put("longtitude", Urlparams.LONGITUDE);
					params.put("latitude", Urlparams.LATIDUDE);
					// Content is sent only if it is non-blank after trimming, but the untrimmed
					// text is what gets sent.
					if(!et_publishmoment_content.getText().toString().trim().isEmpty())
						params.put("content", et_publishmoment_content.getText().toString());
					// Joins the URLs into a JSON-style array string; for URLs a and b the loop
					// yields ["a","b"]. URLs are inserted as-is, without escaping.
					if(picsUrl.size()>0){
						StringBuffer buffer=new StringBuffer();
						buffer.append("[");
						for(int i=0;i<picsUrl.size();i++){
							buffer.append("\""+picsUrl.get(i));
							if(i==picsUrl.size()-1){
								buffer.append("\"]");
							}else{
								buffer.append("\",");
							}
						}
						params.put("images", buffer.toString());
						Log.e("moment", "onClick "+buffer.toString());
					}
					
					((MyApplication) getApplication()).getClient().post(PublishMomentActivity.this,postMomentUrl,new Header[]{header},params,null,new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							// errcode "0" means the moment was accepted and the screen closes; any
							// other code shows the server's errmsg.
							try {
								JSONObject object=new JSONObject(new String(responseBody));
								String errcode=object.getString("errcode");
								if("0".equals(errcode)){
									Toast.makeText(PublishMomentActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
									finish();
								}else{
									Toast.makeText(PublishMomentActivity.this, "发布失败"+object.getString("errmsg"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								Throwable error) {
							// responseBody can be null when no response arrived, hence the null
							// check before building the log string.
							Log.e("moment", "onFailure "+(responseBody == null ? "" : new String(responseBody)));
							Toast.makeText(PublishMomentActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			
		});
		
	}
	
	/**
	 * Passes when the raw text is non-empty or at least one picture has uploaded. Whitespace-only
	 * text passes here, although the send step then omits it.
	 */
	private boolean checkData() {
		boolean istrue=false;
		String content=et_publishmoment_content.getText().toString();
		if(content.isEmpty() && picsUrl.size()==0){
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}else{
			istrue=true;
		}
		return istrue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 200) {
			if (resultCode == RESULT_OK) {
				try {
					// The picked file goes through BmpUtils first; the preview bitmap is then
					// decoded from the same file through imageUri.
					BmpUtils.cropImageNoPath(momentPic);
					InputStream in = getContentResolver().openInputStream(imageUri);
					// The bitmap is decoded before uploading but is added to pics only when the
					// server returns errcode 0, so a failed upload leaves no grid cell.
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					Toast.makeText(PublishMomentActivity.this, "图片上传中，请稍候", Toast.LENGTH_SHORT).show();
					String postPicUrl=Urlparams.API_URL+"upload/image/resources";
					RequestParams params=new RequestParams();
					// The file itself is sent as the multipart field image.
					params.put("image", momentPic);
					((MyApplication) getApplication()).getClient().post(this, postPicUrl, new Header[]{header}, params, null, new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							Log.e("image", "onSuccess "+new String(responseBody));
							try {
								JSONObject object=new JSONObject(new String(responseBody));
								String errcode=object.getString("errcode");
								if("0".equals(errcode)){
									Toast.makeText(PublishMomentActivity.this, "上传图片成功", Toast.LENGTH_SHORT).show();
									// upload_url is the value later sent in the moment's images
									// array; the bitmap is appended at the same index.
									String url=object.getString("upload_url");
									picsUrl.add(url);
									pics.add(bitmap);
									// setList receives the same list the adapter already holds;
									// notifyDataSetChanged redraws the grid with the new cell.
									adapter.setList(pics);
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								Throwable error) {
							Toast.makeText(PublishMomentActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
						}
					});

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Shows one cell per bitmap plus a trailing add cell. The cells' delete buttons edit the
	 * activity's lists in place.
	 */
	class MomentPicsAdapter extends BaseAdapter{
		private ArrayList<Bitmap> mList;
		/** 上下文信息*/
		private Context mContext;
		
		public MomentPicsAdapter(Context mContext,ArrayList<Bitmap> mList) {
			super();
			this.mList = mList;
			this.mContext = mContext;
		}
		
		public void setList(ArrayList<Bitmap> mList) {
			this.mList=mList;
		}
		@Override
		public int getCount() {
			// The extra cell is the add button, so an empty list still shows one cell.
			return this.mList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;		
			if(view==null){
				view = View.inflate(mContext, R.layout.items_momentpics, null);
				holder = new ViewHolder();
				holder.iv_momentpics_pic=(ImageView) view.findViewById(R.id.iv_momentpics_pic);
				holder.iv_momentpics_del=(ImageView) view.findViewById(R.id.iv_momentpics_del);
				view.setTag(holder);	
			}else{
				holder = (ViewHolder) view.getTag();
			}
			
			// The position is stored in the tag and a new listener is set on every call, because
			// recycled views would otherwise delete the wrong picture.
			holder.iv_momentpics_del.setTag(position);
			holder.iv_momentpics_del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					int num=(Integer) view.getTag();
					// Removes the bitmap and, if present, the URL at the same index, so sending
					// never includes a deleted picture.
					mList.remove(num);
					if (num < picsUrl.size()) {
						picsUrl.remove(num);
					}
					adapter.notifyDataSetChanged();
				}
			});
			// Visibility is reset because a recycled view may have been hidden as the add cell.
			holder.iv_momentpics_pic.setVisibility(View.VISIBLE);
			if (position == mList.size()) {
				holder.iv_momentpics_pic.setImageResource(R.drawable.linli_btn_addphoto);
				holder.iv_momentpics_del.setVisibility(View.GONE);
				// When six pictures are shown, the add image is hidden, so the visible grid stops
				// offering more picks.
				if(position==6){
					holder.iv_momentpics_pic.setVisibility(View.GONE);
				}
			} else {
				holder.iv_momentpics_pic.setImageBitmap(mList.get(position));
				holder.iv_momentpics_del.setVisibility(View.VISIBLE);
			}
			return view;
		}
		
		class ViewHolder{
			ImageView iv_momentpics_pic;
			ImageView iv_momentpics_del;
		}	
	}

}
