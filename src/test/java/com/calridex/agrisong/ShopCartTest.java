/*
 * Robolectric tests for the shopping cart and order confirmation against the test server. Each
 * test signs in a fresh mobile number and fills the cart and address book over HTTP with the
 * returned token. It then drives CartActivity, ConfirmOrderActivity and the payment flow through
 * their views. The cart shows one ListView per shop inside ll_cart_contentview, with the shop
 * header at child 0 and product rows after it; row and shopNames rely on that layout. Money
 * assertions compare the exact text of the total views, so each view's number format is part of
 * what is checked.
 */
package com.calridex.agrisong;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.calridex.agrisong.bean.OrdersResult;
import com.pingplusplus.android.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ShopCartTest extends ShopTestBase {
    private String shopper(String mobile, String... lines) throws Exception {
        // A distinct mobile number per test keeps carts and addresses apart; each line is posted
        // as form data, e.g. product_id=7&number=2 adds two of product 7.
        String t = signIn(mobile);
        for (String l : lines) {
            http("POST", "shopping_cart/items", l, t);
        }
        return t;
    }

    private static void address(String t, String name) throws Exception {
        // Every address shares phone and location, so only the receiver name tells them apart.
        http("POST", "addresses", "receiver_name=" + name + "&mobile=13900000000&province=上海&city=上海&region=浦东新区&detailed_address=世纪大道1号", t);
    }

    private CartActivity cart(int shops) throws Exception {
        HomeActivity home = market();
        home.findViewById(R.id.ib_market_other).performClick();
        // The cart is reached from the market tab's cart button, and open builds the activity that
        // click started.
        CartActivity cart = open(home, CartActivity.class);
        ViewGroup list = cart.findViewById(R.id.ll_cart_contentview);
        waitFor(() -> list.getChildCount() == shops);
        // Advances the main looper by 50 ms so that row layout posted after the shop lists appear
        // is done before rows are read by child index.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        return cart;
    }

    private static View row(CartActivity cart, int shop, int row) {
        // getChildAt sees only laid-out rows: row 0 is the shop header and later indices are that
        // shop's products.
        return ((ListView) ((ViewGroup) cart.findViewById(R.id.ll_cart_contentview)).getChildAt(shop)).getChildAt(row);
    }

    private static List<String> shopNames(CartActivity cart) {
        List<String> l = new ArrayList<>();
        ViewGroup list = cart.findViewById(R.id.ll_cart_contentview);
        for (int i = 0; i < list.getChildCount(); i++) {
            l.add(text(row(cart, i, 0), R.id.tv_cart_merchant_name));
        }
        return l;
    }

    private static String total(Activity a) {
        // Reads the total through the decor view so it works for any activity that shows it.
        return text(a.getWindow().getDecorView(), R.id.tv_cart_totalnum);
    }

    @Test
    public void cartSelectsChangesQuantityDeletesAndSettles() throws Exception {
        String t = shopper("13909000101", "product_id=2&number=1", "product_id=7&number=2", "product_id=11&number=1");
        CartActivity cart = cart(3);
        // Three products from three shops give three shop lists, in the order asserted.
        assertEquals(asList("绿源果蔬合作社", "金穗粮油店", "山野土特产"), shopNames(cart));
        ((CheckBox) row(cart, 1, 0).findViewById(R.id.cb_cart_merchant_check)).setChecked(true);
        // Ticking the second shop's header selects its product, two units at 32 each.
        assertEquals("￥64.00", total(cart));
        row(cart, 1, 1).findViewById(R.id.iv_cart_plus).performClick();
        waitFor(() -> "更新数量成功".equals(ShadowToast.getTextOfLatestToast()));
        // The plus button raises the quantity to three only after the server confirms, so the
        // total is read after the success toast, and the server cart must hold number 3 too.
        assertEquals("￥96.0", total(cart));
        assertTrue(http("GET", "shopping_cart", null, t).matches("(?s).*\"product_id\":7,[^}]*\"number\":3.*"));
        ((CheckBox) row(cart, 1, 1).findViewById(R.id.cb_cart_merchantproduct)).setChecked(false);
        // Unticking the only selected product drops the total to zero.
        assertEquals("￥0.00", total(cart));
        ((CheckBox) row(cart, 0, 1).findViewById(R.id.cb_cart_merchantproduct)).setChecked(true);
        row(cart, 2, 0).findViewById(R.id.iv_cart_merchant_delete).performClick();
        // Deleting a shop asks for confirmation first, and clickOk accepts it.
        clickOk();
        waitFor(() -> ((ViewGroup) cart.findViewById(R.id.ll_cart_contentview)).getChildCount() == 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(asList("金穗粮油店", "山野土特产"), shopNames(cart));
        ((CheckBox) row(cart, 1, 1).findViewById(R.id.cb_cart_merchantproduct)).setChecked(true);
        // Settling passes only the ticked product's id, 11, and marks the order as coming from the
        // cart.
        cart.findViewById(R.id.bt_cart_commitcart).performClick();
        Intent settle = started(cart, ConfirmOrderActivity.class);
        assertTrue(settle.getBooleanExtra("fromCart", false));
        assertEquals("[11]", settle.getStringExtra("product_ids"));
    }

    @Test
    public void cartTotalFollowsTickedRowsTheirQuantitiesAndReloads() throws Exception {
        shopper("13909000105", "product_id=7&number=2", "product_id=8&number=1");
        // Built directly rather than through the market tab so the controller is kept for the
        // lifecycle steps below.
        ActivityController<CartActivity> c = Robolectric.buildActivity(CartActivity.class).setup();
        CartActivity cart = c.get();
        ViewGroup shops = cart.findViewById(R.id.ll_cart_contentview);
        waitFor(() -> shops.getChildCount() == 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        View flour = row(cart, 0, 1);
        CheckBox tick = flour.findViewById(R.id.cb_cart_merchantproduct);
        // Two of product 7 at 32 each give 64.00.
        tick.setChecked(true);
        assertEquals("￥64.00", total(cart));
        flour.findViewById(R.id.iv_cart_plus).performClick();
        // The untick lands before the quantity update returns, so the total reads zero whatever
        // the pending change.
        tick.setChecked(false);
        assertEquals("￥0.00", total(cart));
        waitFor(() -> "更新数量成功".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) flour.findViewById(R.id.tv_cart_num)).setText("");
        tick.setChecked(true);
        assertEquals("￥0.00", total(cart));
        tick.setChecked(false);
        ListView list = (ListView) shops.getChildAt(0);
        // Rebinding the same row view to adapter position 2 makes it show the shop's second
        // product, and ticking it then gives that product's total.
        list.getAdapter().getView(2, flour, list);
        tick.setChecked(true);
        assertEquals("￥79.00", total(cart));
        // Pausing, stopping and restarting reloads the cart: a new ListView replaces the old one
        // and nothing is ticked.
        c.pause().stop().restart().resume();
        waitFor(() -> shops.getChildCount() == 1 && shops.getChildAt(0) != list);
        assertEquals("￥0.0", total(cart));
    }

    @Test
    public void emptyCartOffersAWayHome() throws Exception {
        shopper("13909000102");
        HomeActivity home = market();
        home.findViewById(R.id.ib_market_other).performClick();
        CartActivity cart = open(home, CartActivity.class);
        waitFor(() -> cart.findViewById(R.id.rl_cart_empty).getVisibility() == View.VISIBLE);
        // With nothing ticked, settling only shows a toast.
        cart.findViewById(R.id.bt_cart_commitcart).performClick();
        assertEquals("没有选中商品", ShadowToast.getTextOfLatestToast());
        cart.findViewById(R.id.tv_cart_goshopping).performClick();
        started(cart, HomeActivity.class);
    }

    @Test
    public void cartOrderWithDefaultAddressPaidOnDelivery() throws Exception {
        String t = shopper("13909000103", "product_id=9&number=2");
        address(t, "张三");
        CartActivity cart = cart(1);
        // Checking all selects the single product, two of product 9, before settling.
        cart.findViewById(R.id.cb_cart_checkAll).performClick();
        cart.findViewById(R.id.bt_cart_commitcart).performClick();
        ConfirmOrderActivity c = open(cart, ConfirmOrderActivity.class);
        View v = c.getWindow().getDecorView();
        // Receiver and totals come from separate requests, so both are waited for; the one address
        // added is used by default.
        waitFor(() -> text(v, R.id.tv_order_receiver).equals("收货人:张三") && text(v, R.id.tv_confirmorder_priceinall).length() > 0);
        assertEquals("￥63.60", text(v, R.id.tv_confirmorder_priceinall));
        assertEquals("6.0元", text(v, R.id.tv_confirmorder_fraitinall));
        c.findViewById(R.id.rl_confirmorder_payment).performClick();
        View pay = popup();
        pay.findViewById(R.id.rl_payment_cod).performClick();
        // The payment popup applies the chosen method only when finish is clicked.
        pay.findViewById(R.id.tv_payment_finish).performClick();
        assertEquals("货到付款", text(v, R.id.tv_confirmorder_payment));
        c.findViewById(R.id.bt_confirmorder_commit).performClick();
        clickOk();
        Intent[] orders = new Intent[1];
        // A one-element array lets the lambda store the intent it found for use after waitFor
        // returns.
        waitFor(() -> (orders[0] = lastStarted(c, OrdersActivity.class.getName())) != null);
        OrdersResult.Order o = (OrdersResult.Order) orders[0].getSerializableExtra("order");
        // A cash-on-delivery order is created with status 1 and the full total, and its items
        // leave the server cart.
        assertEquals(1, o.status);
        assertEquals(63.6f, o.total_price, 0.001);
        assertTrue(http("GET", "shopping_cart", null, t).contains("\"product_items\":[]"));
    }

    @Test
    public void productOrderWithChosenAddressPaidOnlineStaysUnpaid() throws Exception {
        String t = shopper("13909000104");
        address(t, "李四");
        address(t, "王五");
        ProductActivity p = product(3).get();
        Intent[] confirm = new Intent[1];
        // Buy is clicked repeatedly until the started intent carries a positive freight, which
        // shows the product details loaded asynchronously have reached the button handler.
        waitFor(() -> {
            p.findViewById(R.id.bt_product_buy).performClick();
            confirm[0] = started(p, ConfirmOrderActivity.class);
            return confirm[0].getFloatExtra("frait", 0) > 0;
        });
        ConfirmOrderActivity c = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm[0]).setup().get();
        View v = c.getWindow().getDecorView();
        // The first address added is the one shown by default.
        waitFor(() -> text(v, R.id.tv_order_receiver).equals("收货人:李四"));
        assertEquals("￥61.10", text(v, R.id.tv_confirmorder_priceinall));
        v.findViewById(R.id.iv_merchantsprod_plus).performClick();
        assertEquals("2", text(v, R.id.tv_confirmorder_merchantprodnum));
        // One more unit raises the quantity to 2 and the total to 114.20.
        assertEquals("￥114.20", text(v, R.id.tv_confirmorder_priceinall));
        c.findViewById(R.id.rl_confirmorder_location).performClick();
        Intent req = started(c, ChooseAddressActivity.class);
        ChooseAddressActivity choose = Robolectric.buildActivity(ChooseAddressActivity.class, req).setup().get();
        ListView addrs = choose.findViewById(R.id.lv_chooseaddress_addrlist);
        waitFor(() -> addrs.getAdapter() != null);
        // Position 0 in the chooser is the second address, as the next assertion shows; the back
        // press sets the result that the test passes to the confirm screen by hand.
        addrs.performItemClick(null, 0, 0);
        choose.onBackPressed();
        shadowOf(c).receiveResult(req, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("收货人：王五", text(v, R.id.tv_order_receiver));
        c.findViewById(R.id.bt_confirmorder_commit).performClick();
        // Committing an online payment opens a dialog; the weixin option starts WXPayEntryActivity
        // with a Ping++ charge that is still unpaid.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_chooseonline_weixin).performClick();
        Intent[] charge = new Intent[1];
        waitFor(() -> (charge[0] = lastStarted(c, c.getPackageName() + ".wxapi.WXPayEntryActivity")) != null);
        assertTrue(charge[0].getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE").contains("\"paid\":false"));
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, charge[0]).setup().get();
        // The payment activity's result, produced without any real payment, is fed back to the
        // confirm screen, which then opens the order.
        shadowOf(c).receiveResult(charge[0], shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        OrdersResult.Order o = (OrdersResult.Order) started(c, OrdersActivity.class).getSerializableExtra("order");
        // The order stays at status 0 with the chosen receiver and two items, and the server lists
        // it under status 0.
        assertEquals(0, o.status);
        assertEquals("王五", o.receiver_name);
        assertEquals(2, o.product_number);
        assertTrue(http("GET", "orders?status=0", null, t).contains(o.order_no));
    }
}
