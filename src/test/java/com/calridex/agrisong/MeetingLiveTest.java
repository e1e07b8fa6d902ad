/*
 * Exercises the live room from start to end: the creator starts it from the detail page, a viewer
 * joins, the room's comment, member, mic, camera, beauty and share controls act, and RTMP meetings
 * hand out a push address. login replaces the shared token field, so one test can switch between
 * owner and viewer before calling detail. Server state is read back through meeting and http, and
 * many checks poll with waitFor because the app's requests finish asynchronously. startLive
 * records the live activity in lastLive, which the room-control tests then read.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.tencent.ilivesdk.core.ILiveRoomManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MeetingLiveTest extends MeetingTestBase {
    @Test
    public void creatorStartsViewerJoinsCreatorLeavesAWhileThenEnds() throws Exception {
        String owner = login("13912000031");
        int id = publish(owner, "introduction=x");
        MeetingDetailActivity d = startLive(id);
        // The server fills live_url only once the room is created; its value is "live_" plus the
        // meeting id plus a suffix.
        waitFor(() -> meeting(id, owner).live_url != null);
        assertTrue(meeting(id, owner).live_url.startsWith("live_" + id + "_"));
        d.findViewById(R.id.ib_meetingdetail_quit).performClick();
        // Leaving for a while closes the detail page without ending the meeting, so the viewer
        // below can still join.
        press("暂时离开");
        waitFor(d::isFinishing);

        String viewer = login("13912000032");
        MeetingDetailActivity v = detail(id);
        v.findViewById(R.id.bt_meetingdetail_ctrbyuser).performClick();
        LiveActivity live = next(v, LiveActivity.class);
        assertFalse(live.getIntent().getBooleanExtra("isCreater", true));
        // One online viewer on the server shows that the join reached the backend, not only the
        // iLive room.
        waitFor(() -> ILiveRoomManager.getInstance().isEnterRoom() && meeting(id, viewer).online_number == 1);

        // Signing in again as the owner resets token, so detail marks this user as creator once
        // more.
        login("13912000031");
        MeetingDetailActivity d2 = detail(id);
        d2.findViewById(R.id.ib_meetingdetail_quit).performClick();
        press("结束直播");
        waitFor(d2::isFinishing);
        // Status 2 is what the server reports after the owner ends the live from the quit dialog.
        assertEquals(2, meeting(id, owner).status);
    }

    @Test
    public void liveRoomCommentsMembersMicCameraBeautyAndShare() throws Exception {
        String owner = login("13912000033");
        int id = publish(owner, "introduction=x");
        startLive(id);
        // lastLive was set by startLive; the cast gives access to the room's views.
        LiveActivity live = (LiveActivity) lastLive;
        live.findViewById(R.id.comment_btn).performClick();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) w.getContentView().findViewById(R.id.et_meetingcomment_content)).setText("开讲");
        w.getContentView().findViewById(R.id.tv_meetingcomment_send).performClick();
        ListView lv = (ListView) w.getContentView().findViewById(R.id.lv_meetingcomment_content);
        // The comment list must hold exactly the one message just sent, and the server's message
        // list must contain it too.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        assertTrue(http("GET", "meeting_messages/" + id, null, null).contains("开讲"));

        live.findViewById(R.id.tv_showmemberlist).performClick();
        // Only the creator is in the room, so the member dialog title shows a count of one.
        assertEquals("成员（1）", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_memberlist_title)).getText().toString());

        View mic = live.findViewById(R.id.mic_btn);
        mic.performClick();
        assertEquals(R.drawable.icon_mic_close, shadowOf(mic.getBackground()).getCreatedFromResId());
        live.findViewById(R.id.switch_cam).performClick();
        // A single switch should leave camera 0 in use.
        assertEquals(0, ILiveRoomManager.getInstance().getCurCameraId());
        View beauty = live.findViewById(R.id.beauty_btn);
        beauty.performClick();
        assertEquals(R.drawable.icon_beauty_pressed, shadowOf(beauty.getBackground()).getCreatedFromResId());

        live.findViewById(R.id.share_btn).performClick();
        press("复制分享链接");
        // The copied link is a fixed page address followed by the meeting id.
        assertEquals("http://www.livemeeting.example/meeting/meeting_detail.php?id=" + id, clip(live));
    }

    @Test
    public void rtmpHostCopiesThePushAddress() throws Exception {
        String owner = login("13912000034");
        int id = publish(owner, "ifrtmp=1");
        startLive(id);
        LiveActivity live = (LiveActivity) lastLive;
        // The mic button is hidden for an RTMP meeting.
        assertEquals(View.GONE, live.findViewById(R.id.mic_btn).getVisibility());
        waitFor(() -> meeting(id, owner).live_url != null);
        live.findViewById(R.id.get_livepush_address).performClick();
        waitFor(() -> dialogShows("复制"));
        press("复制");
        // The push address is the local RTMP server path followed by the live code the server
        // stored as live_url.
        assertEquals("rtmp://127.0.0.1:1935/live/" + meeting(id, owner).live_url, clip(live));
    }

    @Test
    public void rtmpHostWithoutALiveCodeIsNotBlockedAndAReconnectKeepsOneClock() throws Exception {
        login("13912000038");
        // The ifrtmp meeting is published without a live code, and detail opens it for its
        // creator.
        MeetingDetailActivity d = detail(publish(token, "ifrtmp=1"));
        d.findViewById(R.id.bt_meetingdetail_ctr).performClick();
        Intent i = started(d, LiveActivity.class.getName());
        // Pointing the API at a path under "down/" makes the later requests fail, so no live code
        // can be fetched.
        Urlparams.API_URL = server.apiUrl() + "down/";
        LiveActivity live = open(LiveActivity.class, i);
        // The live screen must come up and not stay blocked by a dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        live.findViewById(R.id.get_livepush_address).performClick();
        // With no address to copy, tapping the push button shows no dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Simulates a dropped room by calling the listener directly, then accepts the reconnect
        // offer.
        live.roomDisconnectListener.onRoomDisconnect(1, "lost");
        press("重新连接");
        // Lets the clock run before sampling, so the reconnect has settled.
        idleFor(1500);
        int before = seconds(live);
        idleFor(3000);
        // one clock ticks about three times in three seconds, two would tick about six times
        assertTrue(seconds(live) - before <= 4);
    }

    private static int seconds(LiveActivity live) {
        // The broadcast time text is split at ":" into minutes and seconds; for example "01:05"
        // gives 60*1+5 = 65.
        String[] t = text(live, R.id.broadcasting_time).split(":");
        return 60 * Integer.parseInt(t[0]) + Integer.parseInt(t[1]);
    }

    @Test
    public void viewerReconnectJoinsInsteadOfCreatingTheRoom() throws Exception {
        String owner = login("13912000035");
        int id = publish(owner, "introduction=x");
        // Starts the meeting directly on the server, so the viewer finds it live without a creator
        // device.
        http("POST", "meetings/" + id + "/startings", "", owner);
        login("13912000036");
        MeetingDetailActivity v = detail(id);
        v.findViewById(R.id.bt_meetingdetail_ctrbyuser).performClick();
        LiveActivity live = next(v, LiveActivity.class);
        waitFor(() -> ILiveRoomManager.getInstance().isEnterRoom());
        // Sets camera 0, so the check below can see whether the reconnect changed it.
        ILiveRoomManager.getInstance().onCameraSwitched(0);
        live.roomDisconnectListener.onRoomDisconnect(1, "lost");
        press("重新连接");
        waitFor(() -> ILiveRoomManager.getInstance().getCurCameraId() != 0);
        // The viewer's reconnect must move the camera id from 0 to -1, which the test reads as
        // joining instead of creating the room.
        assertEquals(-1, ILiveRoomManager.getInstance().getCurCameraId());
    }

    @Test
    public void leavingTheDetailDuringTheLiveSpinsTheCentreButtonUntilTheMeetingIsLeft() throws Exception {
        login("13912000037");
        int id = publish(token, "introduction=x");
        HomeActivity home = startHome();
        // Home is started first, so its centre button can react while the live runs.
        MeetingDetailActivity d = startLive(id);
        d.findViewById(R.id.ib_meetingdetail_back).performClick();
        assertTrue(d.isFinishing());
        View play = home.findViewById(R.id.rb_play);
        // Once the detail page is left during the live, the centre button gets an animation and
        // the meeting id is cached under "userinfo".
        waitFor(() -> play.getAnimation() != null);
        assertEquals("" + id, SharedPreferenceUtil.getFromCache(home, "userinfo", "meetingid"));

        play.performClick();
        ActivityController<MeetingDetailActivity> c = Robolectric.buildActivity(MeetingDetailActivity.class,
                started(home, MeetingDetailActivity.class.getName())).setup();
        // Opening from the spinning button passes back=true.
        assertTrue(c.get().getIntent().getBooleanExtra("back", false));
        c.get().findViewById(R.id.ib_meetingdetail_back).performClick();
        // Running the detail page through its full lifecycle and then idling must keep the user in
        // the meeting, both in the cache and in the server's member list.
        c.pause().stop().destroy();
        idleFor(1000);
        assertTrue(SharedPreferenceUtil.getFromCache(home, "userinfo", "inmeeting", false));
        assertTrue(http("GET", "meetings/" + id + "/getuserMeeting", null, token).contains("13912000037"));

        play.performClick();
        MeetingDetailActivity back = next(home, MeetingDetailActivity.class);
        back.findViewById(R.id.ib_meetingdetail_quit).performClick();
        press("结束直播");
        waitFor(() -> !SharedPreferenceUtil.getFromCache(home, "userinfo", "inmeeting", true));
        // Ending the live clears inmeeting, and a start time of Long.MIN_VALUE is what
        // Animation.cancel leaves.
        assertEquals(Long.MIN_VALUE, play.getAnimation().getStartTime());
    }

    /**
     * Live activity opened by the last startLive call; null until one runs.
     */
    private Activity lastLive;

    /** Opens the detail page as its creator and starts the live room from it. */
    private MeetingDetailActivity startLive(int id) throws Exception {
        MeetingDetailActivity d = detail(id);
        d.findViewById(R.id.bt_meetingdetail_ctr).performClick();
        lastLive = next(d, LiveActivity.class);
        // Returns only after the iLive SDK reports the room entered, so callers can use the room
        // at once.
        waitFor(() -> ILiveRoomManager.getInstance().isEnterRoom());
        return d;
    }
}
