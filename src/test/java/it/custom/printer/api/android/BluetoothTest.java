/*
 * Covers the classic Bluetooth path. The only bonded device is the PrinterLink's, and connecting
 * to it names the model of id 0xA7 and reports port type 3. Printed text must reach the capture. A
 * null device gives code 2 and a refused socket gives code 8.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterLink.PrinterSocket.class)
public class BluetoothTest
{
	@Test
	public void listsBondedDevicesAndPrintsToTheModelOfTheId() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		BluetoothDevice[] devices = CustomAndroidAPI.EnumBluetoothDevices();
		assertArrayEquals(new BluetoothDevice[]{link.device}, devices);

		CustomPrinter printer = link.connect();
		assertEquals("Custom TG2460H", printer.getPrinterName());
		assertEquals(3, printer.getCommPortType());
		printer.printText("over bluetooth");
		assertTrue(PrinterLink.indexOf(link.captured(), "over bluetooth".getBytes(StandardCharsets.US_ASCII), 0) >= 0);
		printer.close();
	}

	@Test
	public void nullDeviceIsCode2AndFailedSocketCode8WithNoConnectionHeld() throws Exception
	{
		PrinterLink link = new PrinterLink();
		try
		{
			link.api.getPrinterDriverBT(null);
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(2, e.GetErrorCode());
		}
		// failure is static on the shadow, and each new PrinterLink clears it again, so it does
		// not carry over into later tests.
		PrinterLink.PrinterSocket.failure = new IOException("refused");
		try
		{
			link.connect();
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(8, e.GetErrorCode());
		}
		// After the failed connect the API must hold no connection, so its private
		// printerConnection stays null.
		assertNull(ReflectionHelpers.getField(link.api, "printerConnection"));
	}
}
