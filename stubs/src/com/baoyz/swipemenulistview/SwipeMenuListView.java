// Replacement for the baoyz SwipeMenuListView: a long press on a row opens its menu at the row's right end.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows the creator's items as a popup row of buttons over the row's right end, opened by a long
 * press instead of the baoyz library's swipe.
 */
public class SwipeMenuListView extends ListView {
    private SwipeMenuCreator creator;
    private OnMenuItemClickListener menuListener;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                if (creator == null) {
                    return false;
                }
                showMenu(row, position);
                return true;
            }
        });
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuListener = listener;
    }

    private void showMenu(View row, final int position) {
        final SwipeMenu menu = new SwipeMenu();
        creator.create(menu);
        LinearLayout bar = new LinearLayout(getContext());
        final PopupWindow popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, row.getHeight(), true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        int total = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            final int index = i;
            TextView button = new TextView(getContext());
            button.setText(item.title);
            button.setTextSize(item.titleSize);
            button.setTextColor(item.titleColor);
            button.setBackground(item.background);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuListener == null || !menuListener.onMenuItemClick(position, menu, index)) {
                        popup.dismiss();
                    }
                }
            });
            bar.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            total += item.width;
        }
        // Offsets the popup left by the buttons' summed widths and up by the row height, so it
        // covers the row's right end.
        popup.showAsDropDown(row, row.getWidth() - total, -row.getHeight());
    }
}
