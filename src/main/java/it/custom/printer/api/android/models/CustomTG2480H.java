/*
 * Printer driver for a 608-dot page at resolution 204 with FE_RLE compression, listed under two
 * ids, that maps align and the full cut to fixed byte writes. A partial cut raises CustomException
 * code 9, and other unknown codes raise code 2, before any output.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.network.CommandCodes;

public class CustomTG2480H extends BasePrinter{

	public final static int modelIds[] = { 0xA8, 0x224 };
	
	public CustomTG2480H(int prtPort, Connection connection) {
		super(prtPort, connection);
		printerName = "Custom TG2480H";
		pageWidth = 608;
		resolution = 204;
		invertImage = false;
		imageSettings = Bitmap2.BitmapCompression.FE_RLE;
		loadPrinterFeatures();		
	}
	
	/**
	 * Unlike the three-byte cut of the 448-dot models, this cut command is seven bytes long.
	 */
	public final static int cutCommand[] = {0x1C,0xC0,0xAA, 0x0F, 0xEE, 0x0B, 0x34};
	public final static int alignLeftCommand[] = {0x1D,0xF6};		
	public final static int alignRightCommand[] = {0x1D,0xF8};

	@Override
	public void align(int alignType) throws CustomException{
		// alignType 0 writes the left command and 1 writes the right one. Any other value throws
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
		// The three CommandCodes sequences are sent first, then the seven-byte cutCommand, as four
		// separate writes.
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
