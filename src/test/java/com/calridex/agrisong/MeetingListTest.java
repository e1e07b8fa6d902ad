/*
 * Drives the meeting lists through Robolectric against the backend reached by http. Each test
 * signs in, publishes a meeting, opens the home screen on its meeting tab and taps list rows. The
 * open helper waits for a list to fill, finds the row that holds the published id, and checks that
 * tapping it starts the detail screen with that meeting in its "meeting" extra. The second test
 * clears the app token before the tab loads, so a tap meets the not-logged-in dialog, and then
 * checks that the list still has its click listener.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MeetingDetail;
import com.calridex.agrisong.bean.MyMeeting;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MeetingListTest extends MeetingTestBase {
    @Test
    public void meetingTabAndMyMeetingsOpenTheDetail() throws Exception {
        login("13912000011");
        // publish returns the new meeting's id, parsed from the server reply, so rows are matched
        // by id and not by position.
        int id = publish(token, "introduction=x");
        HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_meeting);
        open(home, R.id.lv_meeting_list, id);
        open(Robolectric.buildActivity(MyMeetingActivity.class).setup().get(), R.id.lv_mymeeting_list, id);
    }

    @Test
    public void listKeepsAnsweringTapsAfterTheLoginPrompt() throws Exception {
        login("13912000012");
        publish(token, "introduction=x");
        // An empty token makes the app treat the user as signed out, while the meeting published
        // above is still listed.
        MyApplication.getInstance().token = "";
        HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_meeting);
        waitFor(() -> home.findViewById(R.id.lv_meeting_list) != null);
        ListView lv = (ListView) home.findViewById(R.id.lv_meeting_list);
        waitFor(() -> lv.getAdapter() != null);
        lv.performItemClick(null, 0, 0);
        assertTrue(dialogShows("用户未登录"));
        assertNotNull(lv.getOnItemClickListener());
    }

    private void open(Activity a, int list, int id) throws Exception {
        waitFor(() -> a.findViewById(list) != null);
        ListView lv = (ListView) a.findViewById(list);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        int pos = 0;
        // Steps through the rows until one carries the wanted id; if none does, getItem past the
        // end throws and the test fails.
        while (((MyMeeting) lv.getAdapter().getItem(pos)).id != id) {
            pos++;
        }
        lv.performItemClick(null, pos, 0);
        Intent i = started(a, MeetingDetailActivity.class.getName());
        assertEquals(id, ((MeetingDetail) i.getSerializableExtra("meeting")).id);
        // login made this user the meeting's publisher, so after the tap the app's own user info
        // should be marked as creator.
        assertTrue(MyApplication.getInstance().getSelfUserInfo().isCreater());
    }
}
