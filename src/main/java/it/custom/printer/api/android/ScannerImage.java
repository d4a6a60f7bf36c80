package it.custom.printer.api.android;

import android.graphics.Bitmap;

/**
 * A scanned image and the 50 bytes of information that the scanner sends before it.
 */
public class ScannerImage
{
	private final Bitmap image;
	private final byte[] info;

	public ScannerImage(Bitmap image, byte[] info)
	{
		this.image = image;
		this.info = info.clone();
	}

	public Bitmap getImage() { return image; }

	public byte[] getImageInfo() { return info.clone(); }
}
