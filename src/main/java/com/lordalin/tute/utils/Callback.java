/*
 * Single-method interface through which code hands one value of type T to a listener.
 */
package com.lordalin.tute.utils;

public interface Callback<T> {
	void onCallback(T pCallbackValue);
}
