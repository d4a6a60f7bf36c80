/*
 * Prints barcodes through a PrinterLink, rebuilds a picture from the raster rows that the
 * PrinterStandIn captured, and has ZXing read the symbol back. A test passes only when the printed
 * dots really encode the data. Two more cases check that a module width too wide for the page and
 * non-numeric EAN-13 data are both refused with error code 2.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterLink.PrinterSocket.class)
public class BarcodeTest
{
	/** Decodes with ZXing the symbol drawn by the captured raster rows. */
	private static String decode(PrinterLink link, int width) throws Exception
	{
		List<byte[]> rows = Raster.rows(link.captured());
		// Ten white rows above and ten below the symbol give the reader a quiet zone. For example,
		// 40 captured rows make a 60-row picture, with the bars on rows 10 to 49.
		int height = rows.size() + 20;
		int[] pixels = new int[width * height];
		java.util.Arrays.fill(pixels, 0xFFFFFFFF);
		for (int y = 0; y < rows.size(); y++)
		{
			// Columns past the end of a row stay white, because Raster.dot answers false once x /
			// 8 reaches the row length.
			for (int x = 0; x < width; x++)
			{
				if (Raster.dot(rows.get(y), x)) pixels[(y + 10) * width + x] = 0xFF000000;
			}
		}
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		return new MultiFormatReader().decode(bitmap,
				Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
	}

	@Test
	public void ean13AndCode128BarsDecodeBackToTheirData() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		CustomPrinter printer = link.connect();
		printer.printBarcode("5901234123457", CustomPrinter.BARCODE_TYPE_EAN13, CustomPrinter.BARCODE_HRI_NONE,
				CustomPrinter.BARCODE_ALIGN_TO_CENTER, 2, 40);
		assertEquals("5901234123457", decode(link, printer.getPageWidth()));

		link = new PrinterLink("--id", "0xA7");
		printer = link.connect();
		byte[] data = "CUSTOM-128".getBytes();
		printer.printBarcode(data, data.length, CustomPrinter.BARCODE_TYPE_CODE128, CustomPrinter.BARCODE_HRI_NONE,
				CustomPrinter.BARCODE_ALIGN_TO_RIGHT, 2, 40);
		// The symbol is right-aligned, so 20 columns beyond the page width add a white margin on
		// its right for the reader.
		assertEquals("CUSTOM-128", decode(link, printer.getPageWidth() + 20));
	}

	@Test
	public void qrCodeDecodesBackToItsText() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		CustomPrinter printer = link.connect();
		printer.printBarcode2D("https://example.org/ticket/42", CustomPrinter.BARCODE_TYPE_QRCODE,
				CustomPrinter.BARCODE_ALIGN_TO_CENTER, 4);
		assertEquals("https://example.org/ticket/42", decode(link, printer.getPageWidth()));
	}

	@Test
	public void tooWideOrWrongDataIsCode2() throws Exception
	{
		CustomPrinter printer = new PrinterLink("--id", "0xA7").connect();
		// Each case pairs data with a module width: the first is valid data at width 10, which is
		// expected to be too wide, and the second holds letters that EAN-13 cannot encode.
		String[][] cases = {{"5901234123457", "10"}, {"59012341234AB", "2"}};
		for (String[] c : cases)
		{
			try
			{
				printer.printBarcode(c[0], CustomPrinter.BARCODE_TYPE_EAN13, CustomPrinter.BARCODE_HRI_BOTTOM,
						CustomPrinter.BARCODE_ALIGN_TO_LEFT, Integer.parseInt(c[1]), 40);
				fail(c[0]);
			}
			catch (CustomException e)
			{
				assertEquals(2, e.GetErrorCode());
			}
		}
	}
}
