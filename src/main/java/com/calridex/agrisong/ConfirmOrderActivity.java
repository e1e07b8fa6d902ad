/*
 * Builds an order confirmation screen for either one product passed in the launching intent or the
 * cart items the server returns for a list of selected ids, then submits the order. onCreate reads
 * the intent: the single-product path calls initData at once, while the cart path calls it from
 * the server reply, and initData sums prices, counts and freight into the totals at the bottom. A
 * default address is fetched alongside and can be replaced from an address picker, and commit is
 * refused while merchantNum or addressId is 0. Commit opens a dialog for the chosen payment mode;
 * postCommit creates the order, and postPayment may fetch a charge and launch a payment screen
 * whose result leads to the orders list.
 */
package com.calridex.agrisong;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.AddressResult;
import com.calridex.agrisong.bean.CartItems;
import com.calridex.agrisong.bean.CartProduct;
import com.calridex.agrisong.bean.OrdersResult;
import com.calridex.agrisong.bean.ProductResult;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.ResizeLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-merchant data is held in parallel lists indexed by merchant position: merchantsProdNum and
 * fraits in both modes, plus items in cart mode; initData reads entry i of each for card i.
 */
public class ConfirmOrderActivity extends BaseActivity {

    /**
     * Values of keyboardStatus set by the resize listener: SMALLER after the root shrank in
     * height, BIGGER after any other resize, and 0 before any resize has happened.
     */
    private static final int SMALLER = 102;
    private static final int BIGGER = 101;
    /**
     * Values of payment_means, chosen in the payment popup; the payed_way codes later sent to the
     * server are passed as literal numbers by the commit dialogs rather than taken from these.
     */
    private static final int PAYMENT_COD = 1;
    private static final int PAYMENT_ONLINE = 2;
    private LinearLayout ll_confirmorder_merchantsandprods;
    private Button bt_confirmorder_commit;
    private AlertDialog onlinePaymentDialog;
    private TextView tv_confirmorder_merchantprodnum;
    private ImageButton ib_confirmorder_back;
    private RelativeLayout rl_confirmorder_location, rl_confirmorder_payment;
    private View popupView;
    private RelativeLayout rl_confirmorder_progress;
    private RelativeLayout rl_payment_online;
    private ImageView iv_payment_cod;
    private ImageView iv_payment_online;
    private RelativeLayout rl_payment_cod;
    /**
     * Online payment until the popup's finish button reads a different visible checkmark.
     */
    private int payment_means = PAYMENT_ONLINE;
    private ResizeLayout rl_confirmorder_root;
    private int merchantNum;
    private TextView tv_order_cellnum;
    private TextView tv_order_location;
    private TextView tv_order_receiver;
    private LinearLayout.LayoutParams lv_params;
    /**
     * Freight per merchant: one entry from the intent in single-product mode, one per returned
     * merchant in cart mode.
     */
    private ArrayList<Float> fraits = new ArrayList<>();
    private TextView tv_confirmorder_shipment;
    private TextView tv_confirmorder_priceinall;
    private PopupWindow popupWindow;
    private TextView tv_confirmorder_payment;
    /**
     * Running totals filled by initData; they are only ever added to, so a second call to initData
     * would add the same amounts again.
     */
    private float priceInAll = 0;
    private float fraitInAll = 0;
    private int numberInAll = 0;
    private boolean isFromCart;
    private ProductResult resultFromProduct;
    private int product_id;
    private DecimalFormat decimalFormat;
    private ArrayList<AddressResult> addressResult;
    /**
     * 0 means no address chosen yet; CommitListener refuses to go on while it is 0.
     */
    private int addressId = 0;
    /**
     * Row count for each merchant card: 1 in single-product mode, the size of that merchant's
     * product_items in cart mode.
     */
    private ArrayList<Integer> merchantsProdNum = new ArrayList<>();
    private ArrayList<CartItems> items = new ArrayList<>();
    private String product_ids;
    private MyHttpHeader header;
    private TextView tv_confirmorder_fraitinall;
    private TextView tv_confirmorder_merchantstotal;
    private int keyboardStatus = 0;
    /**
     * Order parsed from the commit reply; handed to OrdersActivity after the cash path and after
     * the payment screen returns.
     */
    private OrdersResult.Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmorder);
        findViews();
        // Order matters: findViews must already have created the popup and looked up the views
        // that initData, reached from here, fills in.
        getDataFromIntent();
        // Runs alongside the cart request; the two replies may arrive in either order since they
        // update different views.
        getAddrFromServer();
        rl_payment_cod.setOnClickListener(new PaymentClickListener());
        rl_payment_online.setOnClickListener(new PaymentClickListener());
        // Restores full window opacity however the popup closes, undoing the dimming applied when
        // it opened.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        TextView tv_payment_finish = (TextView) popupView.findViewById(R.id.tv_payment_finish);
        tv_payment_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible checkmark is the selection; if neither is visible, payment_means
                // keeps its previous value.
                if (iv_payment_cod.getVisibility() == View.VISIBLE) {
                    payment_means = PAYMENT_COD;
                } else if (iv_payment_online.getVisibility() == View.VISIBLE) {
                    payment_means = PAYMENT_ONLINE;
                }
                if (tv_confirmorder_payment != null) {
                    tv_confirmorder_payment.setText(payment_means == PAYMENT_COD ? "货到付款" : "在线支付");
                }
                popupWindow.dismiss();
            }
        });
    }

    private void findViews() {
        // Header sent with every request; the token is read here and read again in
        // getAddrFromServer.
        header = new MyHttpHeader("Authorization", "Bearer{" + "" + ((MyApplication) getApplication()).token + "}");
        // Two fixed decimals, so for example 17.5 is shown as 17.50.
        decimalFormat = new DecimalFormat("0.00");
        rl_confirmorder_root = (ResizeLayout) findViewById(R.id.rl_confirmorder_root);
        rl_confirmorder_root.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldw, int oldh) {
                // A shrinking height is taken as the soft keyboard opening, and a row tap hides
                // the keyboard only in that state. For example a resize from 1800 to 1100 px tall
                // gives SMALLER, the reverse gives BIGGER.
                keyboardStatus = BIGGER;
                if (h < oldh) {
                    keyboardStatus = SMALLER;
                }
                Log.e("resize", "onResize " + keyboardStatus);
            }
        });
        ib_confirmorder_back = (ImageButton) findViewById(R.id.ib_confirmorder_back);
        rl_confirmorder_progress = (RelativeLayout) findViewById(R.id.rl_confirmorder_progress);
        tv_order_receiver = (TextView) findViewById(R.id.tv_order_receiver);
        tv_order_location = (TextView) findViewById(R.id.tv_order_location);
        tv_order_cellnum = (TextView) findViewById(R.id.tv_order_cellnum);
        // define the view to be shown
        popupView = getLayoutInflater().inflate(R.layout.items_payment, null);
        rl_payment_online = (RelativeLayout) popupView.findViewById(R.id.rl_payment_online);
        rl_payment_cod = (RelativeLayout) popupView.findViewById(R.id.rl_payment_cod);
        iv_payment_online = (ImageView) popupView.findViewById(R.id.iv_payment_online);
        iv_payment_cod = (ImageView) popupView.findViewById(R.id.iv_payment_cod);
        // Full width and as tall as its content; shown at the bottom of the screen from the
        // payment row or from the cash-on-delivery dialog.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bt_confirmorder_commit = (Button) findViewById(R.id.bt_confirmorder_commit);
        tv_confirmorder_priceinall = (TextView) findViewById(R.id.tv_confirmorder_priceinall);
        rl_confirmorder_payment = (RelativeLayout) findViewById(R.id.rl_confirmorder_payment);
        tv_confirmorder_payment = (TextView) findViewById(R.id.tv_confirmorder_payment);
        tv_confirmorder_merchantprodnum = (TextView) findViewById(R.id.tv_confirmorder_merchantprodnum);
        tv_confirmorder_merchantstotal = (TextView) findViewById(R.id.tv_confirmorder_merchantstotal);
        tv_confirmorder_fraitinall = (TextView) findViewById(R.id.tv_confirmorder_fraitinall);
    }

    private void initData() {
        ib_confirmorder_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // One card per merchant, inflated up front so each pass of the loop below fills one of
        // them.
        final ArrayList<LinearLayout> ll_list = new ArrayList<>();
        for (int k = 0; k < merchantNum; k++) {
            ll_list.add((LinearLayout) View.inflate(this, R.layout.items_confirmorder_product, null));
        }
        ll_confirmorder_merchantsandprods = (LinearLayout) findViewById(R.id.ll_confirmorder_merchantsandprods);
        rl_confirmorder_location = (RelativeLayout) findViewById(R.id.rl_confirmorder_location);
        rl_confirmorder_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmOrderActivity.this, ChooseAddressActivity.class);
                // Request code 10 is matched in onActivityResult to take the picked address.
                startActivityForResult(intent, 10);
            }
        });
        rl_confirmorder_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.showAtLocation(ll_confirmorder_merchantsandprods, Gravity.BOTTOM, 0, 0);
                // Dims the window behind the popup; the popup's dismiss listener sets it back to
                // 1.
                backgroundAlpha(0.6f);
            }
        });
        lv_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < ll_list.size(); i++) {
            float totalPrice = 0;
            int totalNum = 0;
            LinearLayout ll_product = ll_list.get(i);

            ll_product.setLayoutParams(lv_params);
            ll_product.setBackgroundColor(getResources().getColor(R.color.gray_line));
            LinearLayout ll_confirmorder_merchantsprod = (LinearLayout) ll_product.findViewById(R.id.ll_confirmorder_merchantsprod);
            // One row per product of merchant i; merchantsProdNum.get(i) is 1 in single-product
            // mode.
            for (int j = 0; j < merchantsProdNum.get(i); j++) {
                CartProduct product = null;
                // product stays null in single-product mode, and every expression below then falls
                // back to resultFromProduct.
                if (isFromCart) {
                    product = items.get(i).product_items.get(j);
                }
                // Example cart merchant with products 2 × 3.5 and 1 × 10: totalPrice 17 and
                // totalNum 3. In single-product mode the one row adds the possibly discounted
                // price and a count of 1.
                totalPrice += product != null ? product.number * product.price : resultFromProduct.price;//计算价格总和
                totalNum += product != null ? product.number : 1;//计算产品总数
                View ll_merchantsProd = View.inflate(this, R.layout.items_confirmorder_products, null);
                // Rows are 96 dp tall with a 2-pixel bottom margin, so the card's background
                // colour shows between rows.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels.Dp2Px(this, 96f));
                params.setMargins(0, 0, 0, 2);
                ll_merchantsProd.setLayoutParams(params);
                ll_confirmorder_merchantsprod.addView(ll_merchantsProd);
                TextView tv_merchantsprod_prodname = (TextView) ll_merchantsProd.findViewById(R.id.tv_merchantsprod_prodname);
                tv_merchantsprod_prodname.setText(isFromCart ? product.product_name : resultFromProduct.name);
                TextView tv_merchantsprod_singlgprice = (TextView) ll_merchantsProd.findViewById(R.id.tv_merchantsprod_singlgprice);
                tv_merchantsprod_singlgprice.setText("￥" + (isFromCart ? product.price : resultFromProduct.price));
                ImageView iv_merchantsprod_icon = (ImageView) ll_merchantsProd.findViewById(R.id.iv_merchantsprod_icon);
                ImageLoader.getInstance().displayImage(isFromCart ? product.thumbnail : resultFromProduct.thumbnail, iv_merchantsprod_icon);
                final ImageView iv_merchantsprod_minus = (ImageView) ll_merchantsProd.findViewById(R.id.iv_merchantsprod_minus);
                final ImageView iv_merchantsprod_plus = (ImageView) ll_merchantsProd.findViewById(R.id.iv_merchantsprod_plus);
                final EditText et_merchantsprod_prodnum = (EditText) ll_merchantsProd.findViewById(R.id.et_merchantsprod_prodnum);
                final TextView tv_merchantsprod_prodnum = (TextView) ll_merchantsProd.findViewById(R.id.tv_merchantsprod_prodnum);
                {
                    // Cart counts are read-only here: the stepper icons and input are hidden and
                    // the plain count label is shown instead.
                    if (isFromCart) {
                        iv_merchantsprod_minus.setVisibility(View.GONE);
                        iv_merchantsprod_plus.setVisibility(View.GONE);
                        et_merchantsprod_prodnum.setVisibility(View.GONE);
                        tv_merchantsprod_prodnum.setVisibility(View.VISIBLE);
                    }
                    tv_merchantsprod_prodnum.setText(product != null ? product.number + "" : "1");
                }
                // Local listener shared by the minus and plus icons and by focus loss of the count
                // field; in single-product mode it recomputes the bottom totals, in cart mode it
                // only shows a toast.
                class PlusOrMinusListener implements View.OnClickListener {

                    @Override
                    public void onClick(View v) {
                        Log.d("onclick", "onClick() called with: " + "v = [" + v + "]");
                        if (isFromCart) {
                            Toast.makeText(ConfirmOrderActivity.this, "请回到购物车页面改动数量", Toast.LENGTH_SHORT).show();
                        } else {
                            // Expects the field to hold a whole number; an emptied field takes the
                            // last count again.
                            int currentNum = Integer.parseInt(et_merchantsprod_prodnum.length() > 0 ? et_merchantsprod_prodnum.getText().toString() : tv_confirmorder_merchantprodnum.getText().toString());
                            int currentTotalNum = Integer.parseInt(tv_confirmorder_merchantprodnum.getText().toString());
                            float currentTotalPrice = Float.parseFloat(tv_confirmorder_merchantstotal.getText().toString().replace("￥", ""));
                            switch (v.getId()) {
                                case R.id.iv_merchantsprod_minus:
                                    // Never goes below 1: a minus tap at 1 keeps 1.
                                    currentNum = currentNum > 1 ? --currentNum : currentNum;
                                    break;
                                case R.id.iv_merchantsprod_plus:
                                    currentNum = ++currentNum;
                                    break;
                            }
                            // Only one product exists in this mode, so its count and count × price
                            // replace the totals outright. Example: count 3 at price 2.5, a plus
                            // tap gives 4 and a subtotal of 10.00, and the payable total shows
                            // that plus freight.
                            currentTotalNum = currentNum;
                            currentTotalPrice = currentNum * resultFromProduct.price;
                            // Writing the count back replaces whatever the user typed with the
                            // number actually priced.
                            et_merchantsprod_prodnum.setText(currentNum + "");
                            tv_confirmorder_merchantstotal.setText("￥" + decimalFormat.format(currentTotalPrice));
                            tv_confirmorder_merchantprodnum.setText(currentTotalNum + "");
                            tv_confirmorder_priceinall.setText("￥" + decimalFormat.format(currentTotalPrice + fraitInAll));
                        }
                    }
                }
                final PlusOrMinusListener plusOrMinusListener = new PlusOrMinusListener();
                iv_merchantsprod_minus.setOnClickListener(plusOrMinusListener);
                iv_merchantsprod_plus.setOnClickListener(plusOrMinusListener);
                // Leaving the field runs the listener with the field itself as v; its id matches
                // neither switch case, so the typed number is priced unchanged, e.g. typing 5
                // gives 5 × price.
                et_merchantsprod_prodnum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            plusOrMinusListener.onClick(v);
                        }
                    }
                });
                ll_confirmorder_merchantsprod.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.requestFocus();
                        // The keyboard is hidden only when the last resize shrank the layout, the
                        // state read as the keyboard being open.
                        if (keyboardStatus == SMALLER) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(et_merchantsprod_prodnum.getWindowToken(), 0);
                        }
                    }
                });
            }
            priceInAll += totalPrice;
            // Cart mode takes freight from the merchant record, single-product mode from the
            // intent value stored in fraits.
            fraitInAll += isFromCart ? items.get(i).shop_frait : fraits.get(i);
            numberInAll += totalNum;

            TextView tv_confirmorder_merchantname = (TextView) ll_product.findViewById(R.id.tv_confirmorder_merchantname);
            tv_confirmorder_merchantname.setText(isFromCart ? items.get(i).shop_name : resultFromProduct.shop_name);
            // The field ends up holding the last card's freight label; each card shows its own
            // fraits entry, e.g. 5.0元 for 5f.
            tv_confirmorder_shipment = (TextView) ll_product.findViewById(R.id.tv_confirmorder_shipment);
            tv_confirmorder_shipment.setText(fraits.get(i) + "元");

            ll_confirmorder_merchantsandprods.addView(ll_product);
        }
        // Payable total is goods plus freight, e.g. 17 + 5 gives ￥22.00, while the freight line
        // prints the raw float, e.g. 5.0.
        tv_confirmorder_priceinall.setText("￥" + decimalFormat.format(priceInAll + fraitInAll));
        tv_confirmorder_fraitinall.setText(fraitInAll + "元");
        tv_confirmorder_merchantstotal.setText("￥" + decimalFormat.format(priceInAll));
        tv_confirmorder_merchantprodnum.setText(numberInAll + "");
    }

    private void getDataFromIntent() {
        isFromCart = getIntent().getBooleanExtra("fromCart", false);
        if (!isFromCart) {
            // A missing freight extra counts as 0.
            fraits.add(getIntent().getFloatExtra("frait", 0));
            merchantNum = 1;
            merchantsProdNum.add(1);
            resultFromProduct = (ProductResult) getIntent().getSerializableExtra("result");
            // discount is a percentage of the price: price 20 with discount 80 becomes 16, and
            // that reduced price is used for every row and total afterwards.
            if (resultFromProduct.is_on_discount) resultFromProduct.price = resultFromProduct.price * resultFromProduct.discount / 100;
            product_id = resultFromProduct.id;
            // Single-product data is complete here, so the screen is built synchronously.
            initData();
        } else {
            // Cart mode builds the screen only once the server reply arrives.
            product_ids = getIntent().getStringExtra("product_ids");
            getDataFromServer(product_ids);
        }
    }

    /**
     * Posts the selected ids and expects JSON whose "product_items" array holds one CartItems per
     * merchant. initData runs even when parsing or the request fails; merchantNum then stays 0, no
     * cards are built, and the commit listener reports that there are no products.
     */
    private void getDataFromServer(String product_ids) {
        String confirmOrderUrl = Urlparams.API_URL + "shopping_cart/confirmSelected";
        RequestParams params = new RequestParams();
        params.put("product_ids", product_ids);
        ((MyApplication) getApplication()).getClient().post(this, confirmOrderUrl, new Header[]{
                        header
                },
                params,
                null,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.e("confirmorder", new String(responseBody));
                        try {
                            JSONObject object = new JSONObject(new String(responseBody));
                            Gson gson = new Gson();
                            // The TypeToken gives Gson the element type, so the list holds
                            // CartItems objects.
                            Type listType = new TypeToken<ArrayList<CartItems>>() {
                            }.getType();
                            items = gson.fromJson(object.getJSONArray("product_items").toString(), listType);
                            merchantNum = items.size();
                            // Appending in merchant order keeps merchantsProdNum and fraits
                            // index-aligned with items, as initData expects.
                            for (int i = 0; i < merchantNum; i++) {
                                merchantsProdNum.add(items.get(i).product_items.size());
                                fraits.add(items.get(i).shop_frait);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        initData();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Toast.makeText(ConfirmOrderActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                        initData();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new listener is set on every resume, replacing the previous one.
        bt_confirmorder_commit.setOnClickListener(new CommitListener());
    }

    class CommitListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Checks run in order: no merchants first, then no address.
            if (merchantNum == 0) {
                Toast.makeText(ConfirmOrderActivity.this, "没有商品，无法确认订单", Toast.LENGTH_SHORT).show();
                return;
            }
            if (addressId == 0) {
                Toast.makeText(ConfirmOrderActivity.this, "请先选择地址", Toast.LENGTH_SHORT).show();
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmOrderActivity.this);
            if (payment_means == PAYMENT_COD) {
                // Not cancelable, so only its two buttons close it.
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
                // Reuses a two-button dialog layout with a new title, message and cancel label.
                View codDialogView = View.inflate(ConfirmOrderActivity.this, R.layout.dialog_delete, null);
                ((TextView) codDialogView.findViewById(R.id.tv_delete_title)).setText("货到付款");
                ((TextView) codDialogView.findViewById(R.id.tv_delete_msg)).setText("您已选择货到付款，货款将在送货上门时向您收取");
                Button bt_cancel = (Button) codDialogView.findViewById(R.id.bt_delete_cancel);
                bt_cancel.setText("更改");
                bt_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The change button returns to the payment popup, dimming to 0.5 where the
                        // payment row uses 0.6.
                        popupWindow.showAtLocation(ll_confirmorder_merchantsandprods, Gravity.BOTTOM, 0, 0);
                        backgroundAlpha(0.5f);
                    }
                });
                Button bt_ok = (Button) codDialogView.findViewById(R.id.bt_delete_ok);
                bt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (addressId != 0) {
                            dialog.dismiss();
                            // Sends payed_way 2; in postCommit that value opens the orders screen
                            // and finishes this activity, and postPayment has no case for it.
                            postCommit(2, isFromCart);
                        } else {
                            Toast.makeText(ConfirmOrderActivity.this, "请先选择地址", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                codDialogView.setLayoutParams(new ViewGroup.LayoutParams(Pixels.Dp2Px(ConfirmOrderActivity.this, 288f), ViewGroup.LayoutParams.WRAP_CONTENT));
                // Width fixed at 288 dp; the content view is put on the window after show(),
                // replacing the builder's default layout.
                dialog.getWindow().setLayout(Pixels.Dp2Px(ConfirmOrderActivity.this, 288f), ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setContentView(codDialogView);
            } else if (payment_means == PAYMENT_ONLINE) {
                onlinePaymentDialog = builder.create();
                // Cancelable, unlike the cash dialog; closing it sends nothing.
                onlinePaymentDialog.setCancelable(true);
                onlinePaymentDialog.show();
                View onlineDialogView = View.inflate(ConfirmOrderActivity.this, R.layout.dialog_chooseonlinepayment, null);
                onlineDialogView.setLayoutParams(new ViewGroup.LayoutParams(Pixels.Dp2Px(ConfirmOrderActivity.this, 254f), ViewGroup.LayoutParams.WRAP_CONTENT));
                onlinePaymentDialog.getWindow().setLayout(Pixels.Dp2Px(ConfirmOrderActivity.this, 254f), ViewGroup.LayoutParams.WRAP_CONTENT);
                onlinePaymentDialog.getWindow().setContentView(onlineDialogView);
                // One listener serves both choices and tells them apart by view id.
                PayClickListener listener = new PayClickListener();
                LinearLayout ll_chooseonline_weixin = (LinearLayout) onlineDialogView.findViewById(R.id.ll_chooseonline_weixin);
                LinearLayout ll_chooseonline_alipay = (LinearLayout) onlineDialogView.findViewById(R.id.ll_chooseonline_alipay);
                ll_chooseonline_alipay.setOnClickListener(listener);
                ll_chooseonline_weixin.setOnClickListener(listener);
            }
        }
    }

    private void getAddrFromServer() {
        header = new MyHttpHeader("Authorization", "Bearer{" + "" + ((MyApplication) getApplication()).token + "}");
        // First page of addresses, newest first; a default address beyond that page is not found.
        String addrListUrl = Urlparams.API_URL + "addresses?order_by=created_at&direction=desc&page=1";
        ((MyApplication) getApplication()).getClient().get(this, addrListUrl, new Header[]{
                        (header)
                },
                null,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.e("addr", "onSuccess " + new String(responseBody));
                        Type listType = new TypeToken<ArrayList<AddressResult>>() {
                        }.getType();
                        Gson gson = new Gson();
                        // The reply is parsed as a bare JSON array of addresses.
                        addressResult = gson.fromJson(new String(responseBody), listType);

                        for (int i = 0; i < addressResult.size(); i++) {
                            AddressResult result = addressResult.get(i);
                            // The first default address wins and the method returns at once, so
                            // the prompt branch below runs only when none is flagged default.
                            if (result.is_default) {
                                tv_order_cellnum.setText(result.mobile + "");
                                tv_order_location.setText("收货地址：" + result.full_address);
                                tv_order_receiver.setText("收货人:" + result.receiver_name);
                                addressId = result.id;
                                return;
                            }
                        }
                        // no default address found
                        tv_order_receiver.setText("无默认地址，点击选择收货地址");
                        // Phone and location are cleared; addressId keeps its current value, 0
                        // unless a picked address arrived first, so commit stays blocked until one
                        // is picked.
                        tv_order_cellnum.setText("");
                        tv_order_location.setText("");
                    }

                    // On failure nothing changes: the address labels keep their layout text and
                    // addressId stays as it was.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
    }

    /**
     * Sets the alpha of this activity's window, used to fade the screen while the popup is open; 1
     * is fully opaque.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * Passes every touch straight to the default dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * payedway is sent as is: 0 and 1 come from the online choices, 2 from the cash confirm.
     * isFromCart selects the endpoint and which id parameter is sent.
     */
    private void postCommit(final int payedway, final boolean isFromCart) {
        String postCommitUrl;
        if (isFromCart) {
            postCommitUrl = Urlparams.API_URL + "shopping_cart/settleSelected";
        } else {
            postCommitUrl = Urlparams.API_URL + "orders";
        }
        Log.e("commit", "postCommit " + postCommitUrl);
        RequestParams params = new RequestParams();
        // Cart mode sends the id string received from the intent; single-product mode sends the
        // one product id.
        params.put(isFromCart ? "product_ids" : "product_id", isFromCart ? product_ids : product_id);
        params.put("address_id", addressId);
        if (!isFromCart) {
            // Quantity is read from the bottom count label, which the stepper keeps equal to the
            // row count.
            params.put("number", tv_confirmorder_merchantprodnum.getText().toString());
        }
        params.put("payed_way", payedway);
        // Delivery method is always sent as 1.
        params.put("distribute_way", 1);
        // Disabled until the reply, so that further taps post no second order.
        bt_confirmorder_commit.setEnabled(false);
        ((MyApplication) getApplication()).getClient().post(this, postCommitUrl, new Header[]{
                        header
                },
                params,
                null,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.e("commit", "onSuccess " + new String(responseBody));
                        JSONObject object = null;
                        try {
                            object = new JSONObject(new String(responseBody));
                            // getString turns a numeric errcode into text, so both 0 and "0" count
                            // as success; anything else re-enables commit and shows errmsg.
                            if (!"0".equals(object.getString("errcode"))) {
                                bt_confirmorder_commit.setEnabled(true);
                                Toast.makeText(ConfirmOrderActivity.this, "结算失败" + object.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            } else {
                                Gson gson = new Gson();
                                if (isFromCart) {
                                    Type listType = new TypeToken<ArrayList<OrdersResult.Order>>() {
                                    }.getType();
                                    // Cart settlement returns an orders array; only the first
                                    // order is kept for the orders screen and payment.
                                    ArrayList<OrdersResult.Order> orders = gson.fromJson(object.getJSONArray("orders").toString(), listType);
                                    order = orders.get(0);
                                } else {
                                    order = gson.fromJson(object.getJSONObject("order").toString(), OrdersResult.Order.class);
                                }
                                // Only payed_way 2 leads to the orders screen here; finish() does
                                // not stop this method, so postPayment still runs afterwards.
                                if (payedway == PAYMENT_ONLINE) {
                                    Intent intent = new Intent(ConfirmOrderActivity.this, OrdersActivity.class);
                                    intent.putExtra("order", order);
                                    startActivity(intent);
                                    finish();
                                }
                                // For 0 and 1 this requests a charge for the order's pay number.
                                postPayment(payedway, order.pay_order_no);
                            }
                        } catch (JSONException e) {
                            // A reply without the expected keys lands here; commit is re-enabled
                            // and errmsg shown if the object parsed and has one.
                            e.printStackTrace();
                            bt_confirmorder_commit.setEnabled(true);
                            if (object != null) {
                                try {
                                    Toast.makeText(ConfirmOrderActivity.this, "结算失败" + object.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Log.e("commit", "onFailure " + (responseBody != null ? new String(responseBody) : ""));
                        // Re-enabled so the user can try again after a network error.
                        bt_confirmorder_commit.setEnabled(true);
                        Toast.makeText(ConfirmOrderActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back closes the payment popup first and leaves the activity only on a later press.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10 is the address picker started from the location row.
        if (requestCode == 10) {
            switch (resultCode) {
                // Other result codes, such as a cancelled pick, leave the current address and
                // addressId unchanged.
                case RESULT_OK:
                    AddressResult result = (AddressResult) data.getSerializableExtra("address");
                    // A null address extra likewise leaves everything unchanged.
                    if (result != null) {
                        tv_order_location.setText("收货地址：" + result.full_address);
                        tv_order_cellnum.setText(result.mobile);
                        tv_order_receiver.setText("收货人：" + result.receiver_name);
                        addressId = result.id;
                    }
                    break;
            }
        } else if (requestCode == 20) {
            // 20 is the payment screen started in postPayment; its outcome is only logged, and
            // every return goes to the orders screen with the stored order.
            rl_confirmorder_progress.setVisibility(View.GONE);
            // log the result returned by the payment activity
            String result = data.getExtras().getString("pay_result");
            String errorMsg = data.getExtras().getString("error_msg");
            String extraMsg = data.getExtras().getString("extra_msg");
            Log.e("payback", "onActivityResult " + result + ":" + errorMsg + ":" + extraMsg + ":");
            Intent intent = new Intent(this, OrdersActivity.class);
            intent.putExtra("order", order);
            startActivity(intent);
            finish();
        }
    }

    private void postPayment(int payed_way, String no) {
        // The overlay stays visible until a reply fails or the payment screen returns.
        rl_confirmorder_progress.setVisibility(View.VISIBLE);
        // payed_way 1 selects one path segment and every other value the other, so 0 and 1 reach
        // different channels.
        String paymentUrl = Urlparams.API_URL + "v1/pingpp_payment_channel_ajax/" + (payed_way == PAYMENT_COD ? "alipay" : "wx");
        RequestParams params = new RequestParams();
        // Only 0 and 1 send a request; any other value leaves the overlay showing with nothing
        // sent.
        switch (payed_way) {
            case 0:
            case 1:
                params.put("pay_order_no", no);
                ((MyApplication) getApplication()).getClient().post(this, paymentUrl, new Header[]{
                                header
                        },
                        params,
                        null,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                Log.d("charge", new String(responseBody));
                                JSONObject object = null;
                                try {
                                    object = new JSONObject(new String(responseBody));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    rl_confirmorder_progress.setVisibility(View.GONE);
                                    Toast.makeText(ConfirmOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                String data = null;
                                try {
                                    // The charge is passed on as the raw text under "charge"; none
                                    // of its fields are read here.
                                    data = object.getString("charge");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    rl_confirmorder_progress.setVisibility(View.GONE);
                                    Toast.makeText(ConfirmOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                Intent intent = new Intent();
                                String packageName = getPackageName();
                                // The target activity is named relative to this app's package, so
                                // it resolves to a class inside this app.
                                ComponentName componentName = new ComponentName(packageName, packageName +".wxapi.WXPayEntryActivity");
                                intent.setComponent(componentName);
                                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
                                // The result comes back with request code 20 in onActivityResult.
                                startActivityForResult(intent, 20);
                                // Commit stays disabled while the payment screen is open, so the
                                // same order is not posted again.
                                bt_confirmorder_commit.setEnabled(false);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                rl_confirmorder_progress.setVisibility(View.GONE);
                                Toast.makeText(ConfirmOrderActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
        }
    }

    /**
     * Called by PayClickListener; onlinePaymentDialog is set by CommitListener before either of
     * its choices can be tapped.
     */
    public void dismissOnlinePaymentView() {
        if (onlinePaymentDialog.isShowing()) {
            onlinePaymentDialog.dismiss();
        }
    }

    class PayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_chooseonline_weixin:
                    // The two channels map to payed_way 0 and 1, both of which postPayment
                    // handles.
                    postCommit(0, isFromCart);
                    break;
                case R.id.ll_chooseonline_alipay:
                    postCommit(1, isFromCart);
                    break;
            }
            // Closes the choice dialog right after the order request is sent; the reply arrives
            // later.
            dismissOnlinePaymentView();
        }
    }

    /**
     * Tapping a row shows its checkmark and hides the other; tapping the row already checked
     * changes nothing, and the choice takes effect only when the popup's finish button is tapped.
     */
    class PaymentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_payment_online:
                    if (iv_payment_online.getVisibility() == View.GONE) {
                        iv_payment_online.setVisibility(View.VISIBLE);
                        iv_payment_cod.setVisibility(View.GONE);
                    }
                    break;
                case R.id.rl_payment_cod:
                    if (iv_payment_cod.getVisibility() == View.GONE) {
                        iv_payment_cod.setVisibility(View.VISIBLE);
                        iv_payment_online.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
}
