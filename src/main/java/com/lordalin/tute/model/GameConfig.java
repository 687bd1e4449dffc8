/*
 * Plain mutable settings holder with two boolean rule flags and a round count.
 */
package com.lordalin.tute.model;

public class GameConfig {

	public boolean tute;
	public boolean cabrero;
	public int rounds;
}
