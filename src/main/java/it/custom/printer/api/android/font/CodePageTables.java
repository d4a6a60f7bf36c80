package it.custom.printer.api.android.font;

import java.nio.charset.Charset;

/**
 * Translation tables from text to the printer's code page: each row is {char, byte}.
 */
public class CodePageTables
{
	/** The printer's default code page, PC858 (PC850 with the euro sign at 0xD5). */
	public static int[][] getDefault()
	{
		return fromCharset(Charset.forName("IBM00858"));
	}

	/** One row for each upper byte of the single-byte charset. */
	private static int[][] fromCharset(Charset charset)
	{
		int[][] table = new int[128][];
		for (int b = 0x80; b <= 0xFF; b++)
		{
			char c = new String(new byte[]{(byte) b}, charset).charAt(0);
			table[b - 0x80] = new int[]{c, b};
		}
		return table;
	}
}
