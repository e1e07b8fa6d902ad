// Stand-in for the baoyz SwipeMenuListView menu creator.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
