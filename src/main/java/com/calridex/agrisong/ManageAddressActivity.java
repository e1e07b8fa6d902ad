/*
 * Shows the user's addresses in a swipeable list and lets them edit, add or delete entries. The
 * list first comes from the ArrayList in the "addrlist" intent extra. Tapping a row or the add
 * button opens ChangeAddressActivity, and any return from it refetches the list. Deleting asks for
 * confirmation, sends a DELETE request, and refetches when the server answers errcode "0". Each
 * refetch replaces the addrList field and hands the same list to the adapter, so row positions and
 * addrList indexes always refer to the same entry.
 */
package com.calridex.agrisong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.AddressResult;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAddressActivity extends BaseActivity {
	private ImageButton ib_manageaddr_back;
	private ImageView iv_manageaddr_addnew;
	private SwipeMenuListView lv_manageaddr_list;
	private AddrManageListAdapter adapter;
	private MyHttpHeader header;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manageaddr);
		// The extra may be missing, which leaves addrList null; the adapter's getCount treats null
		// as an empty list, so the screen still opens.
		addrList=(ArrayList<AddressResult>) getIntent().getSerializableExtra("addrlist");
		
		ib_manageaddr_back = (ImageButton) findViewById(R.id.ib_manageaddr_back);
		ib_manageaddr_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageAddressActivity.this.finish();
			}
		});
		lv_manageaddr_list = (SwipeMenuListView) findViewById(R.id.lv_manageaddr_list);
		iv_manageaddr_addnew = (ImageView) findViewById(R.id.iv_manageaddr_addnew);
		//swipe menu with a single delete item
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// The creator adds exactly one item, so swipe menu index 0 is always the delete
				// action.
				SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
				openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.button_red)));
				// The 48 dp width is converted to pixels so the button has the same physical width
				// on every screen density.
				openItem.setWidth(Pixels.Dp2Px(ManageAddressActivity.this, 48));
				openItem.setTitle("删除");
				openItem.setTitleSize(15);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);
			}

		};
		lv_manageaddr_list.setMenuCreator(creator);
		initData();
	}
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	private void initData() {
		adapter=new AddrManageListAdapter(addrList, ManageAddressActivity.this);
		// The header is built once with the value "Bearer{" + token + "}", from the token held at
		// that moment, and is reused by every later delete and list request.
		header=new MyHttpHeader("Authorization", "Bearer{"+((MyApplication)getApplication()).token+"}");
		lv_manageaddr_list.setAdapter(adapter);
		lv_manageaddr_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(ManageAddressActivity.this,ChangeAddressActivity.class);
				intent.putExtra("addnew", false);
				// The position indexes addrList, which is the same list object the adapter draws
				// from, so the tapped row and the passed address match.
				intent.putExtra("addrresult", (Serializable) addrList.get(position));
				// Request codes 100 (edit) and 101 (add) are not told apart: onActivityResult
				// refetches for either.
				startActivityForResult(intent, 100);
			}
		});
		lv_manageaddr_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					AlertDialog.Builder builder = new AlertDialog.Builder(ManageAddressActivity.this);
					final AlertDialog dialog = builder.create();
					// The dialog is not cancelable, so only the two buttons can close it.
					dialog.setCancelable(false);
					dialog.show();
					View view=View.inflate(ManageAddressActivity.this, R.layout.dialog_delete, null);
					view.setLayoutParams(new ViewGroup.LayoutParams(Pixels.Dp2Px(ManageAddressActivity.this, 288),ViewGroup.LayoutParams.WRAP_CONTENT));
					// The window's size and content are set after show() because AlertDialog
					// installs its own layout when first shown, which would replace a view set
					// earlier; the width is fixed at 288 dp.
					dialog.getWindow().setLayout(Pixels.Dp2Px(ManageAddressActivity.this, 288),ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.getWindow().setContentView(view);
					Button bt_delete_cancel=(Button) view.findViewById(R.id.bt_delete_cancel);
					bt_delete_cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					Button bt_delete_ok=(Button) view.findViewById(R.id.bt_delete_ok);
					bt_delete_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// The position captured when the swipe item was clicked picks which
							// address's id goes into the DELETE URL.
							String deleteAddrUrl=Urlparams.API_URL+"addresses/"+addrList.get(position).id;
							((MyApplication)getApplication()).getClient()
							.delete(ManageAddressActivity.this, deleteAddrUrl, new Header[]{header}, new AsyncHttpResponseHandler() {
								
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
									try {
										JSONObject object=new JSONObject(new String(responseBody));
										// getString throws JSONException if "errcode" is absent;
										// the catch below then skips the refresh.
										String errcode =object.getString("errcode");
										// Only errcode "0" counts as success; any other code shows
										// nothing and leaves the list unchanged.
										if("0".equals(errcode)){
											//刷新集合
											Toast.makeText(ManageAddressActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
											// The list is reloaded from the server instead of
											// removing the row locally, so it matches the server's
											// state.
											getDataFromServer();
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
					});
					
					break;

				default:
					break;
				}
				return false;
			}
		});
		iv_manageaddr_addnew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ManageAddressActivity.this,ChangeAddressActivity.class);
				intent.putExtra("addnew", true);
				startActivityForResult(intent, 101);
			}
		});
	}
	//from server
	private void getDataFromServer() {
		// Only page 1 is requested, sorted by created_at newest first, so addresses beyond the
		// first page never appear.
		String addrListUrl=Urlparams.API_URL+"addresses?order_by=created_at&direction=desc&page=1";
		((MyApplication)getApplication()).getClient()
		.get(getApplicationContext(), addrListUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.e("addr","onSuccess "+new String(responseBody));
				Type listType = new TypeToken<ArrayList<AddressResult>>() {}.getType();
				Gson gson=new Gson();
				// The body is parsed as a bare JSON array of AddressResult, and the result
				// replaces addrList.
				addrList =(ArrayList<AddressResult>) gson.fromJson(new String(responseBody), listType);
				// setList gives the adapter the new list object; notifyDataSetChanged then redraws
				// the rows from it.
				adapter.setList(addrList);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("addr","onFailure "+statusCode);
				
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every return from ChangeAddressActivity, including cancel, since neither the
		// request code nor the result code is checked.
		getDataFromServer();
	}
	/**
	 * getItem returns null and getItemId returns 0, so rows are identified only by their position
	 * in mList.
	 */
	class AddrManageListAdapter extends BaseAdapter{
		private ArrayList<AddressResult> mList;
		private Context mContext;
		public AddrManageListAdapter(ArrayList<AddressResult> mList,
				Context mContext) {
			super();
			this.mList = mList;
			this.mContext = mContext;
		}
		public void setList(ArrayList<AddressResult> mList) {
			this.mList = mList;
		}
		@Override
		public int getCount() {
			// A null list reports zero rows, which keeps getView from being called on it.
			return mList==null?0:mList.size();
		}
	
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AddressResult address=mList.get(position);
			View v=null;
			ViewHolder holder=null;
			// A new row is inflated only when no recycled view is offered; its text views are
			// cached in a ViewHolder stored as the view's tag and read back on reuse.
			if(convertView==null){
				v=View.inflate(mContext, R.layout.items_manageaddr, null);
				holder=new ViewHolder();
				holder.tv_manageaddr_receiver=(TextView) v.findViewById(R.id.tv_manageaddr_receiver);
				holder.tv_manageaddr_cellnum=(TextView) v.findViewById(R.id.tv_manageaddr_cellnum);
				holder.tv_manageaddr_location=(TextView) v.findViewById(R.id.tv_manageaddr_location);
				v.setTag(holder);
			}else{
				v=convertView;
				holder=(ViewHolder) v.getTag();
			}
			// Both branches set the text and the color because a recycled row keeps whatever the
			// previous address left on it; a default address gets the "[默认]" prefix.
			if(address.is_default){
				holder.tv_manageaddr_receiver.setText("[默认]"+address.receiver_name);
				holder.tv_manageaddr_receiver.setTextColor(mContext.getResources().getColor(R.color.text_home));
			}else{
				holder.tv_manageaddr_receiver.setText(address.receiver_name);
				holder.tv_manageaddr_receiver.setTextColor(mContext.getResources().getColor(R.color.text_grid_gray));
			}
			holder.tv_manageaddr_cellnum.setText(address.mobile);
			holder.tv_manageaddr_location.setText(address.full_address);
			return v;
		}
		
		class ViewHolder{
			TextView tv_manageaddr_receiver;
			TextView tv_manageaddr_cellnum;
			TextView tv_manageaddr_location;
		}
	}
	
	
	//list
	private ArrayList<AddressResult> addrList;
}
