/*
 * UI tests for the product detail page and the pages it leads to, run under Robolectric against
 * the backend that Urlparams.API_URL points at. Each test builds the server state it needs through
 * http calls with a signed-in token, opens ProductActivity from the market grid or directly by
 * product id, and waits for the asynchronous loads to bind. It then checks view text, toasts,
 * dialogs, the clipboard and the intents of started activities. started and lastStarted drain the
 * record of started activities, so each check sees only the starts made since the previous one.
 */
package com.calridex.agrisong;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calridex.agrisong.bean.ProductResult;
import com.calridex.agrisong.utils.Urlparams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopProductTest extends ShopTestBase {
    @Test
    public void productPageShowsPicturesPriceDiscountStockShopIntroductionAndComments() throws Exception {
        String token = signIn("13909000009");
        // The order route rejects a purchase without one of the buyer's addresses (errcode 5), so
        // an address is created first.
        http("POST", "addresses", "receiver_name=李四&mobile=13800000000&province=北京&city=北京市&region=东城区&detailed_address=长街2号&is_default=1", token);
        // The address list is returned newest first, so the first id in it belongs to the address
        // just posted.
        int addr = number(http("GET", "addresses", null, token), "id");
        // payed_way=2 makes the order start at status 1, awaiting shipment, rather than awaiting
        // payment.
        int order = number(http("POST", "orders", "product_id=1&number=1&payed_way=2&distribute_way=1&address_id=" + addr, token), "id");
        // Confirming receipt only succeeds from status 2, so the server must ship the order first.
        // Confirming then sets status 3, the only status in which a comment is accepted.
        server.ship(order);
        http("POST", "orders/" + order + "/confirm", "", token);
        // anoymous=1 marks the comment anonymous, and the check at the end expects the page to
        // show 匿名用户 for it.
        http("POST", "orders/" + order + "/products/1/comments", "type=0&content=甜脆多汁&anoymous=1", token);
        HomeActivity home = market();
        ((GridView) home.findViewById(R.id.gv_products)).performItemClick(null, 0, 0);
        ProductActivity p = open(home, ProductActivity.class);
        View v = p.getWindow().getDecorView();
        // Details arrive asynchronously, and the bound name shows that the product response has
        // been applied.
        waitFor(() -> text(v, R.id.tv_product_name).equals("红富士苹果 5斤装"));
        // The picture pager has one page per image, and two are expected here.
        assertEquals(2, ((ViewPager) p.findViewById(R.id.vp_product_info)).getAdapter().getCount());
        assertEquals("￥33.9", text(v, R.id.tv_product_price));
        assertEquals("8.5折", text(v, R.id.tv_product_discount));
        assertEquals("￥39.9", text(v, R.id.tv_product_marketprice));
        // The stock is read back from the API rather than written as a constant, because the order
        // above took one unit out of stock.
        Matcher m = Pattern.compile("\"stock_num\":(\\d+)").matcher(http("GET", "products/1", null, null));
        assertTrue(m.find());
        assertEquals("库存：" + m.group(1), text(v, R.id.tv_product_stocknum));
        assertEquals("商户：绿源果蔬合作社", text(v, R.id.tv_product_merchantname));
        // Idling the main looper lets the countdown post its first text in hours, minutes and
        // seconds form.
        shadowOf(getMainLooper()).idle();
        assertTrue(text(v, R.id.tv_product_timeleft).matches("\\d+时\\d+分\\d+秒"));
        waitFor(() -> text(v, R.id.tv_productintro).contains("产地直发"));
        // Switching to the remarks tab hides the introduction and shows the comment grid.
        p.findViewById(R.id.rb_productremark).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.tv_productintro).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.gv_remark).getVisibility());
        GridView remarks = p.findViewById(R.id.gv_remark);
        assertTrue(texts(remarks, R.id.tv_remark_remarkcontent).contains("甜脆多汁"));
        assertTrue(texts(remarks, R.id.tv_remark_username).contains("匿名用户"));
    }

    /**
     * Returns the first "key": followed by digits, found by regex rather than by parsing JSON, and
     * fails if none is found. Keys that only end in the name, such as product_id, don't match
     * because the quote must come right before the key. A nested key that comes first would still
     * win. In {"errcode":"0","order":{"id":12}} the errcode value is quoted, so the result is 12.
     */
    private static int number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(\\d+)").matcher(json);
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void shopRowOpensShopPageWithItsProducts() throws Exception {
        // product waits until the name is bound, so the merchant row already belongs to product 6.
        ProductActivity p = product(6).get();
        p.findViewById(R.id.rl_merchant).performClick();
        MerchantActivity m = open(p, MerchantActivity.class);
        View v = m.getWindow().getDecorView();
        waitFor(() -> text(v, R.id.tv_merchant_name).equals("金穗粮油店"));
        assertEquals("新品八八折", text(v, R.id.tv_merchant_discount));
        GridView g = m.findViewById(R.id.gv_merchant_products);
        // The shop's grid must list its products in this order. texts reads laid-out rows where
        // shown and adapter-made rows otherwise.
        assertEquals(asList("东北大米 10kg", "高筋面粉 5kg", "压榨菜籽油 5L"), texts(g, R.id.tv_products_name));
        // Position 2 is the third product, which should open product id 8.
        g.performItemClick(null, 2, 0);
        assertEquals(8, started(m, ProductActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void addToCartAsksForLoginThenAddsAndBuyNowOpensConfirmOrder() throws Exception {
        ActivityController<ProductActivity> c = product(5);
        ProductActivity p = c.get();
        // Tapping add-to-cart while signed out must show the login dialog instead of adding
        // anything.
        p.findViewById(R.id.bt_product_addtocart).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        String token = signIn("13909000001");
        // The activity is run back to the foreground after signing in, and the name must be bound
        // again before the next tap.
        c.pause().stop().restart().start().resume();
        waitFor(() -> text(p.getWindow().getDecorView(), R.id.tv_product_name).length() > 0);
        p.findViewById(R.id.bt_product_addtocart).performClick();
        waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        // The cart is checked on the server itself. The trailing comma stops 5 from also matching
        // ids such as 50.
        assertTrue(http("GET", "shopping_cart", null, token).contains("\"product_id\":5,"));
        p.findViewById(R.id.bt_product_buy).performClick();
        Intent buy = started(p, ConfirmOrderActivity.class);
        // The defaults are chosen to differ from the expected values, so a missing extra fails the
        // check: true here, 0 for frait.
        assertFalse(buy.getBooleanExtra("fromCart", true));
        assertEquals(8f, buy.getFloatExtra("frait", 0), 0);
        assertEquals(5, ((ProductResult) buy.getSerializableExtra("result")).id);
        // The other button on the page must open the cart.
        p.findViewById(R.id.ib_produt_other).performClick();
        started(p, CartActivity.class);
    }

    @Test
    public void beforeTheProductArrivesAddToCartAddsItAndBuyAndShareWait() throws Exception {
        String token = signIn("13909000002");
        // API_URL is a static shared by every request, and pointing it at a missing path makes the
        // product load fail. It is restored before the taps below, or the cart request would fail
        // too.
        Urlparams.API_URL = server.apiUrl() + "gone/";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("id", 4);
        ProductActivity p = Robolectric.buildActivity(ProductActivity.class, i).setup().get();
        // Waits until the image loader has logged a failure under the img tag, so the page is in
        // its state after a failed load.
        waitFor(() -> ShadowLog.getLogsForTag("img").stream().anyMatch(l -> l.msg.startsWith("onFailure")));
        Urlparams.API_URL = server.apiUrl();
        p.findViewById(R.id.bt_product_buy).performClick();
        // The share handler is called directly and ignores its view argument here.
        p.shareproduct(null);
        // Neither buy nor share may start the confirm-order page before the product has loaded.
        assertNull(lastStarted(p, ConfirmOrderActivity.class.getName()));
        p.findViewById(R.id.bt_product_addtocart).performClick();
        // Add-to-cart still works, because it needs only the product id from the intent.
        waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(http("GET", "shopping_cart", null, token).contains("\"product_id\":4,"));
    }

    @Test
    public void aReturnedProductPageKeepsOneCountdown() throws Exception {
        ActivityController<ProductActivity> c = product(1);
        TextView name = c.get().findViewById(R.id.tv_product_name), left = c.get().findViewById(R.id.tv_product_timeleft);
        // Clearing the name lets the wait below notice when the returned page binds it again.
        name.setText("");
        c.pause().stop().restart().resume();
        waitFor(() -> name.length() > 0);
        // After destroy, no countdown may write to the page. A second timer started by the return
        // and left running would refill left during the three seconds.
        c.pause().stop().destroy();
        left.setText("");
        // idleFor moves the paused looper's clock forward three seconds and runs every tick due in
        // that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", left.getText().toString());
    }

    @Test
    public void shareSheetSharesToQqAndCopiesTheLink() throws Exception {
        ProductActivity p = product(2).get();
        p.shareproduct(null);
        Dialog d = ShadowDialog.getLatestDialog();
        // WeChat is tapped first, but only the toast shown after QQ is checked.
        d.findViewById(R.id.rb_wxchat).performClick();
        d.findViewById(R.id.rb_qq).performClick();
        // The share result is posted to the main looper, so it must run before the toast is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.rb_copy).performClick();
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link must carry product id 2 in the detail-page query.
        assertTrue(cm.getText().toString().contains("shangpinDetail.php?back=shangpinList&id=2&"));
        d.findViewById(R.id.btn_cancel).performClick();
        // Cancel must close the sheet itself.
        assertFalse(d.isShowing());
    }
}
