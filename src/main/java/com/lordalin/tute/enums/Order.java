/*
 * Lists the card sort orders and steps through them in declaration order.
 */
package com.lordalin.tute.enums;

public enum Order {

	RANKSUIT, SUIT, RANK, ALPHA,;
	
	/**
	 * ALPHA wraps around to RANKSUIT. A null argument matches nothing, so it also gives RANKSUIT.
	 */
	public static Order getNextOrder(Order pOrder){
		
		int pos = 0;
		
		for (int i=0;i<values().length; i++){
			Order order = values()[i];
			if (order.equals(pOrder)){
				pos = i;
				pos++;
				
				if (pos == values().length) pos = 0;
				break;
			}
		}
		
		return values()[pos];
	}
}
