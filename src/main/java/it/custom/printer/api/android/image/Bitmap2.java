package it.custom.printer.api.android.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;

/**
 * Turns bitmaps and barcode rows into the printer's raster commands.
 */
public class Bitmap2
{
	/**
	 * How raster data goes to the printer. FE_RLE: one command for the whole image,
	 * GS v R m xL xH yL yH, each row run-length compressed (a control byte c below 0x80 is
	 * followed by c + 1 plain bytes, one from 0x80 by one byte repeated c - 0x7F times).
	 * SINGLE_LINE: one raster line a command, GS v 0 m xL xH 1 0 and the row's bytes.
	 */
	public enum BitmapCompression
	{
		FE_RLE,
		SINGLE_LINE
	}

	private static final int[] RLE_RASTER = {0x1D, 0x76, 0x52, 0x00};
	private static final int[] LINE_RASTER = {0x1D, 0x76, 0x30, 0x00};
	/** ESC J n: feed n dots. */
	private static final int[] FEED_DOTS = {0x1B, 0x4A};

	/**
	 * Prints a bitmap.
	 *
	 * @param leftAlign   dot offset from 0 up, -1 centre, -2 right
	 * @param widthOption 0 the bitmap's own width, cut at the page width; 1 its own width, scaled
	 *                    down to fit the page; 2 imgWidth dots, scaled down to fit the page
	 * @param pageWidth   the page width in dots (0: no limit)
	 * @param invert      swaps black and white
	 * @param feedAfter   dots fed after the image (none when not above 0)
	 * @param ignoreWhite white rows are not sent; in roll mode they are fed instead
	 * @param grMode      0 dithers (when dithering is on, else threshold 128), -1 uses grArgs[0]
	 * @return the height printed in dots, 0 when the image was wholly white and nothing was sent
	 */
	public static int printBitmapData(Connection connection, BitmapCompression mode, Bitmap bmp, int resolution,
			int leftAlign, int widthOption, int imgWidth, int pageWidth, boolean invert, int feedAfter,
			boolean ignoreWhite, int grMode, int[] grArgs, boolean rollMode, boolean dithering) throws CustomException
	{
		if (bmp == null) throw new CustomException(1L);
		int width = bmp.getWidth();
		if (widthOption == 2 && imgWidth > 0) width = imgWidth;
		if (widthOption != 0 && pageWidth > 0 && width > pageWidth) width = pageWidth;
		int height = (int) ((long) bmp.getHeight() * width / bmp.getWidth());
		if (width < 1 || height < 1) throw new CustomException(2L);

		int[] gray = luminance(bmp, width, height);
		int threshold = (grMode == -1 && grArgs != null) ? grArgs[0] : 128;
		boolean[][] black = (grMode == 0 && dithering) ? dither(gray, width, height) : threshold(gray, width, height, threshold);
		// at its own width, what passes the page is cut off
		if (pageWidth > 0 && width > pageWidth) width = pageWidth;
		return sendRows(connection, mode, black, width, leftAlign, pageWidth, invert, feedAfter, ignoreWhite, rollMode);
	}

	/**
	 * Prints a 1D barcode: its one row of bars (row's bytes, 1 a black dot) height times.
	 *
	 * @return the height printed in dots
	 */
	public static int printBarcodeData(Connection connection, BitmapCompression mode, CommandBuilder row, int resolution,
			int height, int leftAlign, int pageWidth, boolean invert, int feedAfter, boolean rollMode,
			boolean dithering) throws CustomException
	{
		byte[] bars = row.toBytes();
		int width = bars.length * 8;
		if (width == 0 || height < 1) throw new CustomException(2L);
		boolean[] line = new boolean[width];
		for (int x = 0; x < width; x++) line[x] = (bars[x >> 3] & (0x80 >> (x & 7))) != 0;
		boolean[][] black = new boolean[height][];
		for (int y = 0; y < height; y++) black[y] = line;
		return sendRows(connection, mode, black, width, leftAlign, pageWidth, invert, feedAfter, false, rollMode);
	}

	/** Luminance 0-255 of each pixel, scaled to width x height (nearest pixel); transparent is white. */
	private static int[] luminance(Bitmap bmp, int width, int height)
	{
		int sw = bmp.getWidth(), sh = bmp.getHeight();
		int[] src = new int[sw * sh];
		bmp.getPixels(src, 0, sw, 0, 0, sw, sh);
		int[] gray = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			int sy = (int) ((long) y * sh / height);
			for (int x = 0; x < width; x++)
			{
				int p = src[sy * sw + (int) ((long) x * sw / width)];
				gray[y * width + x] = Color.alpha(p) < 128 ? 255
						: (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
			}
		}
		return gray;
	}

	private static boolean[][] threshold(int[] gray, int width, int height, int threshold)
	{
		boolean[][] black = new boolean[height][width];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++) black[y][x] = gray[y * width + x] < threshold;
		}
		return black;
	}

	/** Floyd-Steinberg error diffusion. */
	private static boolean[][] dither(int[] gray, int width, int height)
	{
		boolean[][] black = new boolean[height][width];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int old = gray[y * width + x];
				black[y][x] = old < 128;
				int err = old - (black[y][x] ? 0 : 255);
				if (x + 1 < width) gray[y * width + x + 1] += err * 7 / 16;
				if (y + 1 < height)
				{
					if (x > 0) gray[(y + 1) * width + x - 1] += err * 3 / 16;
					gray[(y + 1) * width + x] += err * 5 / 16;
					if (x + 1 < width) gray[(y + 1) * width + x + 1] += err / 16;
				}
			}
		}
		return black;
	}

	private static int sendRows(Connection connection, BitmapCompression mode, boolean[][] black, int width,
			int leftAlign, int pageWidth, boolean invert, int feedAfter, boolean ignoreWhite, boolean rollMode)
			throws CustomException
	{
		int offset = leftAlign;
		if (leftAlign == -1) offset = pageWidth > width ? (pageWidth - width) / 2 : 0;
		else if (leftAlign == -2) offset = pageWidth > width ? pageWidth - width : 0;
		else if (leftAlign < 0) throw new CustomException(2L);
		if (pageWidth > 0 && offset + width > pageWidth) offset = Math.max(0, pageWidth - width);
		int widthBytes = (offset + width + 7) / 8;

		CommandBuilder rows = new CommandBuilder();
		int pending = 0, whiteRows = 0;
		boolean sent = false;
		for (boolean[] line : black)
		{
			byte[] row = new byte[widthBytes];
			boolean white = true;
			for (int x = 0; x < width; x++)
			{
				if (line[x] != invert)
				{
					row[(offset + x) >> 3] |= (byte) (0x80 >> ((offset + x) & 7));
					white = false;
				}
			}
			if (white && ignoreWhite)
			{
				whiteRows++;
				continue;
			}
			if (rollMode && whiteRows > 0)
			{
				flushRle(connection, rows, widthBytes, pending);
				rows = new CommandBuilder();
				pending = 0;
				feed(connection, whiteRows);
			}
			whiteRows = 0;
			if (mode == BitmapCompression.SINGLE_LINE)
			{
				connection.write(ByteUtils.multiIntToByteArray(LINE_RASTER, widthBytes & 0xFF, widthBytes >> 8, 1, 0));
				connection.write(row);
			}
			else
			{
				compressRow(rows, row);
				pending++;
			}
			sent = true;
		}
		if (!sent) return 0;
		flushRle(connection, rows, widthBytes, pending);
		feed(connection, feedAfter);
		return black.length;
	}

	/** Sends lines gathered rows as one FE_RLE command. */
	private static void flushRle(Connection connection, CommandBuilder rows, int widthBytes, int lines)
			throws CustomException
	{
		if (lines == 0) return;
		connection.write(ByteUtils.multiIntToByteArray(RLE_RASTER, widthBytes & 0xFF, widthBytes >> 8, lines & 0xFF, lines >> 8));
		connection.write(rows.toBytes());
	}

	private static void feed(Connection connection, int dots) throws CustomException
	{
		for (int left = dots; left > 0; left -= 255)
		{
			connection.write(ByteUtils.multiIntToByteArray(FEED_DOTS, Math.min(left, 255)));
		}
	}

	/** Run-length codes one row into out. */
	private static void compressRow(CommandBuilder out, byte[] row)
	{
		int i = 0;
		while (i < row.length)
		{
			int run = 1;
			while (i + run < row.length && run < 128 && row[i + run] == row[i]) run++;
			if (run >= 2)
			{
				out.appendByte(0x7F + run).appendByte(row[i]);
				i += run;
				continue;
			}
			int start = i++;
			while (i < row.length && i - start < 128 && !(i + 1 < row.length && row[i] == row[i + 1])) i++;
			out.appendByte(i - start - 1);
			for (int k = start; k < i; k++) out.appendByte(row[k]);
		}
	}
}
