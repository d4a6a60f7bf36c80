package it.custom.printer.api.android.network;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.Config;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection over a pair of streams (Bluetooth RFCOMM, a serial device): a read thread fills
 * the receive buffer until the connection closes.
 */
abstract class StreamConnection extends Connection
{
	protected InputStream input = null;
	protected OutputStream output = null;

	/** Starts reading from the opened streams and asks the printer's id. */
	protected int start(InputStream in, OutputStream out, String info) throws Exception
	{
		input = in;
		output = out;
		deviceInfo = info;
		connected = true;
		state = 1;
		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] readBuffer = new byte[1024];
				while (state != 2) {
					int readBytes;
					try {
						readBytes = input.read(readBuffer);
					} catch (Exception e) {
						break;
					}
					if (readBytes < 0) break;
					synchronized (receiveBuffer) {
						for (int i = 0; i < readBytes; i++) receiveBuffer.add(readBuffer[i]);
					}
				}
			}
		});
		readThread.setDaemon(true);
		readThread.start();
		if (Config.sleepMsAfterOpenPort > 0) Thread.sleep(Config.sleepMsAfterOpenPort);
		return getPrinterId();
	}

	@Override
	public synchronized void write(byte[] data) throws CustomException
	{
		try {
			lastActivityTime = System.currentTimeMillis();
			output.write(data);
			output.flush();
		} catch (Exception e) {
			Logger.logError("Write Error " + e.getMessage());
			throw new CustomException(3L, "Write Error");
		}
	}

	/** Closes the streams; the transport closes its own handle first. */
	@Override
	public void disconnect() throws CustomException
	{
		state = 2;
		connected = false;
		try {
			if (input != null) input.close();
		} catch (Exception e) {}
		try {
			if (output != null) output.close();
		} catch (Exception e) {}
		input = null;
		output = null;
		Logger.info("Connection closed");
	}
}
