package it.custom.printer.api.android.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import it.custom.printer.api.android.CustomPrinter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws 2D barcodes (with ZXing) as bitmaps.
 */
public class Barcode2DRenderer
{
	/**
	 * The symbol of text as a black and white bitmap, each module width dots wide; null for an
	 * unknown type or text that the type can't encode.
	 */
	public Bitmap render(String text, int type, int width)
	{
		BarcodeFormat format;
		switch (type)
		{
			case CustomPrinter.BARCODE_TYPE_QRCODE: format = BarcodeFormat.QR_CODE; break;
			case CustomPrinter.BARCODE_TYPE_PDF417: format = BarcodeFormat.PDF_417; break;
			case CustomPrinter.BARCODE_TYPE_DATAMATRIX: format = BarcodeFormat.DATA_MATRIX; break;
			case CustomPrinter.BARCODE_TYPE_AZTEC: format = BarcodeFormat.AZTEC; break;
			default: return null;
		}
		BitMatrix matrix;
		try
		{
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.MARGIN, 0);
			matrix = new MultiFormatWriter().encode(text, format, 0, 0, hints);
		}
		catch (WriterException | IllegalArgumentException e)
		{
			return null;
		}
		int module = Math.max(1, width);
		int w = matrix.getWidth() * module, h = matrix.getHeight() * module;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				pixels[y * w + x] = matrix.get(x / module, y / module) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		return bmp;
	}
}
