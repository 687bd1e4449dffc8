/*
 * Plain holder of a Bluetooth device's name and address.
 */
package com.lordalin.tute.model;

public class BluetoothDevice {

	public String name;

	public String address;

	public BluetoothDevice(String pName, String pAddress) {
		name = pName;
		address = pAddress;
	}
}
