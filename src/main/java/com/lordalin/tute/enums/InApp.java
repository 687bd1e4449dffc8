/*
 * Lists five in-app purchase outcome constants, with no fields or methods.
 */
package com.lordalin.tute.enums;

public enum InApp {

	RESTORE, PURCHASE, CANCEL, ERROR, ALREADY_PURCHASED;
}
