package it.custom.printer.api.android;

import java.util.Arrays;

/**
 * Card data read by the scanner: a type byte, the length (two bytes, little-endian), the data.
 */
public class ScannerCardData
{
	private final byte[] raw;

	public ScannerCardData(byte[] raw)
	{
		this.raw = raw.clone();
	}

	public int getCardType() { return raw[0] & 0xFF; }

	public byte[] getCardData() { return Arrays.copyOfRange(raw, 3, raw.length); }
}
