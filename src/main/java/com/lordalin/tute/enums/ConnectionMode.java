/*
 * Lists two plain connection-mode constants, REDIS and BLUETOOTH, with no data.
 */
package com.lordalin.tute.enums;

public enum ConnectionMode {
	REDIS, BLUETOOTH;	
}
