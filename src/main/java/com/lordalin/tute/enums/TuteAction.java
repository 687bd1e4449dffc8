/*
 * Lists eight plain game-action constants, from THROW_CARD to END_OF_MATCH, with no data.
 */
package com.lordalin.tute.enums;

public enum TuteAction{
	
	THROW_CARD,
	PICK_CARD,
	FORTIES,
	TWENTIES,
	TUTE,
	SWAP_TRIUMPH,
	END_OF_ROUND,
	END_OF_MATCH;
}
