/*
 * Lists three plain play-mode constants: MULTIPLAYER, EXHIBITION and REGIONAL.
 */
package com.lordalin.tute.enums;

public enum Mode {
	MULTIPLAYER, EXHIBITION, REGIONAL;
}
