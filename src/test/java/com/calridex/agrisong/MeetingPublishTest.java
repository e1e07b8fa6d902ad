/*
 * Fills in the publish form as a user would and checks what reaches the server: name, intro,
 * price, live style, category, place, cover picture, PDF attachment and time. Picker wheels are
 * turned with drag, which simulates a finger drag in whole steps. The time wheels start at the
 * current hour from TimeUtils, so their offsets are computed from it. The place, gallery and PDF
 * screens do not run; their results are handed back with receiveResult. The second test checks
 * that a price containing a letter is refused and that a PDF given as a content URI also uploads.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.calridex.agrisong.bean.MeetingDetail;
import com.calridex.agrisong.utils.TimeUtils;
import com.calridex.agrisong.view.PickerView;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

public class MeetingPublishTest extends MeetingTestBase {
    @Test
    public void publishFromCentreButtonSendsFormAndOpensDetail() throws Exception {
        login("13912000001");
        HomeActivity home = startHome();
        home.findViewById(R.id.rb_play).performClick();
        PublishMeetingActivity p = next(home, PublishMeetingActivity.class);
        ((EditText) p.findViewById(R.id.et_publishmeeting_name)).setText("玉米种植");
        ((EditText) p.findViewById(R.id.et_publishmeeting_briefintro)).setText("讲解");
        ((EditText) p.findViewById(R.id.et_price)).setText("12.5");
        ((Switch) p.findViewById(R.id.livestyle)).setChecked(true);
        // category: picker moved one step from its middle entry (id 3) to id 4
        View pv = p.findViewById(R.id.pv_publishmeeting_category);
        // Clicks until the picker shows, since the category list may still be loading.
        waitFor(() -> {
            p.findViewById(R.id.tv_publishmeeting_category).performClick();
            return pv.getVisibility() == View.VISIBLE;
        });
        // One step forward from the middle entry lands on the next category.
        drag(pv, 1);
        p.findViewById(R.id.bt_publishmeeting_confcategory).performClick();
        assertEquals("农业政策", text(p, R.id.tv_publishmeeting_category));
        // place
        TextView place = (TextView) p.findViewById(R.id.tv_publishmeeting_location);
        place.performClick();
        // Picking the place starts the address search; its result is fed back as the "address"
        // extra.
        Intent i = started(p, SearchMeetingAddrActivity.class.getName());
        shadowOf(p).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("address", "北京市海淀区"));
        assertEquals("北京市海淀区", place.getText().toString());
        // cover: the gallery writes the cropped picture into the file the form names
        assertFalse(new File(Environment.getExternalStorageDirectory(), "agrising").exists());
        p.findViewById(R.id.rl_publishmeeting_addpic).performClick();
        i = shadowOf(p).getNextStartedActivity();
        try (FileOutputStream o = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "agrising/meetingcover.jpg"))) {
            // A small 66x29 PNG is written where the crop would put it, and the result carries no
            // data.
            Bitmap.createBitmap(66, 29, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(p).receiveResult(i, Activity.RESULT_OK, null);
        waitFor(() -> p.findViewById(R.id.iv_publishmeeting_cover).getVisibility() == View.VISIBLE);
        // PDF
        File pdf = File.createTempFile("doc", ".pdf");
        try (FileOutputStream o = new FileOutputStream(pdf)) {
            o.write("%PDF-1.4 /Type /Page".getBytes());
        }
        p.findViewById(R.id.pdfadd).performClick();
        i = shadowOf(p).getNextStartedActivity();
        // The file URI is returned as the picked document; the label then changes to the
        // upload-success text.
        shadowOf(p).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        waitFor(() -> "PDF上传成功！".equals(text(p, R.id.pdfpath)));
        // time wheels and their check
        TextView time = (TextView) p.findViewById(R.id.tv_publishmeeting_meetingtime);
        time.performClick();
        int h = TimeUtils.CurrentHour;
        // The wheel starts on the current hour h, so moving by 8-h lands on 8. For example, h=14
        // gives -6, which drag turns into 18 steps forward on the 24-entry wheel.
        drag(p.findViewById(R.id.hour_start), 8 - h);
        // The end wheel starts at (h+1) mod 24, so this lands it on 7, before the start, and the
        // check refuses it.
        drag(p.findViewById(R.id.hour_end), 7 - (h + 1) % 24);
        p.findViewById(R.id.bt_publishmeeting_conftime).performClick();
        assertEquals("起始时间需早于结束时间", toast());
        // Two more steps take the end from 7 to 9, and the expected text ends 08:30-09:30.
        drag(p.findViewById(R.id.hour_end), 2);
        p.findViewById(R.id.bt_publishmeeting_conftime).performClick();
        assertTrue(time.getText().toString().endsWith(" 08:30-09:30"));

        p.findViewById(R.id.tv_publishmeeting_pub).performClick();
        Intent d = started(p, MeetingDetailActivity.class.getName());
        MeetingDetail m = (MeetingDetail) d.getSerializableExtra("meeting");
        assertEquals("玉米种植", m.name);
        // The checked live style switch sends ifrtmp 1.
        assertEquals(1, m.ifrtmp);
        assertTrue(m.cover.contains("/files/"));
        assertTrue(m.accessories.get(0).endsWith(".pdf"));
        String raw = http("GET", "meetings/" + m.id, null, token);
        // Category id 4 from the picker reaches the server as category_code "4".
        assertTrue(raw, raw.contains("\"category_code\":\"4\""));
        // The price is polled because it may be saved after the detail page opens.
        waitFor(() -> meeting(m.id, token).price == 12.5f);
    }

    @Test
    public void aStrayPriceCharacterIsRefusedAndAPdfPickedAsContentUploads() throws Exception {
        login("13912000002");
        PublishMeetingActivity p = open(PublishMeetingActivity.class, null);
        ((EditText) p.findViewById(R.id.et_price)).setText("1a5");
        p.findViewById(R.id.tv_publishmeeting_pub).performClick();
        assertEquals("请检查收费金额是否有误", toast());
        // A document-provider URI with no file path; the content resolver returns the PDF bytes
        // registered for it.
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fdoc.pdf");
        shadowOf(p.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("%PDF-1.4 /Type /Page".getBytes()));
        p.findViewById(R.id.pdfadd).performClick();
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(doc));
        waitFor(() -> "PDF上传成功！".equals(text(p, R.id.pdfpath)));
    }

    /** Moves a wheel by n entries (negative: backwards), as a finger drag does. */
    static void drag(View v, int n) {
        // Wraps n into 0..23, so a backward move becomes the matching number of steps forward on a
        // 24-entry wheel; for example, -6 gives 18.
        n = ((n % 24) + 24) % 24;
        // Each entry is 36 scaled pixels tall, and the negative sign makes the drag move upward.
        float step = -((PickerView) v).getResources().getDisplayMetrics().scaledDensity * 36;
        long t = SystemClock.uptimeMillis();
        // Down, move and up at the same point in time form one drag of n entries.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, step * n, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, step * n, 0));
    }
}
