package it.custom.printer.api.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import printer.PrinterStandIn;

/**
 * Test helper: a printer stand-in at the far end of a Robolectric Bluetooth socket, reached
 * through CustomAndroidAPI.getPrinterDriverBT. Tests that use it run with PrinterSocket as shadow.
 */
public class PrinterLink
{
	public final PrinterStandIn printer;
	public final File capture;
	public final CustomAndroidAPI api = new CustomAndroidAPI();
	public final BluetoothDevice device;

	public PrinterLink(String... options) throws IOException
	{
		capture = File.createTempFile("capture", ".bin");
		capture.deleteOnExit();
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--capture";
		args[options.length + 1] = capture.getPath();
		printer = new PrinterStandIn(args);
		PrinterSocket.printer = printer;
		PrinterSocket.failure = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
	}

	public CustomPrinter connect() throws CustomException
	{
		return api.getPrinterDriverBT(device);
	}

	/** Everything that the stand-in captured so far. */
	public byte[] captured() throws IOException
	{
		return Files.readAllBytes(capture.toPath());
	}

	/** Where bytes first occur in data, or -1. */
	public static int indexOf(byte[] data, byte[] part, int from)
	{
		outer:
		for (int i = from; i <= data.length - part.length; i++)
		{
			for (int k = 0; k < part.length; k++)
			{
				if (data[i + k] != part[k]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/** The socket's far end: what the library writes goes to the stand-in, its answers come back. */
	@Implements(BluetoothSocket.class)
	public static class PrinterSocket extends ShadowBluetoothSocket
	{
		static PrinterStandIn printer;
		static IOException failure;
		private PipedOutputStream answers;
		private PipedInputStream fromPrinter;

		/** Robolectric hands out one socket for all devices: each connect gets new streams. */
		@Implementation
		protected void connect() throws IOException
		{
			if (failure != null) throw failure;
			answers = new PipedOutputStream();
			fromPrinter = new PipedInputStream(answers, 1 << 16);
		}

		@Implementation
		protected InputStream getInputStream()
		{
			return fromPrinter;
		}

		@Implementation
		protected OutputStream getOutputStream()
		{
			final PrinterStandIn far = printer;
			final PipedOutputStream answers = this.answers;
			return new ByteArrayOutputStream()
			{
				@Override
				public void flush() throws IOException
				{
					byte[] answer = far.receive(toByteArray());
					reset();
					answers.write(answer);
					answers.flush();
				}
			};
		}
	}
}
