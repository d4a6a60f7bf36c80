/*
 * Prints small bitmaps through a PrinterLink and reads the dots back with Raster, for the model
 * ids 0xA7 and 0x50. Checks where the image lands for each alignment, white and null images, the
 * threshold mode combined with scaling, cutting and fitting a too-wide image, and the wait added
 * by PRINT_IMAGE_SYNC. restore clears that static setting after each test.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterLink.PrinterSocket.class)
public class ImageTest
{
	private static final int W = 24, H = 5;

	/** A checkerboard of 3-dot squares, with one white row. */
	private static boolean black(int x, int y)
	{
		// Squares three dots wide alternate from row to row. Row 0 is black at x 0 to 2 and white
		// at 3 to 5, row 1 is the reverse, and row 2 is all white.
		return y != 2 && ((x / 3 + y) % 2 == 0);
	}

	private static Bitmap pattern()
	{
		int[] pixels = new int[W * H];
		for (int y = 0; y < H; y++)
		{
			for (int x = 0; x < W; x++) pixels[y * W + x] = black(x, y) ? Color.BLACK : Color.WHITE;
		}
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, W, 0, 0, W, H);
		return bmp;
	}

	@After
	public void restore() throws Exception
	{
		new CustomAndroidAPI().SetVariable("PRINT_IMAGE_SYNC", false);
	}

	private static void assertPlaced(List<byte[]> rows, int offset, int pageWidth)
	{
		// Every dot across the full page width is checked, so a stray dot outside the image also
		// fails.
		assertEquals(H, rows.size());
		for (int y = 0; y < H; y++)
		{
			for (int x = 0; x < pageWidth; x++)
			{
				boolean expected = x >= offset && x < offset + W && black(x - offset, y);
				assertEquals("dot " + x + "," + y, expected, Raster.dot(rows.get(y), x));
			}
		}
	}

	private static void printsPlaced(String id) throws Exception
	{
		int[] aligns = {0, CustomPrinter.IMAGE_ALIGN_TO_CENTER, CustomPrinter.IMAGE_ALIGN_TO_RIGHT};
		for (int align : aligns)
		{
			PrinterLink link = new PrinterLink("--id", id);
			CustomPrinter printer = link.connect();
			int page = printer.getPageWidth();
			assertTrue(printer.printImage(pattern(), align, CustomPrinter.IMAGE_WIDTH_ASIS, 0));
			// This expects IMAGE_ALIGN_TO_CENTER to be -1. On a 576-dot page, for example, a
			// centred image starts at (576 - 24) / 2 = 276 and a right-aligned one at 552.
			int offset = align == 0 ? 0 : align == -1 ? (page - W) / 2 : page - W;
			assertPlaced(Raster.rows(link.captured()), offset, page);
			printer.close();
		}
	}

	@Test
	public void feRleModelPrintsTheSameDotsLeftCentredAndRight() throws Exception
	{
		printsPlaced("0xA7");
	}

	@Test
	public void singleLineModelPrintsTheSameDotsLeftCentredAndRight() throws Exception
	{
		printsPlaced("0x50");
	}

	@Test
	public void whiteImageIsIgnoredAndNullIsCode1() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		CustomPrinter printer = link.connect();
		// With ignoreWhiteImages on, an all-white bitmap is not sent: printImage returns false and
		// the capture holds no raster command.
		printer.ignoreWhiteImages(true);
		Bitmap white = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		assertFalse(printer.printImage(white));
		assertTrue(Raster.rows(link.captured()).isEmpty());
		try
		{
			printer.printImage(null);
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(1, e.GetErrorCode());
		}
	}

	@Test
	public void thresholdModeAndPageWidthScaling() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		CustomPrinter printer = link.connect();
		printer.setGrModeToBlackWhite(-1, new int[]{100});
		Bitmap gray = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
		// With threshold 100 and a target width of 8, each pixel is doubled. Gray 90 is below 100
		// and prints black, 110 prints white, then come black and white. The bits are 11001100,
		// which is 0xCC.
		gray.setPixels(new int[]{Color.rgb(90, 90, 90), Color.rgb(110, 110, 110), Color.BLACK, Color.WHITE}, 0, 4, 0, 0, 4, 1);
		printer.printImage(gray, 0, CustomPrinter.IMAGE_WIDTH_TO_IMGWIDTH, 8);
		byte[] row = Raster.rows(link.captured()).get(0);
		assertEquals((byte) 0xCC, row[0]);
		try
		{
			// A threshold of 256 is outside one colour level's 0 to 255 range and is refused with
			// code 2.
			printer.setGrModeToBlackWhite(-1, new int[]{256});
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(2, e.GetErrorCode());
		}
	}

	@Test
	public void aWideImageIsCutAsItIsAndScaledDownToFit() throws Exception
	{
		Bitmap wide = Bitmap.createBitmap(600, 6, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.BLACK);
		int[] options = {CustomPrinter.IMAGE_WIDTH_ASIS, CustomPrinter.IMAGE_WIDTH_FIT_PAGE};
		// As-is keeps all 6 rows and cuts the image to the page, while fit-page scales the 600
		// dots down to the page width and so shrinks the 6 rows to 4. In both cases each row is
		// page width / 8 bytes.
		int[] heights = {6, 4};
		for (int i = 0; i < 2; i++)
		{
			PrinterLink link = new PrinterLink("--id", "0xA7");
			CustomPrinter printer = link.connect();
			printer.printImage(wide, 0, options[i], 0);
			List<byte[]> rows = Raster.rows(link.captured());
			assertEquals(heights[i], rows.size());
			assertEquals(printer.getPageWidth() / 8, rows.get(0).length);
		}
	}

	@Test
	public void imageSyncWaitsWhileThePrinterIsSpooling() throws Exception
	{
		// The status option starts with a bit set that keeps the sync wait reading; the thread
		// below clears the whole status after 800 ms.
		final PrinterLink link = new PrinterLink("--id", "0xA7", "--status", "00100000");
		CustomPrinter printer = link.connect();
		new CustomAndroidAPI().SetVariable("PRINT_IMAGE_SYNC", true);
		// A 400-row image, tall enough for the sync wait to apply.
		Bitmap tall = Bitmap.createBitmap(8, 400, Bitmap.Config.ARGB_8888);
		tall.eraseColor(Color.BLACK);
		new Thread(() -> {
			try
			{
				Thread.sleep(800);
			}
			catch (InterruptedException e)
			{
			}
			link.printer.status = new byte[4];
		}).start();
		long start = System.currentTimeMillis();
		assertTrue(printer.printImage(tall, 0, CustomPrinter.IMAGE_WIDTH_ASIS, 0));
		long took = System.currentTimeMillis() - start;
		// The print must wait for the status to clear, at least 800 ms, but finish well before 5
		// seconds.
		assertTrue("took " + took, took >= 800 && took < 5000);
	}
}
