/*
 * Value holder pairing a from and a to animation name with a mix duration.
 */
package com.lordalin.tute.model;

public class AnimationMix {

	public String from;
	public String to;
	public float duration;

    public AnimationMix(String pFrom, String pTo, float pDuration) {
        from = pFrom;
        to = pTo;
        duration = pDuration;
    }
}
