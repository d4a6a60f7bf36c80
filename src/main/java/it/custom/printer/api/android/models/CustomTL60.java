/*
 * Printer driver for a 448-dot page at resolution 204 with FE_RLE compression that supports left
 * or right alignment and both full and partial cuts. Both cuts send the same three CommandCodes
 * sequences and then a model-specific command. Unknown align or cut codes raise CustomException
 * code 2 before anything is written.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.network.CommandCodes;

public class CustomTL60 extends BasePrinter{

	public final static int modelIds[] = { 0xAD, 0x250 };
	
	public CustomTL60(int prtPort, Connection connection) {
		super(prtPort, connection);

		printerName = "Custom TL60";
		pageWidth = 448;
		resolution = 204;
		invertImage = false;
		imageSettings = Bitmap2.BitmapCompression.FE_RLE;
		// Called after every model field above has been set.
		loadPrinterFeatures();
		
	}
	
	 
	/**
	 * The partial cut is two bytes, while the full cutCommand below is three bytes.
	 */
	public final static int partialCutCommand[] = {0x1b,0x6d};		
	public final static int cutCommand[] = {0x1c,0xc0,0x34};	
	public final static int alignLeftCommand[] = {0x1d,0xf6};		
	public final static int alignRightCommand[] = {0x1d,0xf8}; 	


	@Override
    public void align(int alignType) throws CustomException{
		// alignType 0 writes the left command and 1 writes the right one. Every other value throws
		// code 2.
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
		// Both branches repeat the same three leading writes; only the final array differs. If a
		// write throws, the ones after it are skipped.
		if (cutType==0){
			connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
			connection.write(ByteUtils.toBytes(cutCommand));
		}else if (cutType==1){
			connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
			connection.write(ByteUtils.toBytes(partialCutCommand));			
		}else{
			throw new CustomException(2L);
		}
	}
	
}
