/*
 * Printer driver for a 384-dot page at resolution 204 with FE_RLE compression that maps align and
 * cut to fixed byte writes on the connection. Only the full cut is accepted. A partial cut raises
 * CustomException code 9, and any other code raises code 2, both before any byte is written.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.network.CommandCodes;

public class CustomPlus2 extends BasePrinter{
	
	public final static int modelIds[] = {0x9F};
	
	public CustomPlus2(int prtPort, Connection connection) {
		super(prtPort, connection);
		printerName = "Custom mPLUS2/PLUS2";
		pageWidth = 384;
		resolution = 204;
		invertImage = false;
		imageSettings = Bitmap2.BitmapCompression.FE_RLE;
		// Runs after all the model fields above are assigned.
		loadPrinterFeatures();
	}
	
	public final static int feedBeforeCutCommand[] = {0x0A,0x0A};
	public final static int alignLeftCommand[] = {0x1D,0xF6};		
	public final static int alignRightCommand[] = {0x1D,0xF8}; 	

	@Override
	public void align(int alignType) throws CustomException{
		// alignType 0 writes the left command and 1 writes the right one. Every other value throws
		// code 2 without writing.
		if (alignType==0){
			connection.write(ByteUtils.toBytes(alignLeftCommand));
		}else if (alignType==1){
			connection.write(ByteUtils.toBytes(alignRightCommand));
		}else{
			throw new CustomException(2L);
		}
	}

	@Override
	public void cut(int cutType) throws CustomException {
		// The three CommandCodes sequences go out first, then feedBeforeCutCommand as the last of
		// four separate writes; no further cut bytes follow here.
		if (cutType==0){
			connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
			connection.write(ByteUtils.toBytes(feedBeforeCutCommand));
		}else if (cutType==1){
			throw new CustomException(9L, "Partial Cut Unsupported");
		}else{
			throw new CustomException(2L);
		}
	}

}
