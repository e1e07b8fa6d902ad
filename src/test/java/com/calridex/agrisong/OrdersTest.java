/*
 * Robolectric tests for the orders list, order detail, cancellation, receipt confirmation, product
 * reviews and payment flows against the test server. `setUp` signs in, creates one default address
 * and stores its id in `addr`, which `order` needs. `openOrders` reaches the list through the home
 * screen, then waits for tab counts, the HTTP client's thread pool and the main looper to settle.
 * It also clears started activities, so later checks see only intents caused by the test's own
 * clicks. The expected status numbers (0, 3, 4, 5) are those the server reports after each action.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.ProductResult;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pingplusplus.android.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

public class OrdersTest extends AppTestBase {
    /**
     * Localhost port 1; pointing API_URL here makes requests fail, which the tests use to reach
     * error paths.
     */
    static final String DEAD = "http://127.0.0.1:1/api/";
    String token;
    int addr;

    void setUp(String mobile) throws Exception {
        token = signIn(mobile);
        http("POST", "addresses", "receiver_name=张三&mobile=13800000000&province=北京&city=北京市&region=东城区&detailed_address=长街1号&is_default=1", token);
        // Reads the id of the only address just created.
        addr = new JsonParser().parse(http("GET", "addresses", null, token)).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();
    }

    JsonObject order(int product) throws Exception {
        // Single-quantity order with payed_way and distribute_way 0 at the stored address; returns
        // the response's "order" object.
        String r = http("POST", "orders", "product_id=" + product + "&number=1&payed_way=0&distribute_way=0&address_id=" + addr, token);
        return json(r).getAsJsonObject("order");
    }

    JsonObject json(String s) {
        return new JsonParser().parse(s).getAsJsonObject();
    }

    /**
     * Reads an order's numeric status from the server.
     */
    int status(int id) throws Exception {
        return json(http("GET", "orders/" + id, null, token)).get("status").getAsInt();
    }

    OrdersActivity openOrders() throws Exception {
        HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_mine);
        waitFor(() -> home.findViewById(R.id.gv_minefrag_itemstop) != null);
        shadowOf((GridView) home.findViewById(R.id.gv_minefrag_itemstop)).performItemClick(2);
        OrdersActivity a = open(OrdersActivity.class, shadowOf(home).getNextStartedActivity());
        // The "(" appears once the tab counts are loaded.
        waitFor(() -> text(a, R.id.rb_orders_unpaid).contains("("));
        // Waits until no request is running on the client's pool, then idles the main looper so
        // posted callbacks run, and only then inspects the screen.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MyApplication.getInstance().getClient().getThreadPool();
        waitFor(() -> pool.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    static LinearLayout cards(Activity a) {
        return a.findViewById(R.id.ll_orders_allorders);
    }

    /**
     * Clicks the product row of the card at index `card` and opens the detail screen from the
     * resulting intent.
     */
    OrderDetailActivity openDetail(OrdersActivity a, int card) {
        cards(a).getChildAt(card).findViewById(R.id.rl_orders_product).performClick();
        return open(OrderDetailActivity.class, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void listShowsTabsCountsCardsAndSearch() throws Exception {
        setUp("13910000001");
        JsonObject o = order(1);
        // An order with payed_way 2 counts under the to-ship tab rather than to-pay.
        http("POST", "orders", "product_id=6&number=2&payed_way=2&distribute_way=0&address_id=" + addr, token);
        OrdersActivity a = openOrders();
        assertEquals("待付款(1)", text(a, R.id.rb_orders_unpaid));
        assertEquals("待发货(1)", text(a, R.id.rb_orders_unshipped));
        assertEquals("待收货(0)", text(a, R.id.rb_orders_unreceived));
        View card = cards(a).getChildAt(0);
        // The initial tab lists only the unpaid order, so there is one card.
        assertEquals(1, cards(a).getChildCount());
        assertEquals("绿源果蔬合作社", text(card, R.id.tv_orderitem_shopname));
        assertEquals("等待付款", text(card, R.id.tv_orderitem_status));
        // Price text is "￥" followed by the float value as Java prints it.
        assertEquals("￥" + o.get("total_price").getAsFloat(), text(card, R.id.tv_orderitem_priceofshop));
        assertEquals("立即付款", text(card, R.id.bt_orderitem_button2));
        // The product name sits in the shop group's nested product_items array.
        assertEquals(o.get("product_items").getAsJsonArray().get(0).getAsJsonObject().get("product_items").getAsJsonArray()
                .get(0).getAsJsonObject().get("product_name").getAsString(), text(card, R.id.tv_ordersproduct_name));
        a.findViewById(R.id.rb_orders_all).performClick();
        // The all tab shows both orders; a search by product name narrows the list to the card
        // with quantity 2.
        waitFor(() -> cards(a).getChildCount() == 2);
        ((EditText) a.findViewById(R.id.et_orders_search)).setText("东北大米");
        a.findViewById(R.id.bt_orders_search).performClick();
        waitFor(() -> cards(a).getChildCount() == 1);
        assertEquals("金穗粮油店", text(cards(a).getChildAt(0), R.id.tv_orderitem_shopname));
        assertEquals("x2", text(cards(a).getChildAt(0), R.id.tv_ordersproduct_num));
    }

    @Test
    public void cancelFromListAndFromDetail() throws Exception {
        setUp("13910000002");
        int first = order(1).get("id").getAsInt(), second = order(2).get("id").getAsInt();
        OrdersActivity a = openOrders();
        // Card 0 is the newer order, so cancelling it changes the status of `second` to 5.
        cards(a).getChildAt(0).findViewById(R.id.bt_orderitem_button1).performClick();
        clickOk();
        waitFor(() -> cards(a).getChildCount() == 1);
        assertEquals(5, status(second));
        OrderDetailActivity d = openDetail(a, 0);
        waitFor(() -> text(d, R.id.bt_orderdetail_button1).equals("取消订单"));
        d.findViewById(R.id.bt_orderdetail_button1).performClick();
        clickOk();
        // After cancelling from the detail screen, the pay button hides and the server reports 5.
        waitFor(() -> d.findViewById(R.id.bt_orderdetail_button2).getVisibility() == View.GONE);
        assertEquals(5, status(first));
    }

    @Test
    public void payGoesToTheStandInAndTheOrderStaysUnpaid() throws Exception {
        setUp("13910000003");
        JsonObject o = order(3);
        OrdersActivity a = openOrders();
        View pay = cards(a).getChildAt(0).findViewById(R.id.bt_orderitem_button2);
        Urlparams.API_URL = DEAD;
        // With the failing root, the charge request fails and is logged under "charge failed"
        // without starting any activity.
        pay.performClick();
        clickOk();
        waitFor(() -> !ShadowLog.getLogsForTag("charge failed").isEmpty());
        Urlparams.API_URL = server.apiUrl();
        pay.performClick();
        clickOk();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent charge = shadowOf(a).getNextStartedActivity();
        // The charge goes to the package's WXPayEntryActivity, and the charge JSON carries the
        // order's pay_order_no.
        assertEquals(a.getPackageName() + ".wxapi.WXPayEntryActivity", charge.getComponent().getClassName());
        assertTrue(charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE").contains(o.get("pay_order_no").getAsString()));
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, charge).setup().get();
        // The payment activity reports "fail"; after its result is forwarded, the order must stay
        // unpaid (status 0).
        assertEquals("fail", shadowOf(p).getResultIntent().getStringExtra("pay_result"));
        shadowOf(a).receiveResult(charge, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals(0, status(o.get("id").getAsInt()));
    }

    @Test
    public void detailShowsShopProductsAddressFreightTotalAndTimes() throws Exception {
        setUp("13910000004");
        JsonObject o = order(4);
        OrderDetailActivity d = openDetail(openOrders(), 0);
        // Waits until the order number has loaded beyond the label text.
        waitFor(() -> text(d, R.id.tv_orderdetail_orderno).length() > 5);
        assertEquals("订单号码：" + o.get("order_no").getAsString(), text(d, R.id.tv_orderdetail_orderno));
        assertEquals("创建时间：" + o.get("created_at").getAsString(), text(d, R.id.tv_orderdetail_createdat));
        // An unpaid order has an empty paid-at value.
        assertEquals("付款时间：", text(d, R.id.tv_orderdetail_paidat));
        assertEquals(o.get("shop_name").getAsString(), text(d, R.id.tv_orderdetail_shopname));
        assertEquals("￥" + o.get("frait").getAsFloat(), text(d, R.id.tv_orderdetail_frait));
        assertEquals("￥" + o.get("total_price").getAsFloat(), text(d, R.id.tv_orderdetail_totalprice));
        assertEquals("收货地址：北京北京市东城区长街1号", text(d, R.id.tv_orderdetail_location));
        assertEquals("收货人：张三", text(d, R.id.tv_orderdetail_receiver));
        assertEquals(1, ((LinearLayout) d.findViewById(R.id.ll_orderdetail_prodinfo)).getChildCount());
        assertEquals("立即付款", text(d, R.id.bt_orderdetail_button2));
    }

    @Test
    public void reviewEachProductRetryAfterFailureAndCloseWhenAllSent() throws Exception {
        setUp("13910000005");
        http("POST", "shopping_cart/items", "product_id=9&number=1", token);
        http("POST", "shopping_cart/items", "product_id=10&number=1", token);
        // Settles two cart items into one order, so the review screen lists two products.
        int id = json(http("POST", "shopping_cart/settleSelected", "product_ids=[9,10]&payed_way=1&distribute_way=0&address_id=" + addr, token))
                .getAsJsonArray("orders").get(0).getAsJsonObject().get("id").getAsInt();
        server.ship(id);
        // Ship, then confirm, moves the order to the uncommented tab.
        http("POST", "orders/" + id + "/confirm", "", token);
        OrdersActivity a = openOrders();
        a.findViewById(R.id.rb_orders_uncommented).performClick();
        waitFor(() -> cards(a).getChildCount() == 1);
        cards(a).getChildAt(0).findViewById(R.id.bt_orderitem_button2).performClick();
        Intent ri = shadowOf(a).getNextStartedActivity();
        RemarkActivity r = Robolectric.buildActivity(RemarkActivity.class, ri).setup().get();
        LinearLayout prods = r.findViewById(R.id.ll_remark_products);
        View first = prods.getChildAt(0);
        ((RadioButton) first.findViewById(R.id.rb_remark_bad)).setChecked(true);
        ((CheckBox) first.findViewById(R.id.cb_remark_anonymous)).setChecked(true);
        ((EditText) first.findViewById(R.id.et_remark_content)).setText("不新鲜");
        Urlparams.API_URL = DEAD;
        // A failed commit shows the connection-failure toast and keeps the row, so it can be
        // retried.
        first.findViewById(R.id.bt_remark_commit).performClick();
        waitFor(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        Urlparams.API_URL = server.apiUrl();
        first.findViewById(R.id.bt_remark_commit).performClick();
        // A successful commit hides that product's row; committing the last row finishes the
        // screen.
        waitFor(() -> first.getVisibility() == View.GONE);
        prods.getChildAt(1).findViewById(R.id.bt_remark_commit).performClick();
        waitFor(r::isFinishing);
        JsonObject c = json(http("GET", "products/9", null, null)).getAsJsonArray("comments").get(0).getAsJsonObject();
        // The bad rating is expected to arrive as type 2 with the server's "anoymous" flag.
        assertEquals("2 true 不新鲜", c.get("type").getAsInt() + " " + c.get("anoymous").getAsBoolean() + " " + c.get("content").getAsString());
        // Reviewing every product moves the order to status 4; forwarding the result then empties
        // the uncommented tab.
        assertEquals(4, status(id));
        shadowOf(a).receiveResult(ri, shadowOf(r).getResultCode(), null);
        waitFor(() -> cards(a).getChildCount() == 0);
    }

    @Test
    public void confirmReceiptFromListAndFromDetail() throws Exception {
        setUp("13910000006");
        int first = order(5).get("id").getAsInt(), second = order(7).get("id").getAsInt();
        server.ship(first);
        server.ship(second);
        OrdersActivity a = openOrders();
        // Both shipped orders are counted under to-receive.
        assertEquals("待收货(2)", text(a, R.id.rb_orders_unreceived));
        a.findViewById(R.id.rb_orders_unreceived).performClick();
        waitFor(() -> cards(a).getChildCount() == 2);
        Button b = cards(a).getChildAt(0).findViewById(R.id.bt_orderitem_button2);
        assertEquals("确认收货", b.getText().toString());
        // Confirming from the list removes the card at once, without a dialog, and sets status 3.
        b.performClick();
        waitFor(() -> cards(a).getChildCount() == 1);
        assertEquals(3, status(second));
        OrderDetailActivity d = openDetail(a, 0);
        waitFor(() -> text(d, R.id.bt_orderdetail_button2).equals("确认收货"));
        d.findViewById(R.id.bt_orderdetail_button2).performClick();
        // After confirming in the detail screen, button2 turns into the review action.
        waitFor(() -> text(d, R.id.bt_orderdetail_button2).equals("评价商品"));
        assertEquals(3, status(first));
    }

    @Test
    public void payReplyThatIsNoJsonShowsFailureInListAndDetail() throws Exception {
        setUp("13910000010");
        order(3);
        OrdersActivity a = openOrders();
        // Requests under this root are not answered with JSON, so the charge reply cannot be
        // parsed and a failure toast appears.
        Urlparams.API_URL = files();
        cards(a).getChildAt(0).findViewById(R.id.bt_orderitem_button2).performClick();
        clickOk();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        Urlparams.API_URL = server.apiUrl();
        OrderDetailActivity d = openDetail(a, 0);
        waitFor(() -> text(d, R.id.bt_orderdetail_button2).equals("立即付款"));
        Urlparams.API_URL = files();
        d.findViewById(R.id.bt_orderdetail_button2).performClick();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed charge from the detail screen starts no payment activity.
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void confirmOrderKeepsAClearedQuantityPostsCashOnDeliveryOnceAndShowsABadChargeAsFailure() throws Exception {
        setUp("13910000011");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ConfirmOrderActivity.class)
                .putExtra("result", new Gson().fromJson(http("GET", "products/3", null, null), ProductResult.class));
        ConfirmOrderActivity c = open(ConfirmOrderActivity.class, i);
        waitFor(() -> text(c, R.id.tv_order_receiver).contains("张三"));
        EditText num = c.findViewById(R.id.et_merchantsprod_prodnum);
        num.setText("");
        c.findViewById(R.id.iv_merchantsprod_plus).performClick();
        num.setText("");
        num.getOnFocusChangeListener().onFocusChange(num, false);
        // The expected 2 means plus still stepped from the last valid quantity after the field was
        // cleared, and losing focus refilled the emptied field.
        assertEquals("2", num.getText().toString());
        c.findViewById(R.id.rl_confirmorder_payment).performClick();
        View pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Picks cash on delivery in the payment popup and closes it.
        pay.findViewById(R.id.rl_payment_cod).performClick();
        pay.findViewById(R.id.tv_payment_finish).performClick();
        View commit = c.findViewById(R.id.bt_confirmorder_commit);
        commit.performClick();
        clickOk();
        // After confirming, the commit button is disabled and the dialog dismissed, so the order
        // is posted only once.
        assertFalse(commit.isEnabled() || ShadowDialog.getLatestDialog().isShowing());
        waitFor(c::isFinishing);
        // A cash-on-delivery order finishes the screen and opens the orders list.
        assertOpened(c, OrdersActivity.class);
        ConfirmOrderActivity o = open(ConfirmOrderActivity.class, i);
        waitFor(() -> text(o, R.id.tv_order_receiver).contains("张三"));
        o.findViewById(R.id.bt_confirmorder_commit).performClick();
        // Choosing the online option starts a charge. The failing root is set right after, and the
        // test expects that charge to end in the failure toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_chooseonline_weixin).performClick();
        Urlparams.API_URL = files();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // On failure, the progress overlay hides and no payment activity is started.
        assertEquals(View.GONE, o.findViewById(R.id.rl_confirmorder_progress).getVisibility());
        assertNull(shadowOf(o).getNextStartedActivity());
    }
}
