/*
 * Checks the fans and following lists reached from the home screen's mine tab. Users are created
 * with signIn, and follows are set up directly with savefriend requests before a list is opened,
 * so each list loads from server state. Some tests tap a row's follow or unfollow button, confirm,
 * and read the toast and the server reply. Others recycle a row view to see its avatar cleared, or
 * break the API address to see a failed refresh stop its spinner.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calridex.agrisong.utils.Urlparams;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NeighborFollowTest extends AppTestBase {

    /**
     * Reads the user's numeric id from the user reply, quoted or not; find is not checked, so a
     * reply without an id makes group throw.
     */
    private static String id(String token) throws Exception {
        Matcher m = Pattern.compile("\"id\":\"?(\\d+)").matcher(http("GET", "user", null, token));
        m.find();
        return m.group(1);
    }

    /**
     * Opens the mine tab, waits for the button's view to exist, taps it and opens the activity it
     * started.
     */
    private <T extends Activity> T fromMine(final int button, Class<T> cls) throws Exception {
        final HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_mine);
        waitFor(() -> home.findViewById(button) != null);
        home.findViewById(button).performClick();
        return open(cls, assertOpened(home, cls));
    }

    private static View row(ListView lv, String name, String button) {
        // Builds the first row fresh from the adapter, checks its name and button label, and
        // returns the button for the caller to tap.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(name, text(row, R.id.fans_name));
        TextView b = (TextView) row.findViewById(R.id.cancel_or_concern);
        assertEquals(button, b.getText().toString());
        return b;
    }

    @Test
    public void fansListFollowsAFanBackAfterConfirm() throws Exception {
        String fan = signIn("13913000011");
        String me = signIn("13913000012");
        // The fan follows me, so my fans list has one row whose button offers to follow back.
        http("POST", "savefriend/" + id(me) + "/1", "", fan);
        FansListActivity a = fromMine(R.id.myfans, FansListActivity.class);
        final ListView lv = (ListView) a.findViewById(R.id.fanslistview);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        row(lv, "ng0011", "关注TA").performClick();
        clickOk();
        waitFor(() -> "成功关注对方".equals(ShadowToast.getTextOfLatestToast()));
        // After the confirm, my friend list on the server holds the fan's id.
        assertTrue(http("GET", "userfriend", null, me).contains("\"friend_id\":" + id(fan)));
    }

    @Test
    public void followingListUnfollowsAfterConfirmAndReloads() throws Exception {
        String star = signIn("13913000013");
        String me = signIn("13913000014");
        http("POST", "savefriend/" + id(star) + "/1", "", me);
        ConcernListActivity a = fromMine(R.id.myconcern, ConcernListActivity.class);
        final ListView lv = (ListView) a.findViewById(R.id.concernlistview);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        row(lv, "ng0013", "取消关注").performClick();
        clickOk();
        // Confirming the unfollow reloads the list, which is then empty.
        waitFor(() -> lv.getAdapter().getCount() == 0);
        assertEquals("成功取消关注", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecycledRowWithoutAvatarShowsNoPicture() throws Exception {
        String face = URLEncoder.encode(files() + "face.png", "UTF-8");
        // A third-party login with an avatar URL creates a user with a picture; its token is read
        // from the reply.
        Matcher m = Pattern.compile("\"token\":\"([^\"]+)").matcher(http("POST", "auth/third_party_login", "type=1&thirdid=face&avatar=" + face, null));
        m.find();
        String pic = m.group(1), plain = signIn("13913000015"), me = signIn("13913000016");
        for (String t : new String[]{pic, plain}) {
            http("POST", "savefriend/" + id(me) + "/1", "", t);
            http("POST", "savefriend/" + id(t) + "/1", "", me);
        }
        for (Activity a : new Activity[]{open(FansListActivity.class, null), open(ConcernListActivity.class, null)}) {
            final ListView lv = (ListView) a.findViewById(a instanceof FansListActivity ? R.id.fanslistview : R.id.concernlistview);
            waitFor(() -> lv.getAdapter().getCount() == 2);
            View row = lv.getAdapter().getView(0, null, lv);
            final ImageView iv = (ImageView) row.findViewById(R.id.fans_head_image);
            waitFor(() -> iv.getDrawable() != null);
            // Reusing row 0's view for row 1 must clear the picture; the idle gives any late image
            // load time to land.
            lv.getAdapter().getView(1, row, lv);
            idleFor(300);
            assertNull(iv.getDrawable());
        }
    }

    @Test
    public void aFailedPullToRefreshStopsTheSpinner() throws Exception {
        // A path under "down/" makes the list requests fail, so each list opens with the failure
        // toast.
        Urlparams.API_URL = server.apiUrl() + "down/";
        for (int id : new int[]{R.id.refreshfanslist, R.id.refreshconcernlist}) {
            Activity a = id == R.id.refreshfanslist ? open(FansListActivity.class, null) : open(ConcernListActivity.class, null);
            SwipeRefreshLayout s = (SwipeRefreshLayout) a.findViewById(id);
            waitFor(() -> "列表获取失败".equals(ShadowToast.getTextOfLatestToast()));
            // Clearing toasts lets the wait below see a new failure toast from the refresh, not
            // the one from opening.
            ShadowToast.reset();
            // A pull ends as setRefreshing(true) and then the listener's onRefresh, which the
            // layout calls only at the end of a spinner animation that does not run here.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            // mListener is private, so reflection is used to read it.
            listener.setAccessible(true);
            s.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(s)).onRefresh();
            waitFor(() -> "列表获取失败".equals(ShadowToast.getTextOfLatestToast()));
            // The failed refresh must turn the spinner off.
            assertFalse(s.isRefreshing());
        }
    }
}
