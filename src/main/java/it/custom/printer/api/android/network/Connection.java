package it.custom.printer.api.android.network;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.util.ByteUtils;

import java.util.ArrayDeque;

/**
 * The part that every transport shares: the receive buffer that its read thread fills, the read
 * calls and timeouts, the state, and the connect and open forms that each transport overrides.
 * State 0 is idle, 1 open, 2 closed (the worker threads end).
 */
public abstract class Connection
{
	/** When false, new connections skip the check of the vendor USB interface and of UDP. */
	public static volatile boolean secondInterfaceAvailable = true;

	protected final ArrayDeque<Byte> receiveBuffer = new ArrayDeque<Byte>();
	protected volatile int state = 0;
	protected volatile boolean connected = false;
	protected volatile boolean supported = false;
	protected volatile boolean udpSupported = false;
	protected volatile long lastActivityTime = 0;
	protected volatile Thread readThread = null;
	protected volatile Thread keepAliveThread = null;
	/** What the transport's worker threads run: each open starts them anew, a close ends them. */
	protected Runnable readLoop = null;
	protected Runnable keepAliveLoop = null;
	protected String deviceInfo = "";

	public volatile int readTimeout = 1000;
	public volatile int writeTimeout = 1000;

	public abstract int getConnectionType();

	public abstract void write(byte[] data) throws CustomException;

	public int connect(String host, int port) throws CustomException
	{
		throw new CustomException(9L);
	}

	public int connect(String devPort) throws CustomException
	{
		throw new CustomException(9L);
	}

	public int connect(BluetoothDevice device) throws CustomException
	{
		throw new CustomException(9L);
	}

	public int connect(BluetoothDevice device, Context context) throws CustomException
	{
		throw new CustomException(9L);
	}

	public int open(int iface, UsbDevice device, Context context) throws CustomException
	{
		throw new CustomException(9L);
	}

	/** Starts the worker threads unless they run already; call it once state is 1. */
	protected void startThreads()
	{
		if (readThread != null) return;
		readThread = new Thread(readLoop);
		readThread.start();
		keepAliveThread = new Thread(keepAliveLoop);
		keepAliveThread.start();
	}

	public void disconnect() throws CustomException
	{
		state = 2;
		connected = false;
	}

	public void close() throws CustomException
	{
		disconnect();
	}

	public boolean isConnected()
	{
		return connected;
	}

	/** True while the connection can't take a job: not open yet, or closed. */
	public boolean isBusy()
	{
		return state != 1;
	}

	public String getInfo()
	{
		return deviceInfo;
	}

	public boolean isNewProtocol()
	{
		return supported;
	}

	protected boolean useUdp()
	{
		return udpSupported;
	}

	/** USB host mode, which the library needs, came with Android 3.1 (API 12). */
	public void checkAndroidVersion() throws CustomException
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) throw new CustomException(9L, "Android version not supported");
	}

	public void clearInput() throws CustomException
	{
		synchronized (receiveBuffer)
		{
			receiveBuffer.clear();
		}
	}

	/** Copies up to max bytes out of the receive buffer. */
	private byte[] take(int max)
	{
		synchronized (receiveBuffer)
		{
			byte[] out = new byte[Math.min(max, receiveBuffer.size())];
			for (int i = 0; i < out.length; i++) out[i] = receiveBuffer.poll();
			return out;
		}
	}

	private int available()
	{
		synchronized (receiveBuffer)
		{
			return receiveBuffer.size();
		}
	}

	/** Waits up to readTimeout for at least count bytes; false on timeout. */
	private boolean waitFor(int count)
	{
		long end = System.currentTimeMillis() + readTimeout;
		while (available() < count)
		{
			if (System.currentTimeMillis() > end || state == 2) return false;
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return true;
	}

	/** What has arrived, waiting up to readTimeout for the first byte; empty when nothing came. */
	public byte[] read() throws CustomException
	{
		waitFor(1);
		return take(Integer.MAX_VALUE);
	}

	/** Up to len bytes, waiting up to readTimeout for all of them; null when nothing came. */
	public byte[] read(int len) throws CustomException
	{
		waitFor(len);
		byte[] out = take(len);
		return out.length == 0 ? null : out;
	}

	/**
	 * One answer of unknown length into buffer: waits up to readTimeout for its first byte, then
	 * takes bytes until 50 ms pass without more. Returns the count.
	 */
	public int read(byte[] buffer) throws CustomException
	{
		int count = 0;
		if (!waitFor(1)) return 0;
		long quiet = System.currentTimeMillis();
		while (count < buffer.length && System.currentTimeMillis() - quiet < 50)
		{
			byte[] part = take(buffer.length - count);
			if (part.length > 0)
			{
				System.arraycopy(part, 0, buffer, count, part.length);
				count += part.length;
				quiet = System.currentTimeMillis();
			}
			else
			{
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		return count;
	}

	/** Exactly count bytes, or code 4 when they don't arrive within readTimeout. */
	public byte[] readBytes(int count) throws CustomException
	{
		if (!waitFor(count)) throw new CustomException(4L);
		return take(count);
	}

	public byte[] writeAndRead(byte[] data, int len) throws CustomException
	{
		if (len < 1 || len > 1024) throw new CustomException(2L, "Invalid readSize. It must be between 1-1024");
		clearInput();
		write(data);
		return read(len);
	}

	/** The printer's id over the data stream: one byte, or 255 and then two bytes big-endian. */
	public int getPrinterId() throws CustomException
	{
		byte[] answer = new byte[1024];
		clearInput();
		write(ByteUtils.toBytes(CommandCodes.GET_ID_FIRST));
		write(ByteUtils.toBytes(CommandCodes.GET_ID_SECOND));
		if (read(answer) != 1) return -1;
		int id = ByteUtils.toUnsigned(answer[0]);
		if (id != 255) return id;
		clearInput();
		write(ByteUtils.toBytes(CommandCodes.GET_ID_FF));
		if (read(answer) != 2) return -1;
		return ByteUtils.toUnsigned(answer[0]) << 8 | ByteUtils.toUnsigned(answer[1]);
	}

	/** The id by the alternate query: one byte from older printers, two big-endian from newer. */
	public int getPrinterIdAlt() throws CustomException
	{
		byte[] answer = new byte[1024];
		clearInput();
		write(ByteUtils.toBytes(CommandCodes.GET_ID_FIRST));
		write(ByteUtils.toBytes(CommandCodes.GET_ID_ALT_SECOND));
		int count = read(answer);
		if (count == 1) return ByteUtils.toUnsigned(answer[0]);
		if (count == 2) return ByteUtils.toUnsigned(answer[0]) << 8 | ByteUtils.toUnsigned(answer[1]);
		return -1;
	}

	public int getPrinterStatus() throws CustomException
	{
		throw new CustomException(9L);
	}
}
