package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.widget.RadioGroup;

import com.calridex.agrisong.fragment.MineFragment;
import com.calridex.agrisong.fragment.NativeFragment;

import org.junit.Test;

public class HomeTabsTest extends AppTestBase {
    @Test
    public void launcherShowsHomeAndBottomTabsSwitchFragments() throws Exception {
        HomeActivity home = startHome();
        assertEquals(NativeFragment.class, shown(home).getClass());
        ((RadioGroup) home.findViewById(R.id.rg_homeindex)).check(R.id.rb_mine);
        waitFor(() -> shown(home) instanceof MineFragment);
    }

    private static Fragment shown(HomeActivity home) {
        return home.getFragmentManager().findFragmentById(R.id.fl_fraglayout);
    }
}
