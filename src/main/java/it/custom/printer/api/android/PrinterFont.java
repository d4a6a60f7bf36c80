package it.custom.printer.api.android;

/**
 * The font of printed text. Char width and height are 0 (normal) to 7 (eight times).
 */
public class PrinterFont
{
	public static final int FONT_SIZE_X1 = 0;
	public static final int FONT_TYPE_A = 0;
	public static final int FONT_TYPE_B = 1;
	public static final int FONT_JUSTIFICATION_LEFT = 0;
	public static final int FONT_JUSTIFICATION_CENTER = 1;
	public static final int FONT_JUSTIFICATION_RIGHT = 2;
	public static final int FONT_CS_DEFAULT = 0;

	private int charWidth = FONT_SIZE_X1;
	private int charHeight = FONT_SIZE_X1;
	private int charFontType = FONT_TYPE_A;
	private boolean emphasized = false;
	private boolean italic = false;
	private boolean underline = false;
	private int justification = FONT_JUSTIFICATION_LEFT;
	private int lineSpacing = 30;
	private int internationalCharSet = FONT_CS_DEFAULT;
	private String internationalCharSetString = null;

	public int getCharWidth() { return charWidth; }

	public void setCharWidth(int value) throws CustomException
	{
		charWidth = checkSize(value);
	}

	public int getCharHeight() { return charHeight; }

	public void setCharHeight(int value) throws CustomException
	{
		charHeight = checkSize(value);
	}

	private static int checkSize(int value) throws CustomException
	{
		if (value < 0 || value > 7) throw new CustomException(2L, "Size must be 0-7");
		return value;
	}

	public int getCharFontType() { return charFontType; }

	public void setCharFontType(int value) { charFontType = value; }

	public boolean getEmphasized() { return emphasized; }

	public void setEmphasized(boolean value) { emphasized = value; }

	public boolean getItalic() { return italic; }

	public void setItalic(boolean value) { italic = value; }

	public boolean getUnderline() { return underline; }

	public void setUnderline(boolean value) { underline = value; }

	public int getJustification() { return justification; }

	public void setJustification(int value) { justification = value; }

	public int getLineSpacing() { return lineSpacing; }

	public void setLineSpacing(int value) { lineSpacing = value; }

	/** The international character set, as ESC R numbers it (0 USA). */
	public int getInternationalCharSet() { return internationalCharSet; }

	public void setInternationalCharSet(int value) { internationalCharSet = value; }

	/** The character set by name ("USA", "FRANCE", ...); when set it wins over the number. */
	public String getInternationalCharSetString() { return internationalCharSetString; }

	public void setInternationalCharSetString(String value) { internationalCharSetString = value; }
}
