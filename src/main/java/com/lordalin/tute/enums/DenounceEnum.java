/*
 * Lists four plain constants naming denounce reasons: language, avatar, name and cheat.
 */
package com.lordalin.tute.enums;

public enum DenounceEnum {
	
	LANGUAGE, AVATAR, NAME, CHEAT;
	
}
