/*
 * Checks the bytes sent for text: a styled line sits between its font command and the default one,
 * characters go out in the printer's code page, an international set is selected before the text,
 * and a model answering id 0x50 sends only a style command. Wrong arguments give codes 5 and 2.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import it.custom.printer.api.android.font.FontCommands;
import it.custom.printer.api.android.util.CommandBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterLink.PrinterSocket.class)
public class TextTest
{
	@Test
	public void styledTextGoesBetweenItsFontAndTheDefaultFont() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		CustomPrinter printer = link.connect();
		PrinterFont font = new PrinterFont();
		font.setEmphasized(true);
		font.setUnderline(true);
		// Expected order is font command, text, default font command, then line feed 0x0A.
		printer.printTextLF("Hello", font);

		byte[] styled = FontCommands.buildFontCommand(font, 0, -1);
		// ESC ! 136 sets the print mode: 136 is 128 for underline plus 8 for emphasized.
		assertArrayEquals(new byte[]{0x1B, 0x21, (byte) 136}, java.util.Arrays.copyOf(styled, 3));
		// The restore is the font command of a default PrinterFont.
		byte[] restore = FontCommands.buildFontCommand(new PrinterFont(), 0, -1);
		assertArrayEquals(new CommandBuilder().add(styled).add("Hello".getBytes(StandardCharsets.US_ASCII)).add(restore).appendByte(0x0A).toBytes(),
				link.captured());
	}

	@Test
	public void accentedLettersAndEuroArriveInTheCodePage() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		link.connect().printText("àèé €");
		byte[] captured = link.captured();
		// Expected code-page bytes, with the space left as is; they start right after the default
		// font command, so their index equals its length.
		byte[] expected = {(byte) 0x85, (byte) 0x8A, (byte) 0x82, ' ', (byte) 0xD5};
		assertEquals(FontCommands.buildFontCommand(new PrinterFont(), 0, -1).length,
				PrinterLink.indexOf(captured, expected, 0));
	}

	@Test
	public void internationalCharSetIsSelectedBeforeTheText() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		PrinterFont font = new PrinterFont();
		// Italy goes out as ESC R 6, found directly after the font command and just before the
		// text.
		font.setInternationalCharSetString("Italy");
		link.connect().printText("x", font);
		byte[] prefix = FontCommands.buildFontCommand(font, 0, -1);
		assertEquals(prefix.length, PrinterLink.indexOf(link.captured(), new byte[]{0x1B, 0x52, 6, 'x'}, 0));
	}

	@Test
	public void sPrintSendsTheStyleCommandAndNoRestore() throws Exception
	{
		// This id selects a model whose printText sends buildFontStyleCommand and no restore after
		// the text.
		PrinterLink link = new PrinterLink("--id", "0x50");
		CustomPrinter printer = link.connect();
		PrinterFont font = new PrinterFont();
		font.setEmphasized(true);
		printer.printText("Hi", font);
		assertArrayEquals(new CommandBuilder().add(FontCommands.buildFontStyleCommand(font, 0, -1)).add("Hi".getBytes(StandardCharsets.US_ASCII)).toBytes(),
				link.captured());
	}

	@Test
	public void nullFontIsCode5AndWidthPastThePageCode2() throws Exception
	{
		CustomPrinter printer = new PrinterLink("--id", "0xA7").connect();
		try
		{
			// A null font is code 5.
			printer.printText("x", null);
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(5, e.GetErrorCode());
		}
		try
		{
			// A width one dot past the page width is code 2.
			printer.printText("x", 0, printer.getPageWidth() + 1, new PrinterFont());
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(2, e.GetErrorCode());
		}
	}
}
