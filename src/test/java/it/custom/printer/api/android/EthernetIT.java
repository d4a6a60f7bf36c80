/*
 * Integration tests against a PrinterStandIn running in the network lab at PRINTER_HOST. Two TCP
 * ports answer with different ids, and the status has the paper-end flag set. The tests cover
 * discovery, reading the id over UDP and over TCP, connecting and disconnecting an
 * EthernetConnection, and a port with no listener. ForceCheck2ndInterfaceAvailable is global, so
 * restore turns it back on after each test.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import it.custom.printer.api.android.network.EthernetConnection;

/**
 * Runs in the network lab (stubs/printer/lab), against a stand-in started with
 * --tcp 9100:0x208 --tcp 9101:0x50 --status 01000000; PRINTER_HOST is its address.
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetIT
{
	/**
	 * Read from the environment, so it is null when the tests run outside the lab.
	 */
	static final String HOST = System.getenv("PRINTER_HOST");
	private final CustomAndroidAPI api = new CustomAndroidAPI();

	@After
	public void restore()
	{
		CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(true);
	}

	@Test
	public void discoveryFindsTheStandInOnce() throws Exception
	{
		// Searches for 1500, the argument, and must list the host exactly once.
		String[] found = CustomAndroidAPI.EnumEthernetDevices(1500, RuntimeEnvironment.getApplication());
		assertArrayEquals(new String[]{HOST}, found);
	}

	@Test
	public void wideIdOverUdpThenInfoFirmwareAndStatus() throws Exception
	{
		CustomPrinter printer = api.getPrinterDriverETH(HOST);
		assertEquals("Custom KPM180H/TK180", printer.getPrinterName());
		// udpSupported is private, and it is true here because the id was read with UDP available.
		assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(api, "printerConnection"), "udpSupported"));
		// With no port argument the connection uses port 9100.
		assertEquals("IP:" + HOST + " PORT:9100", printer.getPrinterInfo());
		assertEquals("1.00", printer.getFirmwareVersion());
		assertTrue(printer.getPrinterFullStatus().stsNOPAPER);
		printer.close();
	}

	@Test
	public void oneByteIdOverUdpAndOverTcpWhenUdpIsNotChecked() throws Exception
	{
		assertEquals("Custom S'Print", api.getPrinterDriverETH(HOST, 9101).getPrinterName());
		CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(false);
		// With the check off the same name still comes back, and udpSupported is now false.
		assertEquals("Custom S'Print", api.getPrinterDriverETH(HOST, 9101).getPrinterName());
		assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(api, "printerConnection"), "udpSupported"));
	}

	@Test
	public void aConnectionRefusesWritesOnceDisconnectedAndConnectsAgain() throws Exception
	{
		CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(false);
		EthernetConnection connection = new EthernetConnection();
		// connect returns the printer id, here the one-byte 0x50 configured for port 9101.
		assertEquals(0x50, connection.connect(HOST, 9101));
		connection.disconnect();
		try
		{
			connection.write(new byte[]{0x0A});
			fail();
		}
		catch (CustomException e)
		{
			// Writing after disconnect gives code 3, and the same object can then connect again.
			assertEquals(3, e.GetErrorCode());
		}
		assertEquals(0x50, connection.connect(HOST, 9101));
		connection.disconnect();
	}

	@Test
	public void aPortWithNobodyIsCode3() throws Exception
	{
		try
		{
			// Nothing listens on port 9109, so opening it gives code 3.
			api.getPrinterDriverETH(HOST, 9109);
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(3, e.GetErrorCode());
		}
	}
}
