/*
 * Popup with three side-by-side wheels and a confirm button that reports the three selected
 * indexes, then dismisses. setPicker supplies nested item lists. Wheel two shows mItems2 at wheel
 * one's index, and wheel three shows mItems3 at both indexes. With linkage on, turning wheel one
 * refills wheels two and three, and turning wheel two refills wheel three. With linkage off, the
 * lower wheels show the lists at index 0.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calridex.agrisong.adapter.OnWheelChangedListener;
import com.calridex.agrisong.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class OptionsPopupWindow extends PopupWindow {
    /**
     * Fixed at three wheels; the confirm handler and setLabels read all three.
     */
    private final WheelView[] mWheels = new WheelView[3];
    private ArrayList<String> mItems1;
    private ArrayList<ArrayList<String>> mItems2;
    private ArrayList<ArrayList<ArrayList<String>>> mItems3;
    private boolean mLinkage;
    private OnOptionsSelectListener mListener;

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    public OptionsPopupWindow(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        Button confirm = new Button(context);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current index of each wheel; setPicker must have run first, or the
                // wheels have no items.
                if (mListener != null)
                    mListener.onOptionsSelect(mWheels[0].getCurrentItem(), mWheels[1].getCurrentItem(), mWheels[2].getCurrentItem());
                dismiss();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT;
        root.addView(confirm, lp);
        LinearLayout wheels = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            mWheels[i] = new WheelView(context);
            // Zero width with weight 1 gives each wheel an equal third of the row.
            wheels.addView(mWheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(wheels);
        mWheels[0].addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (mLinkage)
                    refill(true);
            }
        });
        mWheels[1].addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (mLinkage)
                    refill(false);
            }
        });
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets the popup take focus and receive touches outside its bounds.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setPicker(ArrayList<String> options1Items, ArrayList<ArrayList<String>> options2Items,
                          ArrayList<ArrayList<ArrayList<String>>> options3Items, boolean linkage) {
        mItems1 = options1Items;
        mItems2 = options2Items;
        mItems3 = options3Items;
        mLinkage = linkage;
        mWheels[0].setAdapter(new ListWheelAdapter(mItems1));
        // Fills wheels two and three from the new lists. setPicker must run before the popup is
        // used, since refill reads the lists stored here.
        refill(true);
    }

    private void refill(boolean second) {
        // Without linkage, index 0 is used, so mItems2 and mItems3 need an entry at 0. With
        // linkage on, wheel one at 2 and wheel two at 1 show mItems3.get(2).get(1).
        int i1 = mLinkage ? mWheels[0].getCurrentItem() : 0;
        // Wheel two is replaced only when wheel one changed; a wheel-two change keeps its list and
        // refreshes only wheel three.
        if (second)
            mWheels[1].setAdapter(new ListWheelAdapter(mItems2.get(i1)));
        // Read after wheel two's adapter may have been replaced, so wheel three follows wheel
        // two's current state.
        int i2 = mLinkage ? mWheels[1].getCurrentItem() : 0;
        mWheels[2].setAdapter(new ListWheelAdapter(mItems3.get(i1).get(i2)));
    }

    public void setLabels(String label1, String label2, String label3) {
        mWheels[0].setLabel(label1);
        mWheels[1].setLabel(label2);
        mWheels[2].setLabel(label3);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        mWheels[0].setCurrentItem(option1);
        mWheels[1].setCurrentItem(option2);
        mWheels[2].setCurrentItem(option3);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        mListener = listener;
    }

    /**
     * Wheel adapter over a plain string list. getMaximumLength returns the longest item's
     * character count, or 0 for an empty list.
     */
    private static class ListWheelAdapter implements WheelAdapter {
        private final List<String> mItems;

        ListWheelAdapter(List<String> items) {
            mItems = items;
        }

        @Override
        public int getItemsCount() {
            return mItems.size();
        }

        @Override
        public String getItem(int index) {
            return mItems.get(index);
        }

        @Override
        public int getMaximumLength() {
            int max = 0;
            for (String s : mItems)
                max = Math.max(max, s.length());
            return max;
        }
    }
}
