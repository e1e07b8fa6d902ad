/*
 * Radio group that finds RadioButtons at any depth inside nested layouts and keeps at most one
 * checked. After inflation, walk attaches a shared listener to each button. Checking a button
 * calls check, which walks again to set only the matching id and then notifies the group listener.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class NestRadioGroup extends LinearLayout {
    private int mCheckedId = View.NO_ID;
    /**
     * Set while walk changes buttons, so the checked callbacks this causes do not re-enter check.
     */
    private boolean mProtect;
    private OnCheckedChangeListener mListener;
    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!mProtect && isChecked)
                check(buttonView.getId());
        }
    };

    public interface OnCheckedChangeListener {
        void onCheckedChanged(NestRadioGroup group, int checkedId);
    }

    public NestRadioGroup(Context context) {
        super(context);
    }

    public NestRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // NO_ID only attaches listeners and leaves checked states alone. Buttons added later get
        // the listener on the next check.
        walk(this, View.NO_ID);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public void check(int id) {
        // Checking the id that is already checked does nothing and sends no notification.
        if (id == mCheckedId)
            return;
        mProtect = true;
        walk(this, id);
        mProtect = false;
        mCheckedId = id;
        if (mListener != null)
            mListener.onCheckedChanged(this, id);
    }

    private void walk(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                button.setOnCheckedChangeListener(mChildListener);
                if (id != View.NO_ID)
                    button.setChecked(button.getId() == id);
            } else if (child instanceof ViewGroup) {
                walk((ViewGroup) child, id);
            }
        }
    }
}
