/*
 * Home screen tests: switching tabs and shortcuts, closing the market search dropdown with a tap
 * outside it, the update offer, the entries of the mine tab, and opening a news link. The home tab
 * bar is a RadioGroup, and checking a button shows the matching fragment, which the shown helper
 * finds as the first visible fragment. Tab changes go through the main looper, so the tests idle
 * it or wait before asserting.
 */
package com.calridex.agrisong;

import static com.calridex.agrisong.HomeLoginTest.dialogMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.NewsOfList;
import com.calridex.agrisong.fragment.MarketFragment;
import com.calridex.agrisong.fragment.MineFragment;
import com.calridex.agrisong.fragment.NativeFragment;
import com.calridex.agrisong.fragment.NewsFragment;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTabsTest extends AppTestBase {
    @Test
    public void launcherShowsHomeTabsAndShortcutsSwitchPagesAndBackTwiceLeaves() throws Exception {
        HomeActivity home = startHome();
        assertTrue(shown(home) instanceof NativeFragment);
        // Starting home requests fine location permission and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_mine);
        waitFor(() -> shown(home) instanceof MineFragment);
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_native);
        // The shortcut groups rg_nav1 and rg_nav2 are on the native tab, so that tab is checked
        // first each time before a shortcut is used.
        home.rg_nav2.check(R.id.rb_nav8);
        waitFor(() -> shown(home) instanceof NewsFragment);
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_native);
        home.rg_nav1.check(R.id.rb_nav3);
        waitFor(() -> shown(home) instanceof MarketFragment);
        home.onBackPressed();
        // The first back press only shows a toast; the second starts the launcher's home intent
        // instead of finishing.
        assertEquals("再按一次回到桌面", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aTapOutsideClosesTheMarketSearchDropdown() throws Exception {
        HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_market1);
        // The market wires its search box once the index has loaded.
        waitFor(() -> home.findViewById(R.id.et_marketfrag_search) != null && home.findViewById(R.id.et_marketfrag_search).hasOnClickListeners());
        home.findViewById(R.id.et_marketfrag_search).performClick();
        MarketFragment market = home.getMarketFragment();
        assertTrue(market.searchDropdownWindow.isShowing());
        // A down event at (5, 5), outside the dropdown, is consumed by the activity and closes the
        // dropdown.
        assertTrue(home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        assertFalse(market.searchDropdownWindow.isShowing());
    }

    @Test
    public void aNewerVersionOnTheServerOffersTheUpdateAndDownloadsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the installed version to "0.9" makes the server's version count as newer, so an
        // update is offered.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        // Granting write access to storage lets the download start after the user confirms; the
        // test then expects the upgrade-failure toast.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startHome();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("是否更新到最新版本(建议更新)", dialogMessage());
        clickOk();
        waitFor(() -> "软件升级失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mineTabShowsTheUserAndOpensItsEntries() throws Exception {
        signIn("13908000500");
        HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_mine);
        shadowOf(Looper.getMainLooper()).idle();
        TextView nick = home.findViewById(R.id.tv_minefrag_nickname);
        // A user with no nickname is shown as "农歌用户" followed by their id.
        waitFor(() -> nick.getText().toString().equals("农歌用户" + MyApplication.getInstance().getSelfUserInfo().getID()));
        int[] views = {R.id.iv_minefrag_icon, R.id.myfans, R.id.myconcern};
        Class<?>[] opened = {EditInfoActivity.class, FansListActivity.class, ConcernListActivity.class};
        for (int i = 0; i < views.length; i++) {
            home.findViewById(views[i]).performClick();
            assertOpened(home, opened[i]);
        }
        GridView top = home.findViewById(R.id.gv_minefrag_itemstop);
        Class<?>[] topOpened = {MyMeetingActivity.class, MyDownloadActivity.class, OrdersActivity.class};
        for (int i = 0; i < topOpened.length; i++) {
            top.performItemClick(null, i, i);
            assertOpened(home, topOpened[i]);
        }
        // Position 2 of the top grid is orders; the first child of its cell is the icon, which
        // must come from mine_ico_order.
        ImageView ordersIcon = (ImageView) ((ViewGroup) top.getAdapter().getView(2, null, top)).getChildAt(0);
        assertEquals(R.drawable.mine_ico_order, shadowOf(ordersIcon.getDrawable()).getCreatedFromResId());
        GridView bottom = home.findViewById(R.id.gv_minefrag_itemsbottom);
        bottom.performItemClick(null, 0, 0);
        // Settings is opened with the user info as a serializable extra.
        assertNotNull(assertOpened(home, SettingActivity.class).getSerializableExtra("userinfo"));
        bottom.performItemClick(null, 1, 1);
        assertOpened(home, FaqActivity.class);
        bottom.performItemClick(null, 2, 2);
        waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // Checking for updates while already current shows a toast and no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        bottom.performItemClick(null, 3, 3);
        // Clearing the cache first shows a dialog with its size and clears only after OK is
        // pressed.
        assertTrue(dialogMessage().startsWith("缓存大小为"));
        clickOk();
        assertEquals("缓存清理完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newsTabOpensANewsLink() throws Exception {
        HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_news);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.findViewById(R.id.lv_news_list);
        waitFor(() -> list.getAdapter() != null);
        // The expected first item is parsed from the same news page the app loads, and the
        // adapter's item 0 is that item's title.
        NewsOfList.dataq first = new Gson().fromJson(http("GET", "news?page=1", null, null), NewsOfList.class).data.data.get(0);
        assertEquals(first.title, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(first.link, assertOpened(home, BannerActivity.class).getStringExtra("url"));
    }

    /**
     * Returns the first visible fragment in the fragment manager's order, or null when none is
     * visible.
     */
    private static Fragment shown(HomeActivity home) {
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }
}
