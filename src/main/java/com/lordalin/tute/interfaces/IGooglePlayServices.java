/*
 * Contract for Google Play services: an availability check and a start call.
 */
package com.lordalin.tute.interfaces;

public interface IGooglePlayServices {

    boolean isAvailable();

	void start();
}
