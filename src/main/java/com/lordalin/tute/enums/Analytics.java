/*
 * Lists twelve plain constants, LOBBY through CARD_SERVICE, with no fields or methods.
 */
package com.lordalin.tute.enums;

public enum Analytics{
	
	LOBBY,
	MARKET,
	GAMEPLAY,
	PROFILE,
	PREFERENCES,
	REDIS,
	INIT_GAME,
	FRIENDS,
	FACTORY,
	LOGIN,
	CREATE_MATCH,
	CARD_SERVICE,
	
	;
}
