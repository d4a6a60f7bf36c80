package it.custom.printer.api.android.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEWriter;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.util.CommandBuilder;

import java.nio.charset.StandardCharsets;

/**
 * Encodes 1D barcodes (with ZXing) into one raster row of bars.
 */
public class BarcodeEncoder
{
	private static final int HRI_TEXT_SIZE = 24;

	/**
	 * One row of bars for data (1 a black dot, each module width dots wide), and its readable text
	 * in hriOut[0]. Data that the type can't encode, or an unknown type, is code 2.
	 */
	public CommandBuilder encode(Connection connection, byte[] data, int size, String[] hriOut, int type, int width)
			throws CustomException
	{
		String text = new String(data, 0, size, StandardCharsets.ISO_8859_1);
		boolean[] modules;
		try
		{
			// UPC-A is EAN-13 with a leading 0
			modules = type == CustomPrinter.BARCODE_TYPE_UPCA ? new EAN13Writer().encode("0" + text)
					: writerFor(type).encode(text);
		}
		catch (IllegalArgumentException e)
		{
			throw new CustomException(2L, "Barcode data not valid: " + e.getMessage());
		}
		int module = Math.max(1, width);
		int dots = modules.length * module;
		byte[] row = new byte[(dots + 7) / 8];
		for (int x = 0; x < dots; x++)
		{
			if (modules[x / module]) row[x >> 3] |= (byte) (0x80 >> (x & 7));
		}
		hriOut[0] = text;
		return new CommandBuilder().add(row);
	}

	private static OneDimensionalCodeWriter writerFor(int type) throws CustomException
	{
		switch (type)
		{
			case CustomPrinter.BARCODE_TYPE_UPCE: return new UPCEWriter();
			case CustomPrinter.BARCODE_TYPE_EAN13: return new EAN13Writer();
			case CustomPrinter.BARCODE_TYPE_EAN8: return new EAN8Writer();
			case CustomPrinter.BARCODE_TYPE_CODE39: return new Code39Writer();
			case CustomPrinter.BARCODE_TYPE_ITF: return new ITFWriter();
			case CustomPrinter.BARCODE_TYPE_CODABAR: return new CodaBarWriter();
			case CustomPrinter.BARCODE_TYPE_CODE93: return new Code93Writer();
			case CustomPrinter.BARCODE_TYPE_CODE128: return new Code128Writer();
			default: throw new CustomException(2L, "Barcode type not supported");
		}
	}

	/** The readable text, centred on a white bitmap widthDots wide and at most height tall. */
	public Bitmap createHriBitmap(String text, int widthDots, int height)
	{
		int size = Math.max(1, Math.min(HRI_TEXT_SIZE, height));
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, widthDots), size + 4, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		new Canvas(bmp).drawText(text, widthDots / 2f, size, paint);
		return bmp;
	}
}
