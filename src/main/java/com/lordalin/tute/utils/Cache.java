package com.lordalin.tute.utils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Cache {

	// Test mode: hard-coded deal "SUIT_RANK,...", the last one is the trump
	public static String cards;

	// Bluetooth messages (WebData JSON), filled by the Bluetooth link thread
	public static final Queue<String> multiplayerBluetoothQueue = new ConcurrentLinkedQueue<String>();
	public static final Queue<String> multiplayerGameplayQueue = new ConcurrentLinkedQueue<String>();
}
