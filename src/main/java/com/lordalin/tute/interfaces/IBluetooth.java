/*
 * Contract for a two-player Bluetooth link. It covers availability and enable checks,
 * paired-device lists, secure and insecure scanning, discoverability, connecting through a clicked
 * device address, and JSON messages sent with sendMessage. Events such as enabling, connecting,
 * incoming messages, found devices and the end of discovery are reported through the registered
 * Callback setters rather than return values.
 */
package com.lordalin.tute.interfaces;

import com.lordalin.tute.model.BluetoothDevice;
import com.lordalin.tute.utils.Callback;

import java.util.ArrayList;

public interface IBluetooth {

    boolean isAvailable();

	boolean isEnabled();
	
	void setCallbackEnabled(Callback<Object> callbackEnabled);

    void setCallbackConnected(Callback<Object> callbackConnected);

	void setCallbackMessage(Callback<Object> callbackMessage);

	void close();
	
	String getAddress();

    String getOpponentAddress();
	
	String getName();
	
	String getOpponentName();
	
	ArrayList<BluetoothDevice> getPairedDevices();
	
	void cancelScanDevices();
	
	void makeDiscoverable();
	
	int getStatus();
	
	boolean isConnected();
	
	void insecureScan();

    void setDeviceFoundCallback(Callback<Object> deviceFoundCallback);

    void setDiscoveryEndedCallback(Callback<Object> discoveryEndedCallback);

    void start();

    void doDeviceClicked(String pAddress);

    boolean alreadyDiscoverable();

    Long sendMessage(String pJson);

    void secureScan();

    void scanDevices();

    /**
     * Connection state codes, numbered from no connection through listening and connecting up to
     * connected.
     */
    int STATE_NONE = 0;
    int STATE_LISTEN = 1;
    int STATE_CONNECTING = 2;
    int STATE_CONNECTED = 3;
}
