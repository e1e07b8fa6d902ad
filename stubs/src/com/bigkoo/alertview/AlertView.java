// Replacement for the bigkoo AlertView library: a dialog (Alert) or bottom action sheet (ActionSheet) built in code.
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a plain Dialog in code with every button in one vertical column, unlike the bigkoo
 * library's inflated, animated views; ActionSheet only pins a full-width window to the bottom.
 */
public class AlertView {
    public enum Style {
        ActionSheet, Alert
    }

    private final Dialog dialog;
    private final OnItemClickListener listener;

    public static class Builder {
        private Context context;
        private Style style = Style.Alert;
        private String title;
        private String message;
        private String cancel;
        private String[] destructive;
        private String[] others;
        private OnItemClickListener listener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelText(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder setDestructive(String... destructive) {
            this.destructive = destructive;
            return this;
        }

        public Builder setOthers(String[] others) {
            this.others = others;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }

    private AlertView(Builder b) {
        listener = b.listener;
        dialog = new Dialog(b.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (12 * b.context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(b.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        if (b.title != null) {
            TextView title = addText(root, b.title, pad);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(18);
        }
        if (b.message != null) {
            addText(root, b.message, pad);
        }
        int position = 0;
        if (b.destructive != null) {
            for (String text : b.destructive) {
                addButton(root, text, position++).setTextColor(Color.RED);
            }
        }
        if (b.others != null) {
            for (String text : b.others) {
                addButton(root, text, position++);
            }
        }
        if (b.cancel != null) {
            addButton(root, b.cancel, -1);
        }
        dialog.setContentView(root);
        if (b.style == Style.ActionSheet) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private TextView addText(LinearLayout root, String text, int pad) {
        TextView view = new TextView(root.getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 0, 0, pad);
        root.addView(view);
        return view;
    }

    private Button addButton(LinearLayout root, String text, final int position) {
        Button button = new Button(root.getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(AlertView.this, position);
                }
            }
        });
        root.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    public AlertView setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismissImmediately() {
        dialog.dismiss();
    }
}
