/*
 * Lists four power-ups. getRandom picks one of them uniformly, because MathUtils.random includes
 * its upper bound of 3.
 */
package com.lordalin.tute.enums;

import com.badlogic.gdx.math.MathUtils;

public enum PowerUp {

	ESCOBA_DOUBLE_POINTS,
	ESCOBA_SERVED, 
	TAKE_LAST_CARDS, 
	ALWAYS_SEVEN_GOLDS,
	
	;
	
	public static PowerUp getRandom(){
		
		PowerUp powerUp = null;
		
		int random = MathUtils.random(PowerUp.values().length-1);
		powerUp = PowerUp.values()[random];
		
		return powerUp;
	}
}
