package it.custom.printer.api.android.font;

import it.custom.printer.api.android.util.CommandBuilder;

/**
 * Turns text into the printer's code-page bytes.
 */
public class TextEncoder
{
	/** ESC R n names, in the order of n. */
	private static final String[] CHAR_SETS = {"USA", "FRANCE", "GERMANY", "UK", "DENMARK1", "SWEDEN",
			"ITALY", "SPAIN", "JAPAN", "NORWAY", "DENMARK2"};
	private static final int[] SELECT_CHAR_SET = {0x1B, 0x52};

	/**
	 * The text's bytes through table ({char, byte} rows); ASCII goes as it is and a char that the
	 * table lacks as '?'. A character set other than USA (0), by name or else by number, is
	 * selected first with ESC R n.
	 */
	public static byte[] encode(String text, int[][] table, int charSet, String charSetString)
	{
		CommandBuilder out = new CommandBuilder();
		if (charSetString != null)
		{
			for (int i = 0; i < CHAR_SETS.length; i++)
			{
				if (CHAR_SETS[i].equalsIgnoreCase(charSetString)) charSet = i;
			}
		}
		if (charSet != 0)
		{
			out.append(SELECT_CHAR_SET).appendByte(charSet);
		}
		for (int i = 0; i < text.length(); i++)
		{
			out.appendByte(translate(text.charAt(i), table));
		}
		return out.toBytes();
	}

	private static int translate(char c, int[][] table)
	{
		if (c < 0x80) return c;
		for (int[] row : table)
		{
			if (row[0] == c) return row[1];
		}
		return '?';
	}
}
