/*
 * Lists four plain difficulty constants, VERY_EASY to HARD, with ordinals 0 to 3.
 */
package com.lordalin.tute.enums;

public enum Difficulty {
	VERY_EASY, EASY, MEDIUM, HARD;
}
