package com.lordalin.tute.utils;

import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.tute.enums.ConnectionMode;
import com.lordalin.tute.model.Content;
import com.lordalin.tute.model.WebData;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

// Process-wide state shared by the game and the Android services
public class LocalCache {

	// Avatar drawables keyed by Facebook id
	public static ObjectMap<String, TextureRegionDrawable> imagesCache = new ObjectMap<String, TextureRegionDrawable>();

	// Filled by the push service, drained on the GL thread
	public static final Queue<Content> NOTIF_QUEUE = new ConcurrentLinkedQueue<Content>();

	// Game messages received in FriendsScreen
	public static final Queue<WebData> cacheQueue = new ConcurrentLinkedQueue<WebData>();

	public static volatile boolean ON_FOREGROUND = false;

	// FCM token waiting to be saved in the profile
	public static volatile String REGISTRATION_ID;

	public static boolean SAVED_GAME = false;

	public static ConnectionMode connectionMode = ConnectionMode.REDIS;
}
