package it.custom.printer.api.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's usage example: print two lines over Ethernet, cut, read the status, close. In the
 * lab the printer's address is PRINTER_HOST.
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetExample
{
	@Test
	public void printTwoLinesCutAndReadTheStatus() throws CustomException
	{
		CustomAndroidAPI api = new CustomAndroidAPI();
		CustomPrinter printer = api.getPrinterDriverETH(System.getenv("PRINTER_HOST"));

		PrinterFont font = new PrinterFont();
		font.setEmphasized(true);
		printer.printTextLF("Custom receipt", font);
		printer.printTextLF("Total: 12.50 EUR");
		printer.cut(0);

		PrinterStatus status = printer.getPrinterFullStatus();
		System.out.println(printer.getPrinterName() + (status.stsNOPAPER ? ": paper end" : ": ready"));
		printer.close();
	}
}
