package it.custom.printer.api.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: reads the raster rows back out of captured print data, from the FE_RLE command
 * (GS v R 0 xL xH yL yH, run-length coded rows) and the SINGLE_LINE one (GS v 0 0 xL xH 1 0).
 */
public class Raster
{
	public static List<byte[]> rows(byte[] data)
	{
		List<byte[]> rows = new ArrayList<byte[]>();
		for (int i = 0; i + 8 <= data.length; i++)
		{
			if (data[i] != 0x1D || data[i + 1] != 0x76 || data[i + 3] != 0) continue;
			int widthBytes = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
			int lines = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
			int pos = i + 8;
			for (int y = 0; y < lines; y++)
			{
				byte[] row = new byte[widthBytes];
				if (data[i + 2] == 0x30)
				{
					System.arraycopy(data, pos, row, 0, widthBytes);
					pos += widthBytes;
				}
				else
				{
					for (int x = 0; x < widthBytes; )
					{
						int c = data[pos++] & 0xFF;
						if (c >= 0x80)
						{
							for (int k = 0; k < c - 0x7F; k++) row[x++] = data[pos];
							pos++;
						}
						else
						{
							for (int k = 0; k <= c; k++) row[x++] = data[pos++];
						}
					}
				}
				rows.add(row);
			}
			i = pos - 1;
		}
		return rows;
	}

	public static boolean dot(byte[] row, int x)
	{
		return x / 8 < row.length && (row[x / 8] & (0x80 >> (x % 8))) != 0;
	}
}
