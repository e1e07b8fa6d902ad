/*
 * Robolectric tests for the neighbourhood moments feature. Each test seeds moments through the
 * test server's HTTP API, opens NeighborActivity, and checks how the screen renders, refreshes,
 * pages, likes, comments and publishes. The small helpers are chained in a fixed order: `moment`
 * posts data, `feed` opens the screen and waits for it to load, `next` follows the intent an
 * activity started, and `count`/`clickItem` inspect or drive adapter-backed views. Several tests
 * repoint the static `Urlparams.API_URL` to a failing root or a local server to force error paths.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calridex.agrisong.fragment.NeighborActivity;
import com.calridex.agrisong.utils.Urlparams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

public class NeighborMomentsTest extends AppTestBase {

    /**
     * Always posts the same coordinates, so distances shown in the feed are stable across tests.
     * Content is URL-encoded. The images parameter is added only when non-null; callers pass it as
     * a JSON array string such as ["url"].
     */
    private static void moment(String token, String content, String images) throws Exception {
        http("POST", "moments", "latitude=31.23&longtitude=121.48&content=" + URLEncoder.encode(content, "UTF-8")
                + (images == null ? "" : "&images=" + URLEncoder.encode(images, "UTF-8")), token);
    }

    /**
     * Waits for the loading label to become GONE, so callers assert against the loaded list rather
     * than an empty one. A null intent is allowed and is used by most tests.
     */
    private NeighborActivity feed(Intent intent) throws Exception {
        final NeighborActivity a = open(NeighborActivity.class, intent);
        waitFor(() -> a.findViewById(R.id.tv_neighborfrag_loading).getVisibility() == View.GONE);
        return a;
    }

    /**
     * assertOpened checks that `from` started `cls` and yields that intent, which `open` then uses
     * to build the next activity.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        return open(cls, assertOpened(from, cls));
    }

    /**
     * Compares ConstantState rather than Drawable instances, because getDrawable returns a new
     * Drawable on each call while drawables from the same resource share their constant state.
     */
    private static boolean icon(Activity a, int id, int res) {
        return ((ImageView) a.findViewById(id)).getDrawable().getConstantState() == a.getDrawable(res).getConstantState();
    }

    /**
     * Depth-first count of `v` and all its descendants carrying `id`; a leaf that is not a
     * ViewGroup skips the loop. For example, a feed of 10 moments, each with one content TextView,
     * yields 10.
     */
    private static int count(View v, int id) {
        int n = v.getId() == id ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), id);
        return n;
    }

    /**
     * Builds the item view straight from the adapter with a null convertView, so the click works
     * even when the grid has not laid out its children. It passes 0 as the row id.
     */
    private static void clickItem(Activity a, int grid, int position) {
        AdapterView<?> gv = a.findViewById(grid);
        gv.performItemClick(gv.getAdapter().getView(position, null, gv), position, 0);
    }

    @Test
    public void homeOpensFeedWithMomentsPicturesAndPullToRefresh() throws Exception {
        String token = signIn("13913000001");
        // The image URL only needs to travel unchanged from the posted moment to the viewer
        // intent's "url" extra.
        String img = server.apiUrl() + "files/none.jpg";
        moment(token, "first moment", "[\"" + img + "\"]");
        HomeActivity home = startHome();
        // Finds the home tab by its visible label and taps it, which should start
        // NeighborActivity.
        find(home.getWindow().getDecorView(), "邻里").performClick();
        final NeighborActivity a = feed(assertOpened(home, NeighborActivity.class));
        assertEquals("first moment", text(a, R.id.tv_neighborcontent_content));
        assertEquals("ng0001", text(a, R.id.tv_neighborcontent_username));
        // Expected distance text for the fixed coordinates posted by `moment`, with a unit suffix.
        // The moment page in a later test shows the same value without the suffix.
        assertEquals("1.1km", text(a, R.id.tv_neighborcontent_location));
        // The date must be fully formatted as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(a, R.id.tv_neighborcontent_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        clickItem(a, R.id.gv_neighborcontent_imgs, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(img, open.getStringExtra("url"));
        // Builds the picture viewer from the captured intent; tapping the picture is expected to
        // finish it.
        NeighborImgActivity big = Robolectric.buildActivity(NeighborImgActivity.class, open).setup().get();
        big.findViewById(R.id.iv_neighborimg_pic).performClick();
        assertTrue(big.isFinishing());

        // Posted after the feed has loaded, so only a refresh can show it. The wait checks the
        // first content view, which expects the newest moment on top.
        moment(token, "second moment", null);
        View sv = a.findViewById(R.id.sv_neighborfrag_refresh);
        // A synthetic drag at x=10 from y=0 down to y=400 (down, move, up) triggers
        // pull-to-refresh on the scroll container.
        sv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        sv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
        sv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
        waitFor(() -> "second moment".equals(text(a, R.id.tv_neighborcontent_content)));
    }

    @Test
    public void loadMoreAppendsPagesAndAFailedLoadStopsWithoutRetrying() throws Exception {
        String token = signIn("13913000002");
        // Eleven moments overflow the first page, which shows 10 as asserted below.
        for (int i = 0; i < 11; i++) moment(token, "page " + i, null);
        // Other tests also post moments, so the size of page 2 is measured rather than assumed.
        // Splitting on the "distance" key gives one more piece than there are moments; for
        // example, one moment yields 2 pieces, so the count is 1.
        final int second = http("GET", "moments?page=2", null, null).split("\"distance\"").length - 1;
        final NeighborActivity a = feed(null);
        final View sv = a.findViewById(R.id.sv_neighborfrag_refresh);
        assertEquals(10, count(sv, R.id.tv_neighborcontent_content));
        final TextView footer = (TextView) find(sv, "点击加载更多");
        // Points requests at a failing root, so the next load fails. The footer must then return
        // to its initial label instead of showing the finished state.
        Urlparams.API_URL = server.apiUrl() + "down/";
        footer.performClick();
        // The footer switches to the loading label synchronously, before any reply arrives.
        assertEquals("正在加载...", footer.getText().toString());
        waitFor(() -> "点击加载更多".equals(footer.getText().toString()));
        Urlparams.API_URL = server.apiUrl();
        // With the real root restored, the same footer click loads page 2 and appends it below the
        // first 10 items.
        footer.performClick();
        waitFor(() -> count(sv, R.id.tv_neighborcontent_content) == 10 + second);
        // With no further page, a toast is expected and the item count must not change.
        footer.performClick();
        waitFor(() -> "加载完毕".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10 + second, count(sv, R.id.tv_neighborcontent_content));
    }

    @Test
    public void likeAndUnlikeOnFeedThenLikeOnMomentPage() throws Exception {
        String token = signIn("13913000003");
        moment(token, "like me", null);
        final NeighborActivity a = feed(null);
        a.findViewById(R.id.rl_neighborcontent_upvote).performClick();
        // The first tap likes the moment: the count goes to 1 and the icon switches to the pressed
        // drawable. The second tap reverts both.
        waitFor(() -> "1".equals(text(a, R.id.tv_neighborcontent_upvote)));
        assertTrue(icon(a, R.id.iv_neighborcontent_upvote, R.drawable.home_btn_zan_pre));
        a.findViewById(R.id.rl_neighborcontent_upvote).performClick();
        waitFor(() -> "0".equals(text(a, R.id.tv_neighborcontent_upvote)));
        assertTrue(icon(a, R.id.iv_neighborcontent_upvote, R.drawable.home_btn_zan_nor));

        // The comment row opens NeighborCommentActivity with the moment id in the "momentid"
        // extra, which is read below to query the server.
        a.findViewById(R.id.rl_neighborcontent_comment).performClick();
        final NeighborCommentActivity c = next(a, NeighborCommentActivity.class);
        waitFor(() -> c.findViewById(R.id.tv_neighborcomment_loading).getVisibility() == View.GONE);
        c.findViewById(R.id.rl_neighborcomment_upvote).performClick();
        waitFor(() -> "1".equals(text(c, R.id.tv_neighborcomment_upvote)));
        assertTrue(icon(c, R.id.iv_neighborcomment_upvote, R.drawable.home_btn_zan_pre));
        String id = String.valueOf(c.getIntent().getIntExtra("momentid", 0));
        // After unlike on the feed and like on the moment page, the server must hold exactly one
        // like.
        assertTrue(http("GET", "moments/" + id, null, token).contains("\"like_count\":1"));
    }

    @Test
    public void momentPageShowsMomentSendsReplyAndKeepsAFailedOne() throws Exception {
        String token = signIn("13913000004");
        moment(token, "talk", null);
        NeighborActivity a = feed(null);
        a.findViewById(R.id.rl_neighborcontent_comment).performClick();
        final NeighborCommentActivity c = next(a, NeighborCommentActivity.class);
        waitFor(() -> c.findViewById(R.id.tv_neighborcomment_loading).getVisibility() == View.GONE);
        assertEquals("talk", text(c, R.id.tv_neighborcomment_content));
        assertEquals("ng0004", text(c, R.id.tv_neighborcomment_username));
        // Same distance as on the feed, but without the unit suffix.
        assertEquals("1.1", text(c, R.id.tv_neighborcomment_location));
        ((EditText) c.findViewById(R.id.et_neighborcomment_comment)).setText("hello");
        c.findViewById(R.id.iv_neighborcomment_send).performClick();
        // The comment counter going to 1 shows the reply was accepted; the first list row then
        // shows the text and the author.
        waitFor(() -> "1".equals(text(c, R.id.tv_neighborcomment_comments)));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        AdapterView<?> lv = c.findViewById(R.id.lv_neighborcomment_commentdetail);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("hello", text(row, R.id.tv_neighborcommentdetail_content));
        assertEquals("ng0004", text(row, R.id.tv_neighborcommentdetail_username));
        // A second send straight after a successful one is expected to report failure.
        c.findViewById(R.id.iv_neighborcomment_send).performClick();
        waitFor(() -> "评论发送失败".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // With the failing root, the typed text must stay in the field after the error toast, so
        // the user can resend it.
        Urlparams.API_URL = server.apiUrl() + "down/";
        final EditText et = c.findViewById(R.id.et_neighborcomment_comment);
        et.setText("kept");
        c.findViewById(R.id.iv_neighborcomment_send).performClick();
        waitFor(() -> "评论发送失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("kept", et.getText().toString());
    }

    @Test
    public void anEmptyFeedAnswerShowsNoMoments() throws Exception {
        // A local server on an ephemeral port (0) that answers every path with 200 and no body; a
        // length of -1 tells HttpServer to send no response body.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", x -> {
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        empty.start();
        try {
            Urlparams.API_URL = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
            NeighborActivity a = feed(null);
            // An empty reply must leave the feed with no moment items rather than crash.
            assertEquals(0, count(a.findViewById(R.id.sv_neighborfrag_refresh), R.id.tv_neighborcontent_content));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            empty.stop(0);
        }
    }

    /**
     * Simulates picking one picture. The last grid cell is the add cell, so `n - 1` targets it.
     * The test checks for an ACTION_PICK started for a result, writes an 8x8 PNG to the
     * EXTRA_OUTPUT path as if the picker had saved it, and delivers RESULT_OK. The grid then grows
     * by one once the upload finishes.
     */
    private void pick(PublishMomentActivity p) throws Exception {
        final AdapterView<?> gv = p.findViewById(R.id.gv_publishmoment_pics);
        final int n = gv.getAdapter().getCount();
        clickItem(p, R.id.gv_publishmoment_pics, n - 1);
        ShadowActivity.IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> gv.getAdapter().getCount() == n + 1);
    }

    @Test
    public void publishRefusesEmptyThenSendsTextAndUploadedPicture() throws Exception {
        signIn("13913000005");
        NeighborActivity a = feed(null);
        a.findViewById(R.id.ib_neighborfrag_other).performClick();
        final PublishMomentActivity p = next(a, PublishMomentActivity.class);
        // Sending with empty content is refused with a toast before anything is sent.
        p.findViewById(R.id.tv_publishmoment_send).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        pick(p);
        assertEquals("上传图片成功", ShadowToast.getTextOfLatestToast());
        ((EditText) p.findViewById(R.id.et_publishmoment_content)).setText("new crop");
        p.findViewById(R.id.tv_publishmoment_send).performClick();
        // A successful publish finishes the activity.
        waitFor(p::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        String f = http("GET", "moments?page=1", null, null);
        // `[^{]*` stops the match from crossing into a second object, so the new moment must be
        // the first item on page 1. Its single image URL must point under /files/up/, which shows
        // the picked picture was uploaded.
        assertTrue(f, f.matches("\\[\\{[^{]*\"content\":\"new crop\",\"images\":\\[\"http[^\"]*/files/up/[^\"]*\"\\].*"));
    }

    @Test
    public void sixthPictureHidesAddCellAndARecycledCellShowsItsPictureAgain() throws Exception {
        signIn("13913000006");
        PublishMomentActivity p = Robolectric.buildActivity(PublishMomentActivity.class).setup().get();
        // Each pick is appended before the add cell, so after six picks the adapter holds 7
        // positions and position 6 is the add cell.
        for (int i = 0; i < 6; i++) pick(p);
        AdapterView<?> gv = p.findViewById(R.id.gv_publishmoment_pics);
        // At six pictures the add cell's image view is GONE.
        View add = gv.getAdapter().getView(6, null, gv);
        assertEquals(View.GONE, add.findViewById(R.id.iv_momentpics_pic).getVisibility());
        // Reusing that GONE cell as convertView for a picture position must make the image visible
        // again. Otherwise a recycled add cell would hide a picture.
        View reused = gv.getAdapter().getView(0, add, gv);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.iv_momentpics_pic).getVisibility());
    }
}
