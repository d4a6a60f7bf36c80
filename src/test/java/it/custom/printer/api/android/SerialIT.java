/*
 * Checks the serial transport end to end: socat makes a raw pseudo-terminal, hands its link path
 * to getPrinterDriverCOM as the device node and forwards it to TCP port 9102. The printed text
 * must then show up in the file named by PRINTER_CAPTURE. A missing node must give code 3.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs in the network lab: a pseudo-terminal in raw mode, bridged by socat to the stand-in's TCP
 * port 9102 (--tcp 9102:0xA7), is the serial device.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialIT
{
	@Test
	public void printsThroughThePseudoTerminal() throws Exception
	{
		// A new temporary directory means the link exists only once socat has made it, which the
		// wait below relies on.
		File tty = new File(Files.createTempDirectory("serial").toFile(), "ttyPRN");
		Process bridge = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0",
				"TCP:" + EthernetIT.HOST + ":9102").inheritIO().start();
		try
		{
			// Polls at most 100 times 50 ms, about 5 s.
			for (int i = 0; i < 100 && !tty.exists(); i++) Thread.sleep(50);
			CustomPrinter printer = new CustomAndroidAPI().getPrinterDriverCOM(tty.getPath());
			// The name follows from the id asked at connect, so answers must come back across the
			// bridge.
			assertEquals("Custom TG2460H", printer.getPrinterName());
			printer.printText("over the serial line");
			// Gives the written bytes time to cross the pty, socat and TCP before the capture is
			// read.
			Thread.sleep(200);
			String captured = new String(Files.readAllBytes(Paths.get(System.getenv("PRINTER_CAPTURE"))), StandardCharsets.ISO_8859_1);
			assertTrue(captured.contains("over the serial line"));
			printer.close();
		}
		finally
		{
			// Ends socat even when an assertion fails.
			bridge.destroy();
		}
	}

	@Test
	public void aMissingDeviceIsCode3() throws Exception
	{
		CustomAndroidAPI api = new CustomAndroidAPI();
		try
		{
			// Opening the missing node throws, so connect closes and reports code 3.
			api.getPrinterDriverCOM("/dev/no-such-printer");
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(3, e.GetErrorCode());
		}
		// The connection held may be unset, or one that close marked as not connected.
		it.custom.printer.api.android.network.Connection held = org.robolectric.util.ReflectionHelpers.getField(api, "printerConnection");
		assertTrue(held == null || !held.isConnected());
	}
}
