package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NeighborFollowTest extends AppTestBase {

    private static String id(String token) throws Exception {
        Matcher m = Pattern.compile("\"id\":\"?(\\d+)").matcher(http("GET", "user", null, token));
        m.find();
        return m.group(1);
    }

    private <T extends Activity> T fromMine(final int button, Class<T> cls) throws Exception {
        final HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_mine);
        waitFor(() -> home.findViewById(button) != null);
        home.findViewById(button).performClick();
        return open(cls, assertOpened(home, cls));
    }

    private static View row(ListView lv, String name, String button) {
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
        http("POST", "savefriend/" + id(me) + "/1", "", fan);
        FansListActivity a = fromMine(R.id.myfans, FansListActivity.class);
        final ListView lv = (ListView) a.findViewById(R.id.fanslistview);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        row(lv, "ng0011", "关注TA").performClick();
        clickOk();
        waitFor(() -> "成功关注对方".equals(ShadowToast.getTextOfLatestToast()));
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
        waitFor(() -> lv.getAdapter().getCount() == 0);
        assertEquals("成功取消关注", ShadowToast.getTextOfLatestToast());
    }
}
