// Stand-in for the bigkoo AlertView button listener.
package com.bigkoo.alertview;

public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
