/*
 * Printer driver for a 448-dot page at resolution 204 with FE_RLE compression that adds eject and
 * present to align and the full cut. Every operation writes fixed byte arrays to the connection.
 * Only cut writes the three CommandCodes sequences first; eject and present send their own command
 * alone. Unsupported options raise code 9, and unknown codes raise code 2.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.network.CommandCodes;

public class CustomTG2460HEJ extends BasePrinter{

	public final static int modelIds[] = { 0x253 };
	
	public CustomTG2460HEJ(int prtPort, Connection connection) {
		super(prtPort, connection);
		printerName = "Custom TG2460H-EJ";
		// 14 * 32 = 448 dots.
		pageWidth = 14*32;
		resolution = 204;
		invertImage = false;
		imageSettings = Bitmap2.BitmapCompression.FE_RLE;
		loadPrinterFeatures();		
	}
	
	public final static int cutCommand[] = {0x1C,0xC0,0x34};
	public final static int alignLeftCommand[] = {0x1D,0xF6};		
	public final static int alignRightCommand[] = {0x1D,0xF8};
	/**
	 * The eject and present commands differ only in their third byte, 0x00 versus 0x01.
	 */
	public final static int ejectCommand[] = {0x1C,0x50,0x00,0x00};
	public final static int presentCommand[] = {0x1C,0x50,0x01,0x00};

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
		// The three CommandCodes sequences go out before the three-byte cutCommand, each as its
		// own write.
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
	
	@Override
	public void eject(int ejectType) throws CustomException{
		// Only ejectType 0 writes anything. Type 1 throws code 9 and other values throw code 2.
		if (ejectType==0){
			connection.write(ByteUtils.toBytes(ejectCommand));
		}else if (ejectType==1){
			throw new CustomException(9L, "Retract Unsupported");
		}else{
			throw new CustomException(2L);
		}
	}

	@Override
	public void present(int presentMM) throws CustomException {
		// Writes presentCommand in a single write with no CommandCodes sequences before it.
		connection.write(ByteUtils.toBytes(presentCommand));
	}

}
