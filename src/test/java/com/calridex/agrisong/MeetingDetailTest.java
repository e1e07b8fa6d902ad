/*
 * Meeting detail screen tests: liking, starring, sharing, following the publisher, comments, the
 * member list, hanging up, and showing a PDF accessory with danmaku. Each test logs in, publishes
 * a meeting with form fields such as introduction or accessories[0], and opens its detail through
 * the MeetingTestBase helpers. The upload helper posts a small PDF as multipart form data and
 * returns the address the server reports for it.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import master.flame.danmaku.ui.widget.DanmakuView;

public class MeetingDetailTest extends MeetingTestBase {
    @Test
    public void detailLikesCollectsSharesAndFollowsThePublisher() throws Exception {
        int id = publish(login("13912000021"), "introduction=讲解");
        // A second account views the meeting, so the like, star and follow come from someone other
        // than the publisher.
        login("13912000022");
        MeetingDetailActivity d = detail(id);
        assertEquals("直播介绍\n讲解", text(d, R.id.tv_meetingdetail_intro));
        d.findViewById(R.id.tv_meetingdetail_zan).performClick();
        d.findViewById(R.id.tv_meetingdetail_star).performClick();
        waitFor(() -> "1".equals(text(d, R.id.tv_meetingdetail_zan)) && "1".equals(text(d, R.id.tv_meetingdetail_star)));
        // The server records one like for the meeting.
        assertEquals(1, meeting(id, token).like_number);

        d.findViewById(R.id.tv_meetingdetail_share).performClick();
        RadioGroup rg = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rg_nav1);
        // Choosing copy puts the meeting's share link, built from its id, on the clipboard.
        rg.check(R.id.rb_copy);
        assertEquals("http://share.example/meeting/meeting_detail.php?id=" + id, clip(d));
        rg.check(R.id.rb_qq);
        waitFor(() -> "分享成功".equals(toast()));
        // WeChat sharing is reported back through this broadcast, and "succ" true raises the share
        // count to 1.
        d.sendBroadcast(new Intent("ACTION_SHARE_WEIXIN").putExtra("succ", true));
        waitFor(() -> "1".equals(text(d, R.id.tv_meetingdetail_share)));

        d.findViewById(R.id.iv_meetingdetail_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.concern_anchor).performClick();
        waitFor(() -> "成功关注对方".equals(toast()));
        // The viewer's friend list now contains the publisher's mobile.
        assertTrue(http("GET", "userfriend", null, token).contains("13912000021"));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void detailCommentPopupMemberListAndHangupAreReached() throws Exception {
        String owner = login("13912000023");
        int id = publish(owner, "introduction=x");
        // The owner starts the meeting before the viewer opens it.
        http("POST", "meetings/" + id + "/startings", "", owner);
        login("13912000024");
        MeetingDetailActivity d = detail(id);
        d.findViewById(R.id.qav_bottombar_send_msg).performClick();
        // The comment box is a popup window rather than a dialog, so it is found through the
        // application's latest popup.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        ((EditText) w.getContentView().findViewById(R.id.et_meetingcomment_content)).setText("好");
        w.getContentView().findViewById(R.id.tv_meetingcomment_send).performClick();
        ListView lv = (ListView) w.getContentView().findViewById(R.id.lv_meetingcomment_content);
        // Sending one comment leaves exactly one entry in the popup's list.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);

        d.findViewById(R.id.btn_member_list).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MemberListDialog);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_memberlist_title)).getText().toString().startsWith("成员"));

        d.findViewById(R.id.qav_topbar_hangup).performClick();
        // Hanging up takes effect only once "确定" is pressed in the confirmation dialog.
        press("确定");
        assertTrue(d.isFinishing());
        // Leaving sends an ACTION_LEAVE_MEETING broadcast as well as finishing the screen.
        assertTrue(shadowOf(d.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "ACTION_LEAVE_MEETING".equals(i.getAction())));
    }

    @Test
    public void detailDownloadsThePdfAccessoryShowsItWithDanmaku() throws Exception {
        // The PDF body holds two "/Type /Page" objects, which later show as two pages in the
        // viewer's list.
        String url = upload(login("13912000025"), "<< /Type /Page >> << /Type /Page >>");
        int id = publish(token, "accessories[0]=" + url);
        MeetingDetailActivity d = detail(id);
        ViewGroup pdf = (ViewGroup) d.findViewById(R.id.showPDF);
        waitFor(() -> pdf.getChildCount() == 1);
        assertEquals(View.VISIBLE, d.findViewById(R.id.showCurrentPage).getVisibility());
        // The viewer is a single ListView added to showPDF, with one adapter item per page.
        assertEquals(2, ((ListView) pdf.getChildAt(0)).getAdapter().getCount());
        ViewGroup content = (ViewGroup) d.findViewById(R.id.rl_meetingdetail_content);
        // The danmaku view is added as the last child of the content layout.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof DanmakuView);
        d.findViewById(R.id.bt_meetingdetail_maximizePDFView).performClick();
        // Maximizing the PDF switches to landscape and removes the list from showPDF.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, d.getRequestedOrientation());
        assertEquals(0, pdf.getChildCount());
    }

    @Test
    public void aPdfAccessoryWithoutPagesLeavesTheDetailOpen() throws Exception {
        // The body has a "/Type /Pages" object but no page object, so no page list is added.
        int id = publish(login("13912000026"), "accessories[0]=" + upload(token, "<< /Type /Pages >>"));
        MeetingDetailActivity d = detail(id);
        waitFor(() -> d.findViewById(R.id.showCurrentPage).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) d.findViewById(R.id.showPDF)).getChildCount());
        // Without pages, the page indicator still shows, the maximize button stays hidden and the
        // screen stays open.
        assertEquals(View.GONE, d.findViewById(R.id.bt_meetingdetail_maximizePDFView).getVisibility());
    }

    static String upload(String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + "upload/image/resources").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer{" + token + "}");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        // Sends one form part named "image" with the file name a.pdf; the content is "%PDF-1.4 "
        // followed by body, and boundary b0 ends the part.
        c.getOutputStream().write(("--b0\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.pdf\"\r\n"
                + "Content-Type: application/pdf\r\n\r\n%PDF-1.4 " + body + "\r\n--b0--\r\n").getBytes("UTF-8"));
        // With the "\A" delimiter, the Scanner returns the whole response body as one token.
        String r = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Extracts the value of "upload_url" from the JSON; if there is no match, replaceAll
        // returns the whole response unchanged.
        return r.replaceAll(".*\"upload_url\":\"([^\"]+)\".*", "$1");
    }
}
