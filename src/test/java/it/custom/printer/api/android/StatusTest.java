/*
 * Drives CustomPrinter through PrinterLink's Bluetooth socket against a PrinterStandIn set up by
 * options such as --id, --status, --features and --firmware. Each test checks either the bytes
 * captured or the values the library decodes from the answers. The id picks the model class, so
 * ids are chosen to reach a given model's commands. Each PrinterLink gets its own capture file.
 * The expected captures hold only the bytes of the calls made after connect.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import it.custom.printer.api.android.models.Kpm216hPrinter;
import it.custom.printer.api.android.models.CustomTG2460H;
import it.custom.printer.api.android.models.K3Model;
import it.custom.printer.api.android.models.Modus3xPrinter;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.util.CommandBuilder;
import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterLink.PrinterSocket.class)
public class StatusTest
{
	/**
	 * Lets lambdas and method references that throw checked exceptions be passed to assertCode.
	 */
	private interface Call
	{
		void run() throws Exception;
	}

	/**
	 * Fails when the call returns normally or raises another code; exceptions other than
	 * CustomException propagate.
	 */
	private static void assertCode(long code, Call call) throws Exception
	{
		try
		{
			call.run();
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(code, e.GetErrorCode());
		}
	}

	/**
	 * Joins int commands into bytes the same way the library does, each int cut to one byte.
	 */
	private static byte[] concat(int[]... parts)
	{
		CommandBuilder out = new CommandBuilder();
		for (int[] p : parts) out.append(p);
		return out.toBytes();
	}

	@Test
	public void paperEndIsReportedAndTheBufferIsKeptForHalfASecond() throws Exception
	{
		// The four status bytes are 01 00 00 00, which the library reports as paper end.
		PrinterLink link = new PrinterLink("--id", "0xA7", "--status", "01000000");
		CustomPrinter printer = link.connect();
		PrinterStatus status = printer.getPrinterFullStatus();
		assertTrue(status.stsNOPAPER);
		assertFalse(status.stsCOVEROPEN);
		assertTrue(printer.isPrinterOnline());
		// The changed reply is not seen yet: within half a second the earlier buffer {1,0,0,0} is
		// returned.
		link.printer.status = new byte[]{0, 0, 0, 1};
		assertArrayEquals(new byte[]{1, 0, 0, 0}, printer.getPrinterFullStatusBuffer());
		// After 600 ms the status is asked again, and the last byte set now reads as stsCUTERROR.
		Thread.sleep(600);
		assertTrue(printer.getPrinterFullStatus().stsCUTERROR);
		assertEquals("1.00", printer.getFirmwareVersion());
		assertEquals(0xA7, printer.getPrinterId());
	}

	@Test
	public void cutsOfTwoFamiliesSendThePreCutCommandsThenTheirCut() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		// cut first sends init, set mode and cancel, then the full cut of the 0xA7 model.
		link.connect().cut(0);
		assertArrayEquals(concat(CommandCodes.initPrinterCommand, CommandCodes.setModeCommand, CommandCodes.cancelCommand,
				CustomTG2460H.cutCommand), link.captured());

		// 522 is decimal; this model's cut(1) ends with its partial cut.
		link = new PrinterLink("--id", "522");
		link.connect().cut(1);
		assertArrayEquals(concat(CommandCodes.initPrinterCommand, CommandCodes.setModeCommand,
				CommandCodes.cancelCommand, K3Model.partialCutCommand), link.captured());
	}

	@Test
	public void ejectTimeoutGoesInSecondsAndPresentInEightMillimetreSteps() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "646", "--head-width", "832");
		CustomPrinter modus3x = link.connect();
		assertEquals(832, modus3x.getPageWidth());
		// 2500 ms becomes 2 seconds: the division drops the remainder.
		modus3x.ejectWithTimeout(0, 2500);
		assertArrayEquals(concat(CommandCodes.initPrinterCommand, CommandCodes.setModeCommand, CommandCodes.cancelCommand,
				Modus3xPrinter.ejectTimedCommand, new int[]{2}), link.captured());

		link = new PrinterLink("--id", "89");
		// 20 mm in 8 mm steps is 2.5, sent as 3, so the count rounds up.
		link.connect().present(20);
		assertArrayEquals(concat(CommandCodes.initPrinterCommand, CommandCodes.setModeCommand, CommandCodes.cancelCommand,
				Kpm216hPrinter.presentCommandPrefix, new int[]{3}), link.captured());
	}

	@Test
	public void alignZeroAndOneSendLeftAndRightOnEachModelThatOverridesThem() throws Exception
	{
		// Ids in decimal and hex; a new link for each keeps every capture to just the two align
		// commands.
		for (String id : new String[]{"583", "599", "572", "600", "0x8E", "0x9F", "0x20C"})
		{
			PrinterLink link = new PrinterLink("--id", id);
			CustomPrinter printer = link.connect();
			printer.align(0);
			printer.align(1);
			assertArrayEquals(id, new byte[]{0x1D, (byte) 0xF6, 0x1D, (byte) 0xF8}, link.captured());
		}
	}

	@Test
	public void highResolutionBitGivesA300DpiKpm180h() throws Exception
	{
		// A bit in the feature bytes selects 300 dpi; with no features the resolution is 204.
		assertEquals(300, new PrinterLink("--id", "0x208", "--features", "0800400000000000").connect().getResolution());
		assertEquals(204, new PrinterLink("--id", "0x208").connect().getResolution());
	}

	@Test
	public void readDataGivesTheAnswerToAQueryWrittenRaw() throws Exception
	{
		CustomPrinter printer = new PrinterLink("--id", "0xA7", "--firmware", "7.42").connect();
		// Drops buffered bytes so readData returns only this answer.
		printer.clearReadBuffer();
		// Offset 1 and length 3 send 1D 49 03 and leave out both zeros; the answer comes back one
		// int per character.
		printer.writeData(new int[]{0, 0x1D, 0x49, 0x03, 0}, 1, 3);
		int[] answer = printer.readData();
		assertArrayEquals(new int[]{'7', '.', '4', '2'}, answer);
	}

	@Test
	public void wrongValuesAreCode2AndAWrongStatusReplyCode4() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "522");
		final CustomPrinter k3 = link.connect();
		// A time of 511 is rejected; in the accepted call 100 and 200 go out halved as 50 and 100.
		assertCode(2, () -> k3.openCashDrawer(0, 511, 100));
		assertCode(2, () -> k3.setReadTimeout(10));
		k3.openCashDrawer(1, 100, 200);
		assertArrayEquals(new byte[]{27, 112, 1, 50, 100}, link.captured());

		link = new PrinterLink("--id", "0xA7");
		// Replaces the printer that PrinterLink set but keeps its capture file; each six-byte
		// answer gets a wrong first byte.
		PrinterLink.PrinterSocket.printer = new PrinterStandIn(new String[]{"--id", "0xA7", "--capture", link.capture.getPath()})
		{
			@Override
			public synchronized byte[] receive(byte[] data) throws IOException
			{
				byte[] answer = super.receive(data);
				if (answer.length == 6) answer[0] = 0x11;
				return answer;
			}
		};
		// Connect still works since the id answers are not six bytes long; the status read then
		// fails with code 4.
		final CustomPrinter printer = link.connect();
		assertCode(4, printer::getPrinterFullStatus);
	}
}
