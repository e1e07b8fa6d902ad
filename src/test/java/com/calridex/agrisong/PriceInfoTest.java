/*
 * Robolectric tests for the price-quote tab, driven against the test server. Each test reaches the
 * quote list through openPrices, which switches the home screen's bottom radio group to the quotes
 * fragment and waits for the first ten rows. Rows are read straight from the list adapter. Its
 * position 0 is the pull-to-refresh header and its last position is the load-more footer, so rows,
 * column and all skip both. Filters are driven through popup windows opened by clicking header
 * buttons, and the newest popup is taken from the application shadow.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calridex.agrisong.fragment.NativeFragment;
import com.calridex.agrisong.fragment.PriceInfoFragment;
import com.calridex.agrisong.utils.TimeUtils;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.AssortView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PriceInfoTest extends AppTestBase {
    /**
     * Set by openPrices and shared by the helpers below, so those helpers only work after it has
     * run; the last test assigns list itself without a home screen or page.
     */
    private HomeActivity home;
    private View page;
    private ListView list;

    private void openPrices() throws Exception {
        home = startHome();
        // Clears activities queued during startup, so later getNextStartedActivity calls see only
        // what the quote page starts.
        shadowOf(home).clearNextStartedActivities();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_neighbor);
        // The fragment swap is asynchronous, so the page view is looked up only once the container
        // holds a PriceInfoFragment.
        waitFor(() -> home.getFragmentManager().findFragmentById(R.id.fl_fraglayout) instanceof PriceInfoFragment);
        page = home.getFragmentManager().findFragmentById(R.id.fl_fraglayout).getView();
        list = page.findViewById(R.id.lv_pricefrag_content);
        // Ten is the size of the first page the server returns; later tests compare against it
        // after a filter is cleared.
        waitFor(() -> rows() == 10);
    }

    private int rows() {
        // Subtracts the header at position 0 and the load-more footer at the last position, e.g.
        // 12 adapter items give 10 rows.
        return list.getAdapter().getCount() - 2;
    }

    private List<String> column(int id) {
        List<String> l = new ArrayList<>();
        // Starts at 1 to skip the header; each row is inflated fresh with a null convertView, so
        // the texts come from the adapter's data, not from recycled on-screen views.
        for (int i = 1; i <= rows(); i++) {
            l.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return l;
    }

    private boolean all(int id, String text) {
        // The rows() > 0 guard makes an empty list fail, since a frequency of 0 would otherwise
        // equal a row count of 0.
        return rows() > 0 && Collections.frequency(column(id), text) == rows();
    }

    private void loadMore() {
        // Clicks a freshly built footer view, which runs the same click handler as the footer on
        // screen.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private View popup(int headerId) {
        // Each header button opens its own popup, so the latest popup window after the click
        // belongs to that header.
        page.findViewById(headerId).performClick();
        return latestPopup().getContentView();
    }

    @Test
    public void priceTabShowsRegionQuotesPageByPage() throws Exception {
        home = startHome();
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network, switching tabs shows the offline toast and keeps the native
        // fragment; the saved network info is restored before openPrices.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_neighbor);
        assertEquals("未连接网络或网络较差", ShadowToast.getTextOfLatestToast());
        assertTrue(home.getFragmentManager().findFragmentById(R.id.fl_fraglayout) instanceof NativeFragment);
        shadowOf(cm).setActiveNetworkInfo(net);
        openPrices();
        assertEquals("上海", text(page, R.id.tv_pricefrag_province));
        loadMore();
        // The second page adds eight rows, 18 in all; a further load-more only shows the finished
        // toast and the count stays at 18.
        waitFor(() -> rows() == 18);
        loadMore();
        waitFor(() -> "加载完毕".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(18, rows());
    }

    @Test
    public void failedRefreshOrLoadMoreStopsAndCanBeRetried() throws Exception {
        openPrices();
        // A path under gone/ makes every request fail while the server stays up; API_URL is
        // static, so it is reset below before retrying.
        Urlparams.API_URL = server.apiUrl() + "gone/";
        page.findViewById(R.id.bt_pricefrag_search).performClick();
        final TextView header = (TextView) list.getAdapter().getView(0, null, list);
        // The header switches to the refreshing label at once and returns to the pull label only
        // after the failed request ends.
        assertEquals("正在刷新...", header.getText().toString());
        waitFor(() -> "下拉刷新".equals(header.getText().toString()));
        loadMore();
        // Index 11 is the footer while ten rows are shown (header 0, rows 1 to 10); it must return
        // to its clickable label so load-more can be retried.
        waitFor(() -> "点击加载更多".equals(((TextView) list.getAdapter().getView(11, null, list)).getText().toString()));
        Urlparams.API_URL = server.apiUrl();
        loadMore();
        waitFor(() -> rows() == 18);
        // The retry succeeds quietly, without any toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortByPriceHighFirst() throws Exception {
        openPrices();
        popup(R.id.rb_pricefrag_price).findViewById(R.id.tv_pricefilter_highfirst).performClick();
        // Waits until the highest price, 14.2, reaches the top, which shows the resorted page has
        // arrived.
        waitFor(() -> column(R.id.tv_pricecontent_price).get(0).equals("14.2"));
        List<Float> prices = new ArrayList<>();
        for (String p : column(R.id.tv_pricecontent_price)) {
            // Negating each price turns a high-first column into an ascending one, so matching its
            // sorted copy proves the column is non-increasing; e.g. 14.2, 9, 9 become -14.2, -9,
            // -9, already sorted.
            prices.add(-Float.parseFloat(p));
        }
        List<Float> sorted = new ArrayList<>(prices);
        Collections.sort(sorted);
        assertEquals(sorted, prices);
    }

    @Test
    public void filterByVarietyThenAll() throws Exception {
        openPrices();
        View v = popup(R.id.rb_pricefrag_kind);
        ListView top = v.findViewById(R.id.lv_kindfilter_top), sub = v.findViewById(R.id.lv_kindfilter_sub);
        // The variety lists load from the server, hence the waits on adapter counts: five top
        // entries, then three under the third.
        waitFor(() -> top.getAdapter() != null && top.getAdapter().getCount() == 5);
        top.performItemClick(null, 2, 0);
        waitFor(() -> sub.getAdapter() != null && sub.getAdapter().getCount() == 3);
        sub.performItemClick(null, 0, 0);
        // Picking the first sub-variety narrows the quotes to three rows that all carry the same
        // name.
        waitFor(() -> rows() == 3 && all(R.id.tv_pricecontent_name, "苹果"));
        popup(R.id.rb_pricefrag_kind);
        // Reopening the popup and choosing the first top entry clears the variety filter and
        // brings back the ten-row first page.
        top.performItemClick(null, 0, 0);
        waitFor(() -> rows() == 10);
    }

    @Test
    public void filterByThisWeek() throws Exception {
        openPrices();
        View v = popup(R.id.rb_pricefrag_date);
        v.findViewById(R.id.bt_datefilter_week).performClick();
        v.findViewById(R.id.bt_datefilter_confirm).performClick();
        // Confirming closes the popup before the request is sent.
        assertFalse(latestPopup().isShowing());
        // with(MONDAY) moves to the Monday of the current Monday-to-Sunday week, so six days later
        // is that week's Sunday; LocalDate prints as yyyy-MM-dd.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        String sent = "&start_date=" + monday + "&end_date=" + monday.plusDays(6);
        // The fragment logs each request under the tag price; the newest entry must carry this
        // week's range.
        waitFor(() -> ShadowLog.getLogsForTag("price").get(ShadowLog.getLogsForTag("price").size() - 1).msg.contains(sent));
        // substring(5) drops the year and its dash, leaving the MM-dd form shown in the date
        // column; at least one row must be dated today.
        waitFor(() -> rows() > 0 && column(R.id.tv_pricecontent_date).contains(LocalDate.now().toString().substring(5)));
    }

    @Test
    public void startDateOnWheelsFollowsMonthLengthAndMustComeFirst() throws Exception {
        openPrices();
        View v = popup(R.id.rb_pricefrag_date);
        PopupWindow window = latestPopup();
        // Clicking the start-date row opens its wheels; clicking it again below closes them and
        // writes the chosen date into the text view.
        v.findViewById(R.id.rl_datefilter_startdate).performClick();
        drag(v.findViewById(R.id.year_start), 1);
        // Moves the month wheel by (14 - CurrentMon) % 12 items, e.g. 9 when CurrentMon is 5, then
        // by two more; the assertion below expects April.
        drag(v.findViewById(R.id.month_start), (14 - TimeUtils.CurrentMon) % 12);
        drag(v.findViewById(R.id.month_start), 2);
        // Dragging the day wheel back 16 items must still land inside April, which the assertion
        // shows as the 30th.
        drag(v.findViewById(R.id.day_start), -16);
        v.findViewById(R.id.rl_datefilter_startdate).performClick();
        int year = LocalDate.now().getYear() + 1;
        assertEquals(year + "-04-30", text(v, R.id.tv_datefilter_startdate));
        assertNull(ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.bt_datefilter_confirm).performClick();
        // A start date in the next year lies after the end date, so confirming shows the ordering
        // toast and leaves the popup open.
        assertEquals("起始时间需早于结束时间", ShadowToast.getTextOfLatestToast());
        assertTrue(window.isShowing());
    }

    private void drag(View wheel, int items) {
        // Each wheel item is taken as twice 18sp high, and a positive count moves the finger up;
        // e.g. 2 items at 18px per 18sp gives dy = -72.
        float dy = -items * 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, wheel.getResources().getDisplayMetrics());
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
    }

    @Test
    public void chooseRegionThenMarketByLetter() throws Exception {
        openPrices();
        page.findViewById(R.id.tv_pricefrag_province).performClick();
        // The region chooser is started for a result; the test builds it from the captured intent
        // and feeds its result back by hand.
        Intent asked = shadowOf(home).getNextStartedActivity();
        ChooseMarketActivity regions = Robolectric.buildActivity(ChooseMarketActivity.class, asked).setup().get();
        ListView lv = regions.findViewById(R.id.lv_choosemarket_list);
        waitFor(() -> lv.getAdapter().getCount() == 7);
        lv.performItemClick(null, 1, 0);
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, shadowOf(regions).getResultIntent());
        waitFor(() -> "北京".equals(text(page, R.id.tv_pricefrag_province))
                && column(R.id.tv_pricecontent_market).toString().matches("\\[(北京[^,]*(, )?)+\\]"));

        page.findViewById(R.id.rb_pricefrag_market).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        asked = shadowOf(home).getNextStartedActivity();
        // The market chooser is given the chosen region's id from the first step.
        assertEquals("11", asked.getStringExtra("id"));
        ChooseMarketOfProvinceActivity markets = Robolectric.buildActivity(ChooseMarketOfProvinceActivity.class, asked).setup().get();
        ExpandableListView elv = markets.findViewById(R.id.elv_choosemarket_list);
        waitFor(() -> elv.getExpandableListAdapter() != null);
        assertEquals("B", elv.getExpandableListAdapter().getGroup(0));
        AssortView bar = markets.findViewById(R.id.av_choosemarket_assort);
        // Touches the letter bar halfway down the second of 27 equal slots; the popup must show B,
        // the letter of the first group.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 1.5f / 27, 0));
        assertEquals("B", ((TextView) latestPopup().getContentView().findViewById(R.id.content)).getText());
        ((TextView) markets.findViewById(R.id.et_choosemarketofprovince_keyword)).setText("岳");
        // The keyword filters the markets asynchronously down to one child under group 0.
        waitFor(() -> elv.getExpandableListAdapter().getChildrenCount(0) == 1);
        // Flat position 1 is that child, because the expanded group's header takes position 0.
        elv.performItemClick(null, 1, 0);
        assertEquals("北京岳各庄批发市场", shadowOf(markets).getResultIntent().getStringExtra("market"));
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, shadowOf(markets).getResultIntent());
        // The chosen market narrows the quotes to six rows, each from that market.
        waitFor(() -> rows() == 6 && all(R.id.tv_pricecontent_market, "北京岳各庄批发市场"));
    }

    @Test
    public void searchByKeyword() throws Exception {
        openPrices();
        ((TextView) page.findViewById(R.id.et_pricefrag_keyword)).setText("土豆");
        page.findViewById(R.id.bt_pricefrag_search).performClick();
        waitFor(() -> rows() == 3 && all(R.id.tv_pricecontent_name, "土豆"));
    }

    @Test
    public void userButtonOpensMineInfoAndBackReturnsHome() throws Exception {
        openPrices();
        page.findViewById(R.id.to_mineinfo_activity).performClick();
        assertEquals(MineInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The back button looked up inside the quote page hides the quote fragment and shows the
        // fragment tagged native.
        page.findViewById(R.id.ib_mineinfo_back).performClick();
        waitFor(() -> home.getFragmentManager().findFragmentById(R.id.fl_fraglayout).isHidden()
                && home.getFragmentManager().findFragmentByTag("native").isVisible());
    }

    @Test
    public void priceInfoActivityHostsQuotesAndGoesBack() throws Exception {
        PriceInfoActivity a = Robolectric.buildActivity(PriceInfoActivity.class).setup().get();
        // PriceInfoActivity hosts the same fragment under the tag meeting, so rows() works on its
        // list once list is assigned.
        list = ((PriceInfoFragment) a.getFragmentManager().findFragmentByTag("meeting")).getView().findViewById(R.id.lv_pricefrag_content);
        waitFor(() -> rows() == 10);
        ((ViewGroup) a.findViewById(R.id.activity_price_info).getParent()).getChildAt(0).performClick();
        // Clicking the view placed before the activity layout in its parent must finish the
        // activity.
        assertTrue(a.isFinishing());
    }
}
