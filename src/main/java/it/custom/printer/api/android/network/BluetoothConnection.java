/*
 * Opens an RFCOMM socket to the device and hands its two streams to StreamConnection.start, which
 * runs the read thread and asks the printer id. disconnect closes the socket before the shared
 * stream teardown, and connect's failure path reaches it through close.
 */
package it.custom.printer.api.android.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;

import java.util.UUID;

/**
 * Bluetooth communication with the printer over RFCOMM, the serial port profile.
 */
public class BluetoothConnection extends StreamConnection
{
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket socket = null;

	@Override
	public int getConnectionType() {
		return 3;
	}

	/** The default adapter's bonded devices; code 9 without an adapter. */
	public static BluetoothDevice[] listPairedDevices() throws CustomException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) throw new CustomException(9L, "No Bluetooth adapter");
		return adapter.getBondedDevices().toArray(new BluetoothDevice[0]);
	}

	@Override
	public int connect(BluetoothDevice device) throws CustomException {
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until the link is up or throws; the catch below turns any failure into code
			// 3.
			socket.connect();
			return start(socket.getInputStream(), socket.getOutputStream(), "BT:" + device.getAddress());
		} catch (Exception e) {
			Logger.logError("BTConnect Error " + e.getMessage());
			// close ends in this class's disconnect, so a socket opened before the failure is
			// closed as well.
			close();
			throw new CustomException(3L, "Connection Error");
		}
	}

	@Override
	public void disconnect() throws CustomException {
		try {
			// Close errors are ignored, so that super.disconnect always runs.
			if (socket != null) socket.close();
		} catch (Exception e) {}
		socket = null;
		super.disconnect();
	}
}
