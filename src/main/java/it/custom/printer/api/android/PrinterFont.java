package it.custom.printer.api.android;

/**
 * The font of printed text. Char width and height are 0 (normal) to 7 (eight times); font type
 * 0 is A and 1 is B; justification 0 left, 1 centre, 2 right.
 */
public class PrinterFont
{
	private int charWidth = 0;
	private int charHeight = 0;
	private int charFontType = 0;
	private boolean emphasized = false;
	private boolean italic = false;
	private boolean underline = false;
	private int justification = 0;
	private int lineSpacing = 30;
	private int internationalCharSet = 0;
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
