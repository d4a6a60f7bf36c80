/*
 * Opens a GATT link, picks a service that has both a writable and a notifying characteristic, and
 * exchanges bytes through them. connect waits on gattLock until the callback reports service
 * discovery. write sends data in pieces and waits on the same lock for each write callback.
 * Notifications append to the inherited receiveBuffer, which the base class read methods drain.
 * Once connected, the printer id is asked through the base getPrinterId, which goes through this
 * class's write. scanDevices is static and stands apart, collecting advertisers by address.
 */
package it.custom.printer.api.android.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.Config;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bluetooth Low Energy communication with the printer: one characteristic to write, one that
 * notifies the printer's answers.
 */
public class BleConnection extends Connection
{
	/**
	 * The descriptor that connect writes ENABLE_NOTIFICATION_VALUE to, so that the printer's
	 * notifications reach onCharacteristicChanged.
	 */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Milliseconds connect waits for service discovery before it fails with code 3.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	/** Bytes a write: the default ATT MTU (23) less its 3-byte header. */
	private static final int CHUNK_SIZE = 20;

	/**
	 * Monitor shared by the GATT callbacks and by the waiting connect and write calls.
	 * servicesDiscovered and writeDone are set and notified under it.
	 */
	private final Object gattLock = new Object();
	private BluetoothGatt gatt = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private volatile boolean servicesDiscovered = false;
	/**
	 * Cleared before each piece and set by onCharacteristicWrite whatever its status, so a failed
	 * write still releases the waiting writer.
	 */
	private volatile boolean writeDone = false;

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Discovery starts only once the link is up. Its result arrives in
			// onServicesDiscovered, which wakes connect.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else {
				// Any other state, a drop included, only clears connected for isConnected. state
				// and gatt stay as they are until disconnect.
				connected = false;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			synchronized (gattLock) {
				// A failed discovery leaves the flag false, so connect keeps waiting until
				// CONNECT_TIMEOUT runs out.
				servicesDiscovered = status == BluetoothGatt.GATT_SUCCESS;
				gattLock.notifyAll();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			synchronized (gattLock) {
				writeDone = true;
				gattLock.notifyAll();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			// Takes the same monitor as the base class's take and clearInput, so a reader never
			// sees half of a notification.
			synchronized (receiveBuffer) {
				for (byte b : value) receiveBuffer.add(b);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			// The two-argument form reads the value from the characteristic and forwards it, so
			// both callback forms fill the buffer alike.
			onCharacteristicChanged(g, c, c.getValue());
		}
	};

	@Override
	public int getConnectionType() {
		return 4;
	}

	/** Scans for scanTime ms with the default adapter; each device found is listed once. */
	public static BluetoothDevice[] scanDevices(int scanTime) throws CustomException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || adapter.getBluetoothLeScanner() == null) throw new CustomException(9L, "No Bluetooth LE scanner");
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// Keyed by address, so a repeated advertisement replaces its entry; the linked map keeps
		// first-seen order.
		final Map<String, BluetoothDevice> found = new LinkedHashMap<String, BluetoothDevice>();
		ScanCallback scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				// Results arrive on another thread while this one sleeps, hence the lock here and
				// around the final copy.
				synchronized (found) {
					found.put(result.getDevice().getAddress(), result.getDevice());
				}
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				for (ScanResult result : results) onScanResult(0, result);
			}
		};
		scanner.startScan(scanCallback);
		try {
			// An interrupt ends the wait early; the scan is still stopped and what was found so
			// far is returned.
			Thread.sleep(scanTime);
		} catch (InterruptedException e) {}
		scanner.stopScan(scanCallback);
		synchronized (found) {
			return found.values().toArray(new BluetoothDevice[0]);
		}
	}

	@Override
	public int connect(BluetoothDevice device, Context context) throws CustomException {
		try {
			// With autoConnect false a direct connection is attempted now; from here the callback
			// drives discovery.
			gatt = device.connectGatt(context, false, callback);
			synchronized (gattLock) {
				long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
				// The timed waits let the deadline be rechecked. The flag is tested under the
				// lock, so a discovery that already finished ends the loop at once.
				while (!servicesDiscovered && System.currentTimeMillis() < end) {
					gattLock.wait(50);
				}
			}
			if (!servicesDiscovered) throw new CustomException(3L, "No GATT services");
			BluetoothGattCharacteristic notify = null;
			// Takes the first service holding both a write (with or without response) and a notify
			// characteristic, and the first of each kind within it. A service with only one of the
			// two is skipped.
			for (BluetoothGattService service : gatt.getServices()) {
				BluetoothGattCharacteristic w = null, n = null;
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					int p = c.getProperties();
					if (w == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) w = c;
					if (n == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) n = c;
				}
				if (w != null && n != null) {
					writeCharacteristic = w;
					notify = n;
					break;
				}
			}
			// writeCharacteristic is set only together with notify, so notify is non-null past
			// this check.
			if (writeCharacteristic == null) throw new CustomException(3L, "No printer service");
			gatt.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
			// Without the descriptor, only local notification is switched on.
			if (config != null) {
				gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			deviceInfo = "BLE:" + device.getAddress();
			connected = true;
			// State 1 makes isBusy false. getPrinterId below reads through waitFor, which would
			// give up at once on state 2.
			state = 1;
			if (Config.sleepMsAfterOpenPort > 0) Thread.sleep(Config.sleepMsAfterOpenPort);
			// Returns the id, or -1 when the printer gives no answer of the expected length.
			return getPrinterId();
		} catch (Exception e) {
			Logger.logError("BLEConnect Error " + e.getMessage());
			// Every failure, the timeout and service checks above included, becomes the same code
			// 3 after close releases the GATT handle. The detail goes only to the log.
			close();
			throw new CustomException(3L, "Connection Error");
		}
	}

	/** Writes data in chunks, each after the write callback of the one before. */
	@Override
	public synchronized void write(byte[] data) throws CustomException {
		// Code 3 before a successful connect or after disconnect.
		if (gatt == null || writeCharacteristic == null) throw new CustomException(3L);
		lastActivityTime = System.currentTimeMillis();
		// The method lock keeps two callers' pieces from interleaving. Example: 45 bytes go as
		// pieces starting at 0, 20 and 40, of 20, 20 and 5 bytes.
		for (int pos = 0; pos < data.length; pos += CHUNK_SIZE) {
			byte[] chunk = Arrays.copyOfRange(data, pos, Math.min(data.length, pos + CHUNK_SIZE));
			synchronized (gattLock) {
				writeDone = false;
				// The next piece goes only after onCharacteristicWrite, since a GATT client runs
				// one operation at a time.
				gatt.writeCharacteristic(writeCharacteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				// The writeTimeout budget applies to each piece, so a long buffer may take several
				// times writeTimeout in all.
				long end = System.currentTimeMillis() + writeTimeout;
				while (!writeDone) {
					if (System.currentTimeMillis() > end) throw new CustomException(4L, "Write timeout");
					try {
						gattLock.wait(20);
					} catch (InterruptedException e) {
						// An interrupt aborts the remaining pieces with code 4; pieces already
						// sent stay sent.
						throw new CustomException(4L);
					}
				}
			}
		}
	}

	@Override
	public void disconnect() throws CustomException {
		// State 2 first, so a base class waitFor stops at once instead of running out readTimeout.
		state = 2;
		connected = false;
		if (gatt != null) {
			gatt.close();
			// Later writes then fail with code 3 until connect runs again.
			gatt = null;
		}
		Logger.info("Connection closed");
	}
}
