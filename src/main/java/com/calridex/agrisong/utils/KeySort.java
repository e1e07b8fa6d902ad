/*
 * Maps a value of type V to a key of type K; each implementer decides which key a value yields.
 */
package com.calridex.agrisong.utils;

public interface KeySort<K, V> {
    K getKey(V obj);
}
