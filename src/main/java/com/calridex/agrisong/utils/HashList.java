/*
 * Groups values into lists under a key that the KeySort computes from each value. Keys are kept in
 * first-seen order, so both groups and keys can be reached by index. mKeys and mMap hold the same
 * key set, and add is the only method that grows either.
 */
package com.calridex.agrisong.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class HashList<K, V> {
    private final KeySort<K, V> mKeySort;
    private final List<K> mKeys = new ArrayList<K>();
    private final HashMap<K, List<V>> mMap = new HashMap<K, List<V>>();

    public HashList(KeySort<K, V> keySort) {
        mKeySort = keySort;
    }

    public void add(V value) {
        K key = mKeySort.getKey(value);
        List<V> list = mMap.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            mMap.put(key, list);
            mKeys.add(key);
        }
        list.add(value);
    }

    public void sort(Comparator<K> keyComparator, Comparator<V> valueComparator) {
        Collections.sort(mKeys, keyComparator);
        // Value order within each group is sorted separately from key order. After a sort, an
        // earlier index may point to a different key.
        for (List<V> list : mMap.values())
            Collections.sort(list, valueComparator);
    }

    public int size() {
        return mKeys.size();
    }

    public K getKey(int index) {
        return mKeys.get(index);
    }

    public List<V> getValueList(int index) {
        return mMap.get(mKeys.get(index));
    }

    public int indexOfKey(K key) {
        return mKeys.indexOf(key);
    }
}
