/*
 * Tests the scanner commands of the model whose id is KubeScannerPrinter.modelIds[0].
 * PrinterStandIn options set the scanner status, image, card, barcode, thresholds, features and
 * acknowledgements. The tests check that answers are parsed, that a truncated image answer gives
 * code 4, that only a changed threshold is sent, that programming and verifying follow the
 * acknowledgement, and that a model without a scanner refuses with code 9.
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
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import it.custom.printer.api.android.models.KubeScannerPrinter;
import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterLink.PrinterSocket.class)
public class ScannerTest
{
	/**
	 * The id is passed on the option line as a decimal string.
	 */
	private static final String SCANNER_ID = String.valueOf(KubeScannerPrinter.modelIds[0]);
	/** veriprint (sixth byte, bit 3) and void (seventh byte, bit 3) */
	private static final String FEATURES = "0800000000080800";

	@Test
	public void statusImageCardAndBarcodeComeFromTheScanner() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", SCANNER_ID, "--scanner-status", "00030300", "--image", "12x7",
				"--card", "010300414243", "--barcode", "8012345");
		CustomPrinter printer = link.connect();
		ScannerStatus status = printer.scannerGetFullStatus();
		assertFalse(status.stsSCANNERSEARCHING);
		// The status option sets the card, barcode and gray-image bits and leaves searching clear.
		assertTrue(status.stsSCANNERCARDFOUND && status.stsSCANNERBARCODEFOUND && status.stsSCANNERGRAYCREATED);

		ScannerImage image = printer.scannerGetImage(1, false);
		assertEquals(12, image.getImage().getWidth());
		assertEquals(7, image.getImage().getHeight());
		// Besides the 12 x 7 bitmap, the image answer carries 50 bytes of info, which must begin
		// with 0x89.
		assertEquals(50, image.getImageInfo().length);
		assertEquals((byte) 0x89, image.getImageInfo()[0]);

		ScannerCardData card = printer.scannerGetCardData();
		assertEquals(1, card.getCardType());
		// The card option must come back as card type 1 with three data bytes.
		assertArrayEquals("ABC".getBytes(StandardCharsets.US_ASCII), card.getCardData());
		assertArrayEquals("8012345".getBytes(StandardCharsets.US_ASCII), printer.scannerGetBarcode());

		link.printer.scannerStatus = new byte[]{1, 0, 0, 0};
		// The new status is only expected after the 600 ms pause.
		Thread.sleep(600);
		assertTrue(printer.scannerGetFullStatus().stsSCANNERSEARCHING);
	}

	@Test
	public void imagesThatStopHalfWayAreCode4() throws Exception
	{
		PrinterLink link = new PrinterLink();
		// The socket's printer is replaced after PrinterLink has set its own, while the link's
		// capture file is reused.
		PrinterLink.PrinterSocket.printer = new PrinterStandIn(new String[]{"--id", SCANNER_ID, "--features", FEATURES,
				"--scanner-status", "00030300", "--capture", link.capture.getPath()})
		{
			/** The answers to the image reads (0x04, and 0x14 for veriprint) stop half-way. */
			@Override
			public synchronized byte[] receive(byte[] data) throws IOException
			{
				byte[] answer = super.receive(data);
				// Image reads are recognised by 0xE8 as the second byte and 0x04 or 0x14 as the
				// third, and their answers are cut to half their length.
				boolean imageRead = data.length > 2 && data[1] == (byte) 0xE8 && (data[2] == 0x04 || data[2] == 0x14);
				return imageRead ? Arrays.copyOf(answer, answer.length / 2) : answer;
			}
		};
		CustomPrinter printer = link.connect();
		try
		{
			printer.scannerGetImage(1, false);
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(4, e.GetErrorCode());
		}
		try
		{
			printer.scannerGetImageVeriprint();
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(4, e.GetErrorCode());
		}
	}

	@Test
	public void thresholdsReadBackAndOnlyTheChangedOneIsSet() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", SCANNER_ID, "--thresholds", "100,120");
		CustomPrinter printer = link.connect();
		assertArrayEquals(new int[]{100, 120}, printer.scannerGetThresholds());
		printer.scannerSetThresholds(100, 77);
		// The whole capture must equal this one four-byte command. The threshold read leaves
		// nothing in it, and the unchanged first threshold is not sent.
		assertArrayEquals(new byte[]{0x1D, (byte) 0xE8, 0x08, 77}, link.captured());
		assertArrayEquals(new int[]{100, 77}, printer.scannerGetThresholds());
	}

	@Test
	public void programTicketsAndVerifyFollowTheAnswer() throws Exception
	{
		byte[] tickets = {1, 2, 3, 4, 5};
		CustomPrinter printer = new PrinterLink("--id", SCANNER_ID, "--features", FEATURES).connect();
		// FEATURES turns on veriprint, so isVeriprintAvailable must be true.
		assertTrue(printer.isVeriprintAvailable());
		assertTrue(printer.scannerProgramTickets(tickets, false));
		assertTrue(printer.scannerPrintBarcodeAndVerify("12345", CustomPrinter.BARCODE_TYPE_CODE128, 0, 0, 2, 50));

		printer = new PrinterLink("--id", SCANNER_ID, "--features", FEATURES, "--program-ack", "0x15",
				"--verify-ack", "0x15").connect();
		// With both acknowledgement options set to 0x15, programming and verifying must each
		// report false.
		assertFalse(printer.scannerProgramTickets(tickets, true));
		assertFalse(printer.scannerPrintBarcodeAndVerify("12345", CustomPrinter.BARCODE_TYPE_ITF, 0, 0, 2, 50));
	}

	@Test
	public void scannerMethodsOnAModelWithoutScannerAreCode9() throws Exception
	{
		CustomPrinter printer = new PrinterLink("--id", "0xA7").connect();
		// Model 0xA7 has no scanner: the availability check says so, and scanner calls give code
		// 9.
		assertFalse(printer.isScannerAvailable());
		try
		{
			printer.scannerGetFullStatus();
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(9, e.GetErrorCode());
		}
	}
}
