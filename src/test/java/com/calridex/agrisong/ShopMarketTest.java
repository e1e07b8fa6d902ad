/*
 * Robolectric tests for the market tab and the search, category and market-chooser screens it
 * leads to, all fed by the shared test server. Each test reaches a screen by clicking through from
 * HomeActivity or opens it directly. It then reads lists and grids through the inherited text
 * helpers and checks which activity and extras a click starts. Failure cases point the static
 * API_URL at a path under gone/ so requests fail, then restore it to show that the retry path
 * loads.
 */
package com.calridex.agrisong;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calridex.agrisong.bean.HomeResult;
import com.calridex.agrisong.utils.Urlparams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ShopMarketTest extends ShopTestBase {
    @Test
    public void marketTabShowsBannerShopsAndDiscountedProducts() throws Exception {
        HomeActivity home = market();
        ViewPager banner = home.findViewById(R.id.vp_banner);
        assertEquals(3, banner.getAdapter().getCount());
        // Runs the banner's posted work so its first page view exists before it is clicked.
        shadowOf(getMainLooper()).idle();
        banner.getChildAt(0).performClick();
        assertEquals("http://www.company.example/app/banner1.html", started(home, BannerActivity.class).getStringExtra("url"));
        home.findViewById(R.id.iv_merchant2).performClick();
        // The second shop tile opens the merchant with id 2.
        assertEquals(2, started(home, MerchantActivity.class).getIntExtra("id", 0));
        GridView grid = home.findViewById(R.id.gv_products);
        texts(grid, R.id.tv_products_name);
        View cell = row(grid, 0);
        // The first product cell shows its discount and discounted price, with the original price
        // struck through by exactly one span.
        assertEquals("8.5折", text(cell, R.id.tv_products_discount));
        assertEquals("￥33.9", text(cell, R.id.tv_products_discprice));
        Spanned orig = (Spanned) ((TextView) cell.findViewById(R.id.tv_products_origprice)).getText();
        assertEquals(1, orig.getSpans(0, orig.length(), StrikethroughSpan.class).length);
        shadowOf(getMainLooper()).idle();
        // Once the looper has run, the countdown text follows the hours, minutes and seconds
        // pattern.
        assertTrue(text(cell, R.id.tv_product_timeleft).matches("\\d+时\\d+分\\d+秒"));
        grid.performItemClick(cell, 0, 0);
        assertEquals(1, started(home, ProductActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void marketWithoutNetworkShowsRetryThatLoads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both mobile and Wi-Fi info makes the market tab start offline: empty view
        // shown, content hidden.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        HomeActivity home = startHome();
        ((android.widget.RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_market1);
        shadowOf(getMainLooper()).idle();
        View empty = home.findViewById(R.id.tv_marketfrag_empty), content = home.findViewById(R.id.sv_marketfrag);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, content.getVisibility());
        // Clicking the empty view retries; once content loads, the empty view is hidden again.
        empty.performClick();
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void marketSearchOpensProductSearchThatSorts() throws Exception {
        HomeActivity home = market();
        ((EditText) home.findViewById(R.id.et_marketfrag_search)).setText("装");
        // Typing into the market search opens a drop-down that echoes the keyword; its product
        // entry opens the product search.
        View drop = popup();
        assertEquals("装", text(drop, R.id.tv_search_prodcontent));
        drop.findViewById(R.id.ll_search_product).performClick();
        ShowProductsActivity sp = open(home, ShowProductsActivity.class);
        GridView grid = sp.findViewById(R.id.gv_showproducts);
        String a = "红富士苹果 5斤装", b = "砀山酥梨 5斤装", c = "赣南脐橙 10斤装", d = "海南香蕉 5斤装", e = "高山土豆 5斤装", f = "有机胡萝卜 3斤装", g = "蔬菜种子套装";
        // Results first arrive in this order; one click on price sorts descending with a toast, a
        // second click ascending, which is the exact reverse.
        waitTexts(grid, R.id.tv_products_name, g, f, e, d, c, b, a);
        sp.findViewById(R.id.rb_products_price).performClick();
        assertEquals("降序", ShadowToast.getTextOfLatestToast());
        waitTexts(grid, R.id.tv_products_name, c, a, b, d, g, e, f);
        sp.findViewById(R.id.rb_products_price).performClick();
        assertEquals("升序", ShadowToast.getTextOfLatestToast());
        waitTexts(grid, R.id.tv_products_name, f, e, g, d, b, a, c);
        sp.findViewById(R.id.rb_products_discountfirst).performClick();
        waitTexts(grid, R.id.tv_products_name, a, c, f, b, d, e, g);
        grid.performItemClick(null, 1, 0);
        // Position 1 in discount-first order is product 3.
        assertEquals(3, started(sp, ProductActivity.class).getIntExtra("id", 0));
        ((EditText) sp.findViewById(R.id.et_title_search)).setText("大米");
        sp.findViewById(R.id.bt_title_search).performClick();
        // A new search from the title bar replaces the grid with the single match.
        waitTexts(grid, R.id.tv_products_name, "东北大米 10kg");
    }

    @Test
    public void categorySearchOpensShopSearchWithDistanceFilters() throws Exception {
        HomeActivity home = market();
        home.findViewById(R.id.ib_market_category).performClick();
        CategoryActivity cat = open(home, CategoryActivity.class);
        cat.findViewById(R.id.et_category_search).performClick();
        popup().findViewById(R.id.ll_search_merchant).performClick();
        ShowMerchantsActivity sm = open(cat, ShowMerchantsActivity.class);
        ListView list = sm.findViewById(R.id.lv_merchants);
        waitFor(() -> texts(list, R.id.tv_merchantname).size() == 5);
        sm.findViewById(R.id.rb_twokilo).performClick();
        // The two-kilometre filter leaves one shop, and the closest option lists all five by
        // distance.
        waitTexts(list, R.id.tv_merchantname, "绿源果蔬合作社");
        sm.findViewById(R.id.rb_closest).performClick();
        waitTexts(list, R.id.tv_merchantname, "绿源果蔬合作社", "鲜禽直供站", "农资服务站", "金穗粮油店", "山野土特产");
        assertEquals("主营：新鲜水果、时令蔬菜", texts(list, R.id.tv_merchantscope).get(0));
        list.performItemClick(null, 1, 0);
        // Position 1 in distance order is shop 4.
        assertEquals(4, started(sm, MerchantActivity.class).getIntExtra("id", 0));
        ((Spinner) sm.findViewById(R.id.sp_title_option)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        ((EditText) sm.findViewById(R.id.et_title_search)).setText("鸡蛋");
        sm.findViewById(R.id.bt_title_search).performClick();
        assertEquals("鸡蛋", started(sm, ShowProductsActivity.class).getStringExtra("keyword"));
        assertTrue(sm.isFinishing());
    }

    @Test
    public void categoriesShowSubTreeAndSearchALeaf() throws Exception {
        HomeActivity home = market();
        home.findViewById(R.id.ib_market_category).performClick();
        CategoryActivity cat = open(home, CategoryActivity.class);
        ListView left = cat.findViewById(R.id.list1), right = cat.findViewById(R.id.list2);
        waitFor(() -> left.getAdapter() != null && right.getAdapter() != null);
        // The left list has eight cells, five named categories and then three blank ones; the
        // right list starts on the first category's groups.
        assertEquals(asList("水果", "蔬菜", "粮油", "禽蛋肉", "农资", "", "", ""), texts(left, R.id.tv_categoryleft_name));
        assertEquals(asList("时令水果", "热带水果"), texts(right, R.id.tv_categoryprod_title));
        left.performItemClick(null, 1, 0);
        waitTexts(right, R.id.tv_categoryprod_title, "叶菜", "根茎");
        // Each right row holds a grid of leaf categories; the first leaf of the second group opens
        // a product search with one result.
        GridView sub = right.getAdapter().getView(1, null, right).findViewById(R.id.gv_categoryprod_sub);
        sub.performItemClick(null, 0, 0);
        ShowProductsActivity sp = open(cat, ShowProductsActivity.class);
        GridView grid = sp.findViewById(R.id.gv_showproducts);
        waitTexts(grid, R.id.tv_products_name, "高山土豆 5斤装");
    }

    @Test
    public void failedMarketLoadShowsRetryAndShopTilesWantFourShops() throws Exception {
        HomeActivity home = startHome();
        Urlparams.API_URL = server.apiUrl() + "gone/";
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_market1);
        // The null check comes first because the empty view exists only after the market
        // fragment's layout is inflated.
        waitFor(() -> home.findViewById(R.id.tv_marketfrag_empty) != null
                && home.findViewById(R.id.tv_marketfrag_empty).getVisibility() == View.VISIBLE);
        View empty = home.findViewById(R.id.tv_marketfrag_empty), content = home.findViewById(R.id.sv_marketfrag);
        assertEquals("获取首页信息失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, content.getVisibility());
        Urlparams.API_URL = server.apiUrl();
        empty.performClick();
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        // Reaches the fragment's parsed home result through reflection and trims its shops to two,
        // so the third shop tile has no shop behind it and starts nothing.
        HomeResult result = (HomeResult) field(field(home, "marketFragment"), "result");
        result.shops.subList(2, result.shops.size()).clear();
        home.findViewById(R.id.iv_merchant3).performClick();
        assertNull(lastStarted(home, MerchantActivity.class.getName()));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, and throws
        // NoSuchFieldException for an absent name; setAccessible lets private fields be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void recycledGridCellShowsItsOwnProductAndStopsTheOldCountdown() throws Exception {
        HomeActivity home = market();
        GridView grid = home.findViewById(R.id.gv_products);
        texts(grid, R.id.tv_products_name);
        ListAdapter a = grid.getAdapter();
        // Binds position 2 into a new cell, then rebinds the same cell to position 1 as a
        // recycling grid would.
        View cell = a.getView(2, null, grid);
        a.getView(1, cell, grid);
        TextView left = cell.findViewById(R.id.tv_product_timeleft);
        left.setText("");
        // After two simulated seconds, no countdown has rewritten the cleared text.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", left.getText().toString());
        a.getView(0, cell, grid);
        // A further rebinding to position 0 shows that product's own name.
        assertEquals("红富士苹果 5斤装", text(cell, R.id.tv_products_name));
    }

    @Test
    public void failedCategoryListIsTold() throws Exception {
        Urlparams.API_URL = server.apiUrl() + "gone/";
        CategoryActivity cat = open(CategoryActivity.class, null);
        // Two toasts are expected before the failure message is the latest, and the left list
        // never receives an adapter.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("连接服务器失败", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) cat.findViewById(R.id.list1)).getAdapter());
    }

    @Test
    public void marketChooserShowsOnlyAnswersForTheCurrentKeyword() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChooseMarketOfProvinceActivity.class).putExtra("id", "");
        ChooseMarketOfProvinceActivity m = open(ChooseMarketOfProvinceActivity.class, i);
        ExpandableListView list = m.findViewById(R.id.elv_choosemarket_list);
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter last = list.getExpandableListAdapter();
        ((EditText) m.findViewById(R.id.et_choosemarketofprovince_keyword)).setText("上");
        ((EditText) m.findViewById(R.id.et_choosemarketofprovince_keyword)).setText("北京岳");
        List<String> shown = new ArrayList<>();
        // For two seconds of real time, runs main-looper tasks one at a time and records every
        // child whenever a new adapter is installed, so even a briefly shown stale result is
        // captured.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(getMainLooper()).runOneTask();
            if (list.getExpandableListAdapter() != last) {
                last = list.getExpandableListAdapter();
                for (int g = 0; g < last.getGroupCount(); g++) {
                    for (int c = 0; c < last.getChildrenCount(g); c++) {
                        shown.add((String) last.getChild(g, c));
                    }
                }
            }
        }
        // Only the single answer for the last keyword may ever be displayed.
        assertEquals(asList("北京岳各庄批发市场"), shown);
    }
}
