package com.calridex.agrisong;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class ShopTestBase extends AppTestBase {
    /** The last started activity of the given class, or null; the record of started activities is app-wide. */
    static Intent lastStarted(Activity from, String cls) {
        Intent last = null;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            last = i.getComponent() != null && i.getComponent().getClassName().equals(cls) ? i : last;
        }
        return last;
    }

    /** The last started activity of this class, which must be there. Unlike assertOpened it need not be the next
     *  start, unlike MeetingTestBase.started it does not wait, and it empties the record of started activities. */
    static Intent started(Activity from, Class<?> cls) {
        Intent i = lastStarted(from, cls.getName());
        assertNotNull(cls.getName(), i);
        return i;
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) {
        return open(cls, started(from, cls));
    }

    ActivityController<ProductActivity> product(int id) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("id", id);
        ActivityController<ProductActivity> c = Robolectric.buildActivity(ProductActivity.class, i).setup();
        View v = c.get().getWindow().getDecorView();
        waitFor(() -> text(v, R.id.tv_product_name).length() > 0);
        return c;
    }

    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    HomeActivity market() throws Exception {
        HomeActivity home = startHome();
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_market1);
        waitFor(() -> home.findViewById(R.id.gv_products) != null
                && ((AdapterView<?>) home.findViewById(R.id.gv_products)).getAdapter() != null);
        return home;
    }

    /** The text of one view id in every row of the list: the laid-out row where shown, else a row its adapter makes. */
    static List<String> texts(AdapterView<?> list, int id) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        List<String> l = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            l.add(text(row(list, i), id));
        }
        return l;
    }

    void waitTexts(AdapterView<?> list, int id, String... want) throws Exception {
        try {
            waitFor(() -> texts(list, id).equals(Arrays.asList(want)));
        } finally {
            assertEquals(Arrays.asList(want), texts(list, id));
        }
    }

    static View row(AdapterView<?> list, int i) {
        int shown = i - list.getFirstVisiblePosition();
        return shown >= 0 && shown < list.getChildCount() ? list.getChildAt(shown) : list.getAdapter().getView(i, null, list);
    }
}
