package com.lordalin.tute.bluetooth;

// Stands in for the phone's Bluetooth radio (IBluetooth, built by AndroidLauncher).
// The link is a TCP socket on 127.0.0.1 carrying one line per message (UTF-8): first each side's
// "<address> <name>", then one WebData JSON per line. A visible radio is a file in the registry folder
// (system property tute.bluetooth.dir, else <java.io.tmpdir>/tute-bluetooth), named after its address,
// holding its port and name; a scan lists the files of the other radios. The address comes from
// tute.bluetooth.address (else a random 00:11:22:xx:xx:xx), the name from tute.bluetooth.name.

import com.badlogic.gdx.Gdx;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.interfaces.IBluetooth;
import com.lordalin.tute.model.BluetoothDevice;
import com.lordalin.tute.utils.Cache;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LogUtil;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public class LoopbackBluetooth implements IBluetooth {

	private final String mAddress;
	private final String mName;
	private final File mDir;
	private boolean mEnabled;
	private boolean mDiscoverable;
	private volatile int mState = STATE_NONE;
	private ServerSocket mServer;
	private Socket mSocket;
	private PrintWriter mWriter;
	private String mOpponentAddress;
	private String mOpponentName;
	private final LinkedHashMap<String, BluetoothDevice> mPaired = new LinkedHashMap<String, BluetoothDevice>();

	private Callback<Object> mCallbackEnabled;
	private Callback<Object> mCallbackConnected;
	private Callback<Object> mCallbackMessage;
	private Callback<Object> mDeviceFoundCallback;
	private Callback<Object> mDiscoveryEndedCallback;

	// The launcher's radio: address, name and registry folder from the system properties
	public LoopbackBluetooth() {
		this(System.getProperty("tute.bluetooth.address", randomAddress()), null);
	}

	public LoopbackBluetooth(String pAddress, String pName) {
		mAddress = pAddress;
		mName = pName != null ? pName : System.getProperty("tute.bluetooth.name", "Tute " + pAddress);
		mDir = new File(System.getProperty("tute.bluetooth.dir", new File(System.getProperty("java.io.tmpdir"), "tute-bluetooth").getPath()));
	}

	private static String randomAddress() {
		Random random = new Random();
		return String.format("00:11:22:%02X:%02X:%02X", random.nextInt(256), random.nextInt(256), random.nextInt(256));
	}

	// Callbacks run on the game's render thread, as the screens change their actors in them
	private void fire(final Callback<Object> pCallback, final Object pValue) {
		if (pCallback == null)
			return;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				pCallback.onCallback(pValue);
			}
		});
	}

	private File registryFile(String pAddress) {
		return new File(mDir, pAddress.replace(':', '-'));
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	// Turns the radio on and listens for a link, dropping the previous one
	@Override
	public void start() {
		unlink();
		try {
			if (mServer == null) {
				mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while (true)
								link(mServer.accept());
						} catch (IOException e) {
							LogUtil.e(e);
						}
					}
				}, "bluetooth-accept").start();
			}
			mEnabled = true;
			mState = STATE_LISTEN;
			fire(mCallbackEnabled, Boolean.TRUE);
		} catch (IOException e) {
			LogUtil.e(e);
			fire(mCallbackEnabled, Boolean.FALSE);
		}
	}

	@Override
	public void makeDiscoverable() {
		try {
			mDir.mkdirs();
			File file = registryFile(mAddress);
			Files.write(file.toPath(), (mServer.getLocalPort() + "\n" + mName).getBytes(StandardCharsets.UTF_8));
			file.deleteOnExit();
			mDiscoverable = true;
		} catch (IOException e) {
			LogUtil.e(e);
		}
		// The phone asks the player in a system dialog, which pauses the game and resumes it
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				Gdx.app.getApplicationListener().pause();
				Gdx.app.getApplicationListener().resume();
			}
		});
	}

	@Override
	public boolean alreadyDiscoverable() {
		return mDiscoverable;
	}

	@Override
	public void scanDevices() {
		File[] files = mDir.listFiles();
		if (files != null) {
			for (File file : files) {
				String address = file.getName().replace('-', ':');
				if (!address.equals(mAddress)) {
					try {
						List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
						fire(mDeviceFoundCallback, new BluetoothDevice(lines.get(1), address));
					} catch (IOException e) {
						LogUtil.e(e);
					}
				}
			}
		}
		fire(mDiscoveryEndedCallback, null);
	}

	@Override
	public void secureScan() {
		scanDevices();
	}

	@Override
	public void insecureScan() {
		scanDevices();
	}

	// The scan above ends at once
	@Override
	public void cancelScanDevices() {
	}

	// The radios this one has been linked with
	@Override
	public ArrayList<BluetoothDevice> getPairedDevices() {
		return new ArrayList<BluetoothDevice>(mPaired.values());
	}

	@Override
	public void doDeviceClicked(final String pAddress) {
		mState = STATE_CONNECTING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<String> lines = Files.readAllLines(registryFile(pAddress).toPath(), StandardCharsets.UTF_8);
					link(new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(lines.get(0))));
				} catch (IOException e) {
					LogUtil.e(e);
					mState = STATE_LISTEN;
					fire(mCallbackMessage, "No se pudo conectar");
				}
			}
		}, "bluetooth-connect").start();
	}

	private synchronized void link(final Socket pSocket) throws IOException {
		unlink();
		mSocket = pSocket;
		mWriter = new PrintWriter(new OutputStreamWriter(pSocket.getOutputStream(), StandardCharsets.UTF_8), true);
		mWriter.println(mAddress + " " + mName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				read(pSocket);
			}
		}, "bluetooth-read").start();
	}

	private synchronized void unlink() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}
		mSocket = null;
		mWriter = null;
	}

	// Reads the other side's address and name, then its messages into the screens' queues
	private void read(Socket pSocket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(pSocket.getInputStream(), StandardCharsets.UTF_8));
			String[] hello = reader.readLine().split(" ", 2);
			mOpponentAddress = hello[0];
			mOpponentName = hello[1];
			mPaired.put(mOpponentAddress, new BluetoothDevice(mOpponentName, mOpponentAddress));
			mState = STATE_CONNECTED;
			LogUtil.i("Bluetooth linked with " + mOpponentName + " " + mOpponentAddress);
			fire(mCallbackMessage, "Conectado con " + mOpponentName);
			fire(mCallbackConnected, mOpponentAddress);
			String line;
			while ((line = reader.readLine()) != null) {
				// BluetoothScreen reads the BLUETOOTH messages, GameplayScreen the rest
				if (MessageType.BLUETOOTH.toString().equals(new JSONObject(line).optString("type")))
					Cache.multiplayerBluetoothQueue.add(line);
				else
					Cache.multiplayerGameplayQueue.add(line);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		synchronized (this) {
			if (mSocket == pSocket) {
				unlink();
				mState = STATE_LISTEN;
				fire(mCallbackMessage, "Conexión perdida");
			}
		}
	}

	@Override
	public synchronized Long sendMessage(String pJson) {
		if (mWriter == null)
			return 0L;
		mWriter.println(pJson);
		return Long.valueOf(pJson.length());
	}

	@Override
	public boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	@Override
	public int getStatus() {
		return mState;
	}

	@Override
	public void close() {
		unlink();
		try {
			if (mServer != null)
				mServer.close();
		} catch (IOException e) {
			LogUtil.e(e);
		}
		mServer = null;
		registryFile(mAddress).delete();
		mDiscoverable = false;
		mEnabled = false;
		mState = STATE_NONE;
	}

	@Override
	public String getAddress() {
		return mAddress;
	}

	@Override
	public String getOpponentAddress() {
		return mOpponentAddress;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getOpponentName() {
		return mOpponentName;
	}

	@Override
	public void setCallbackEnabled(Callback<Object> callbackEnabled) {
		mCallbackEnabled = callbackEnabled;
	}

	@Override
	public void setCallbackConnected(Callback<Object> callbackConnected) {
		mCallbackConnected = callbackConnected;
	}

	@Override
	public void setCallbackMessage(Callback<Object> callbackMessage) {
		mCallbackMessage = callbackMessage;
	}

	@Override
	public void setDeviceFoundCallback(Callback<Object> deviceFoundCallback) {
		mDeviceFoundCallback = deviceFoundCallback;
	}

	@Override
	public void setDiscoveryEndedCallback(Callback<Object> discoveryEndedCallback) {
		mDiscoveryEndedCallback = discoveryEndedCallback;
	}
}
