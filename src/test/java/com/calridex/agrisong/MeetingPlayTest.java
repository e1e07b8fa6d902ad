/*
 * Covers the paths that play a meeting's video and how each ends: paying for a paid meeting,
 * replaying recorded parts, watching an RTMP live stream, and the admin replay switch. Setup runs
 * through http: publish, then startings, updatevideo, updatelive and finishments move a meeting
 * through its states before a second user signs in. play opens the detail page, taps its play
 * button and returns the VideoView shadow. Tests then fire its completion and error listeners by
 * hand and read the URI the player was given.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.VideoView;

import com.calridex.agrisong.utils.Urlparams;
import com.pingplusplus.android.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.net.HttpURLConnection;
import java.net.URL;

public class MeetingPlayTest extends MeetingTestBase {
    @Test
    public void payingForAPaidMeetingIsAnsweredUnpaid() throws Exception {
        String owner = login("13912000041");
        int id = publish(owner, "price=5");
        http("GET", "meetings_newitem/" + id + "/paid/5.0/", null, owner);
        http("POST", "meetings/" + id + "/startings", "", owner);
        login("13912000042");
        MeetingDetailActivity d = detail(id);
        idleFor(1500);
        // an order reply that is no JSON (a picture) fails the payment without closing the page
        Urlparams.API_URL = files();
        d.findViewById(R.id.bt_meetingdetail_ctrbyuser).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_chooseonline_weixin).performClick();
        waitFor(() -> "支付失败".equals(toast()));
        // Back on the real API, the second tap gets a charge and starts the payment screen.
        Urlparams.API_URL = server.apiUrl();
        d.findViewById(R.id.bt_meetingdetail_ctrbyuser).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_chooseonline_weixin).performClick();
        Intent pay = started(d, ".wxapi.WXPayEntryActivity");
        // The charge extra must be present for the payment activity to run.
        assertNotNull(pay.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        // Hands the payment activity's result back to the detail page, which is expected to show
        // the payment-failed dialog.
        shadowOf(d).receiveResult(pay, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        waitFor(() -> dialogShows("支付失败"));
    }

    @Test
    public void replayPlaysItsPartsInTurnAndAMissingVideoShowsItsNotice() throws Exception {
        String owner = login("13912000043");
        int id = publish(owner, "introduction=x");
        http("POST", "meetings/" + id + "/startings", "", owner);
        http("POST", "meetings/" + id + "/p1,p2/updatevideo", "", owner);
        http("POST", "meetings/" + id + "/finishments", "", owner);
        login("13912000044");
        ShadowVideoView v = play(id);
        // Parts named by updatevideo play in order, each turned into a VOD address with the
        // .f0.mp4 suffix.
        assertEquals("http://VOD_APP_ID.vod.myqcloud.com/p1.f0.mp4", v.getVideoURIString());
        v.getOnCompletionListener().onCompletion(null);
        assertEquals("http://VOD_APP_ID.vod.myqcloud.com/p2.f0.mp4", v.getVideoURIString());
        // A player error shows the missing-video dialog.
        v.getOnErrorListener().onError(null, 1, 0);
        assertTrue(dialogShows("视频资源不存在/网络请求失败"));
    }

    @Test
    public void rtmpLiveStreamEndsWithItsNoticeAndTheEndedMeetingPlaysItsRecording() throws Exception {
        String owner = login("13912000045");
        int id = publish(owner, "ifrtmp=1");
        http("POST", "meetings/" + id + "/startings", "", owner);
        http("POST", "meetings/" + id + "/code1/updatelive", "", owner);
        login("13912000046");
        ShadowVideoView v = play(id);
        // A live code becomes an HLS address ending in .m3u8.
        assertEquals("http://LIVE_BIZ_ID.liveplay.myqcloud.com/live/code1.m3u8", v.getVideoURIString());
        v.getOnCompletionListener().onCompletion(null);
        // A live stream reaching its end shows a toast instead of moving on to another part.
        assertEquals("视频播放完成", toast());
        http("POST", "meetings/" + id + "/finishments", "", owner);
        // Once the meeting has ended, its video_url is the recording, which play must use and
        // which must answer HTTP 200.
        String recording = meeting(id, owner).video_url;
        assertEquals(recording, play(id).getVideoURIString());
        assertEquals(200, ((HttpURLConnection) new URL(recording).openConnection()).getResponseCode());
        http("POST", "meetings/" + id + "/r1,r2/updatevideo", "", owner);
        ShadowVideoView r = play(id);
        r.getOnCompletionListener().onCompletion(null);
        // After updatevideo sets parts r1,r2, completing the first leaves the player on the bare
        // part name r2.
        assertEquals("r2", r.getVideoURIString());
    }

    @Test
    public void onDemandMeetingWithoutAVideoAddressOpensTheMissingVideoNotice() throws Exception {
        int id = publish(login("13912000047"), "introduction=x");
        // Opens the player directly with a meeting that has no video address; its error listener
        // then shows the notice.
        VideoplayActivity p = open(VideoplayActivity.class, new Intent().putExtra("meeting", meeting(id, token)));
        shadowOf((VideoView) p.findViewById(R.id.playview)).getOnErrorListener().onError(null, 1, 0);
        assertTrue(dialogShows("视频资源不存在/网络请求失败"));
    }

    @Test
    public void adminReplaySwitchOfAnEndedMeetingAllowsAndForbidsReplay() throws Exception {
        login("13900000009");
        int id = publish(token, "userlevel=9");
        http("POST", "meetings/" + id + "/startings", "", token);
        http("POST", "meetings/" + id + "/finishments", "", token);
        Switch s = (Switch) detail(id).findViewById(R.id.replay_control);
        // The switch starts as allowed, one click turns it to not allowed, and the server then
        // stores ifreplay as 1.
        waitFor(() -> "回放已允许".equals(s.getText().toString()));
        s.performClick();
        waitFor(() -> "回放未允许".equals(s.getText().toString()));
        assertEquals(1, meeting(id, token).ifreplay);
    }

    private ShadowVideoView play(int id) throws Exception {
        MeetingDetailActivity d = detail(id);
        View b = d.findViewById(R.id.bt_meetingdetail_ctrbyplay);
        // The play button must be visible before it is tapped.
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        return shadowOf((VideoView) next(d, VideoplayActivity.class).findViewById(R.id.playview));
    }
}
