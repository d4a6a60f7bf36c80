package it.custom.printer.api.android.network;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * Serial communication with the printer through its device node (for example /dev/ttyS0), set
 * up for raw bytes beforehand.
 */
public class SerialConnection extends StreamConnection
{
	private RandomAccessFile port = null;

	@Override
	public int getConnectionType() {
		return 5;
	}

	@Override
	public int connect(String devPort) throws CustomException {
		try {
			port = new RandomAccessFile(devPort, "rw");
			return start(new FileInputStream(port.getFD()), new FileOutputStream(port.getFD()), "COM:" + devPort);
		} catch (Exception e) {
			Logger.error("COMConnect Error " + e.getMessage());
			close();
			throw new CustomException(3L, "Connection Error");
		}
	}

	@Override
	public void disconnect() throws CustomException {
		super.disconnect();
		try {
			if (port != null) port.close();
		} catch (Exception e) {}
		port = null;
	}
}
