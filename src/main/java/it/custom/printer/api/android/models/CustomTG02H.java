/*
 * Printer driver for a 384-dot page at resolution 204 with FE_RLE compression, listed under two
 * ids, whose only overridden operation is the full cut. A cut writes the three CommandCodes
 * sequences followed by a five-byte cut command. A partial cut throws code 9 and other codes throw
 * code 2.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.network.CommandCodes;

public class CustomTG02H extends BasePrinter{

	public final static int modelIds[] = { 0x86, 0x217 };
	
	public CustomTG02H(int prtPort, Connection connection) {
		super(prtPort, connection);
		printerName = "Custom TG02H";
		pageWidth = 384;
		resolution = 204;
		invertImage = false;
		imageSettings = Bitmap2.BitmapCompression.FE_RLE;
		loadPrinterFeatures();
	}

	public final static int cutCommand[] = { 0x1B, 0x28, 0x76, 0xA0, 0x00 };

	@Override
	public void cut(int cutType) throws CustomException {
		// Each of the four writes is separate, so if one throws, the writes after it are not sent.
		if (cutType==0){
			connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
			connection.write(ByteUtils.toBytes(cutCommand));			
		}else if (cutType==1){
			throw new CustomException(9L, "Partial Cut Unsupported");
		}else{
			throw new CustomException(2L);
		}
	}
	
}
