package it.custom.printer.api.android.network;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Serial communication with the printer through its device node (for example /dev/ttyS0), set
 * up for raw bytes beforehand.
 */
public class SerialConnection extends StreamConnection
{
	@Override
	public int getConnectionType() {
		return 5;
	}

	@Override
	public int connect(String devPort) throws CustomException {
		try {
			// opened for reading first, so that a missing node fails instead of being created
			FileInputStream in = new FileInputStream(devPort);
			return start(in, new FileOutputStream(devPort), "COM:" + devPort);
		} catch (Exception e) {
			Logger.logError("COMConnect Error " + e.getMessage());
			close();
			throw new CustomException(3L, "Connection Error");
		}
	}
}
