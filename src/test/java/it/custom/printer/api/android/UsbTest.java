/*
 * Runs the USB transport on Robolectric shadows. AskingUsbManager refuses openDevice until
 * permission, which it grants 300 ms after a request. PrinterUsbConnection passes bulk OUT data to
 * PrinterStandIn.receive and queues its answers for bulk IN reads; it answers vendor control reads
 * from PrinterStandIn.vendor and counts clear-halt requests. attach builds one printer-class
 * interface with a bulk OUT and a bulk IN endpoint and registers the device with permission. The
 * tests cover listing, model detection with and without the vendor check, waiting for permission,
 * reopening, a failed write and the codes for a wrong or absent device.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;

import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.UsbConnection;
import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTest.PrinterUsbConnection.class, UsbTest.AskingUsbManager.class})
public class UsbTest
{
	/** Opens a device only with the user's permission, which the user gives a moment after the request. */
	@Implements(UsbManager.class)
	public static class AskingUsbManager extends ShadowUsbManager
	{
		/**
		 * Without permission this returns null, so the open must first ask and wait.
		 */
		@Implementation
		protected UsbDeviceConnection openDevice(UsbDevice device)
		{
			return hasPermission(device) ? super.openDevice(device) : null;
		}

		@Implementation
		protected void requestPermission(final UsbDevice device, PendingIntent pi)
		{
			// The PendingIntent is never sent; the grant shows only through hasPermission, 300 ms
			// later on another thread.
			new Thread(() -> {
				try
				{
					Thread.sleep(300);
				}
				catch (InterruptedException e)
				{
				}
				grantPermission(device);
			}).start();
		}
	}

	/** The printer's side of the USB line: bulk data and vendor control reads go to the stand-in. */
	@Implements(UsbDeviceConnection.class)
	public static class PrinterUsbConnection extends ShadowUsbDeviceConnection
	{
		/**
		 * Static, so every shadow connection shares them; attach resets them for each test.
		 */
		static PrinterStandIn printer;
		static int clearHalts;
		static boolean unplugged;
		/**
		 * Answers waiting for the next IN transfers of this connection.
		 */
		private final ArrayDeque<Byte> answers = new ArrayDeque<Byte>();

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
		{
			try
			{
				synchronized (answers)
				{
					// OUT: unplugged makes the transfer fail with -1; otherwise the whole buffer
					// goes to the printer, its answer is queued and the full length is reported as
					// written.
					if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
					{
						if (unplugged) return -1;
						for (byte b : printer.receive(Arrays.copyOf(buffer, length))) answers.add(b);
						return length;
					}
					// IN: hands out up to length queued bytes. With nothing queued it sleeps 10 ms
					// outside the lock and returns 0, so a polling read loop doesn't block the
					// writes that fill the queue.
					int n = 0;
					while (n < length && !answers.isEmpty()) buffer[n++] = answers.poll();
					if (n > 0) return n;
				}
				Thread.sleep(10);
				return 0;
			}
			catch (IOException | InterruptedException e)
			{
				// A failing printer or an interrupt turns into a failed transfer.
				return -1;
			}
		}

		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
				int timeout)
		{
			// Type 2 with request 1 is the standard CLEAR_FEATURE to an endpoint, used to clear a
			// halt.
			if (requestType == 2 && request == 1) clearHalts++;
			// 193 is 0xC1: device-to-host, vendor, interface. Other control transfers succeed with
			// no data.
			if (requestType != 193) return 0;
			byte[] answer = printer.vendor(request);
			// No vendor answer makes the transfer fail with -1.
			if (answer == null) return -1;
			System.arraycopy(answer, 0, buffer, 0, answer.length);
			return answer.length;
		}
	}

	private File capture;
	private final CustomAndroidAPI api = new CustomAndroidAPI();
	private final Context context = RuntimeEnvironment.getApplication();

	// Each call replaces the static printer and capture, so the latest attached device is the one
	// that answers.
	private UsbDevice attach(int vendorId, int interfaceClass, String... options) throws IOException
	{
		capture = File.createTempFile("usb", ".bin");
		capture.deleteOnExit();
		String[] args = Arrays.copyOf(options, options.length + 2);
		args[options.length] = "--capture";
		args[options.length + 1] = capture.getPath();
		PrinterUsbConnection.printer = new PrinterStandIn(args);
		PrinterUsbConnection.clearHalts = 0;
		PrinterUsbConnection.unplugged = false;
		// Interface class as given, subclass 1, protocol 2; class 7 is the USB printer class.
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
		// Bit 7 of the address gives the direction: 0x01 is OUT, 0x81 is IN, both bulk with
		// 64-byte packets.
		printerInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
		configuration.setInterfaces(new UsbInterface[]{printerInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + vendorId % 7, vendorId, 0x015D, 0, 0, 0,
				"maker", "printer", "1.0", new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub()
				{
					@Override
					public String getSerial(String packageName)
					{
						return "SN1";
					}
				});
		// Registers the device and grants permission; the permission test revokes it again.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	// The flag is static, so it is turned back on after every test to keep later ones from
	// inheriting false.
	@After
	public void restore() throws Exception
	{
		CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(true);
	}

	@Test
	public void listsOnlyTheVendorsDevicesOrNull() throws Exception
	{
		// With no matching device the list is null, not empty; vendor 0x1234 is left out.
		assertNull(CustomAndroidAPI.EnumUsbDevices(context));
		attach(0x1234, 7);
		assertNull(CustomAndroidAPI.EnumUsbDevices(context));
		UsbDevice printer = attach(0x0DD4, 7);
		assertArrayEquals(new UsbDevice[]{printer}, CustomAndroidAPI.EnumUsbDevices(context));
	}

	@Test
	public void vendorChecksGiveTheModelThenTextAndStatusTravel() throws Exception
	{
		UsbDevice device = attach(0x0DD4, 7, "--id", "0xA7", "--status", "01000000");
		CustomPrinter printer = api.getPrinterDriverUSB(device, context);
		assertEquals("Custom TG2460H", printer.getPrinterName());
		// The ids print as ByteUtils.toHex does: uppercase with no leading zero, so 0x0DD4 becomes
		// 0xDD4.
		assertTrue(printer.getPrinterInfo().startsWith("VID:0xDD4 PID:0x15D"));
		// The open must send exactly two clear-halt requests.
		assertEquals(2, PrinterUsbConnection.clearHalts);
		printer.printText("over usb");
		assertTrue(new String(Files.readAllBytes(capture.toPath()), StandardCharsets.ISO_8859_1).contains("over usb"));
		assertTrue(printer.getPrinterFullStatus().stsNOPAPER);
		assertEquals("1.00", printer.getFirmwareVersion());
		printer.close();
	}

	@Test
	public void withoutTheVendorCheckTheIdComesByTheBulkQuery() throws Exception
	{
		// With the vendor check off, no vendor reads happen: the id comes from the bulk query and
		// isNewProtocol stays false.
		CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(false);
		UsbDevice device = attach(0x0DD4, 7, "--id", "0x208");
		CustomPrinter printer = api.getPrinterDriverUSB(device, context);
		assertEquals("Custom KPM180H/TK180", printer.getPrinterName());
		Connection connection = org.robolectric.util.ReflectionHelpers.getField(api, "printerConnection");
		assertTrue(!connection.isNewProtocol());
	}

	@Test
	public void theFirstOpenWaitsForTheUsersPermission() throws Exception
	{
		UsbDevice device = attach(0x0DD4, 7, "--id", "0xA7");
		// Takes back the permission that attach gave, so the open must wait about 300 ms for
		// AskingUsbManager to grant it.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).revokePermission(device, context.getPackageName());
		assertEquals("Custom TG2460H", api.getPrinterDriverUSB(device, context).getPrinterName());
	}

	@Test
	public void aConnectionOpensAgainAfterCloseAndAFailedWriteIsCode4() throws Exception
	{
		CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(false);
		UsbDevice device = attach(0x0DD4, 7, "--id", "0xA7");
		UsbConnection connection = new UsbConnection();
		// open returns the printer id, here 0xA7.
		assertEquals(0xA7, connection.open(7, device, context));
		connection.close();
		// Lets the closed connection's threads end before it opens again.
		Thread.sleep(100);
		assertEquals(0xA7, connection.open(7, device, context));
		// From here on OUT transfers return -1, which write must report as code 4.
		PrinterUsbConnection.unplugged = true;
		try
		{
			connection.write(new byte[]{0x0A});
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(4, e.GetErrorCode());
		}
		connection.close();
	}

	@Test
	public void anotherVendorIsCode7AndNoDeviceCode6() throws Exception
	{
		UsbDevice other = attach(0x1234, 7);
		// Both codes are collected so that one assertion compares them.
		long[] codes = new long[2];
		try
		{
			api.getPrinterDriverUSB(other, context);
			fail();
		}
		catch (CustomException e)
		{
			codes[0] = e.GetErrorCode();
		}
		try
		{
			// A null device is code 6; another vendor above is code 7.
			api.getPrinterDriverUSB(null, context);
			fail();
		}
		catch (CustomException e)
		{
			codes[1] = e.GetErrorCode();
		}
		assertArrayEquals(new long[]{7, 6}, codes);
	}
}
