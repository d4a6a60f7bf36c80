/*
 * Printer driver for a 384-dot page at resolution 204 with SINGLE_LINE compression that also
 * overrides the printer-id and status queries. A cut writes only two feed bytes and sends no
 * CommandCodes sequences first. The status query reads a single raw byte and widens it through
 * decodeStatus into a four-byte array, which is logged in hex and returned.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.network.CommandCodes;

public class CustomSPrint extends BasePrinter{

	/**
	 * Six ids share this one class and its settings.
	 */
	public final static int modelIds[] = {0x50,0x54,0x60,0x61,0x53,0x55};
	
	public CustomSPrint(int prtPort, Connection connection) {
		super(prtPort, connection);
		printerName = "Custom S'Print";
		pageWidth = 384;
		resolution = 204;
		invertImage = false;
		imageSettings = Bitmap2.BitmapCompression.SINGLE_LINE;
		loadPrinterFeatures();
	}
	
	public final static int 	feedBeforeCutCommand[] = {0x0A,0x0A};

	@Override
	public void cut(int cutType) throws CustomException {
		if (cutType==0){
			// A partial cut throws code 9 and any other code throws code 2, both without writing.
			connection.write(ByteUtils.toBytes(feedBeforeCutCommand)); // Only Full Cut
		}else if (cutType==1){
			throw new CustomException(9L, "Partial Cut Unsupported");
		}else{
			throw new CustomException(2L);
		}
	}
                      		             
	//request and get the printer ID 
	@Override
	public int getPrinterId() throws CustomException{
		clearReadBuffer();
		// One reply byte is requested and indexed directly; its unsigned value (0..255) is the id,
		// so a reply of 0xFF returns 255, not -1.
		byte[] result = writeAndRead(ByteUtils.toBytes(CommandCodes.printerIdCommand),1);
		return ByteUtils.toUnsigned(result[0]);
	}

	//request and get printer status
	@Override
	public byte[] getPrinterFullStatusBuffer() throws CustomException{
		clearReadBuffer();
		byte[] buffer;
		
		// The read buffer is cleared before this request and again after the reply has been taken.
		buffer = writeAndRead(ByteUtils.toBytes(CommandCodes.statusCommand),1);
		clearReadBuffer();
		// Only the first raw byte is decoded. The result always has four bytes, which the logging
		// loop below depends on.
		buffer = decodeStatus(buffer[0]);
		String s  = "";
		for (int i = 0; i < 4; i++) {
			s += " " + ByteUtils.toHex(buffer[i]);
		}
		Logger.log("Status :" +(s));				
		return buffer;
	}
	
	
/**
 * Maps the single status byte read from the printer into the 4-byte status vector.
 */
private byte[] decodeStatus(byte statusByte) {
	// Only out[0] and out[2] can be set; bytes 1 and 3 always stay zero.
	byte[] out = {0,0,0,0};
	// Requires both low bits clear and at least one of bits 2 and 3 set: 0x04 sets bit 0 of
	// out[0], while 0x05 does not.
	if ((statusByte & (0x03))==0 && (statusByte & (0xC)) != 0){ 
			out[0] |= 0x1;
	}
	if ((statusByte & (0x20))!=0){ 
		out[2] |= 0x1;
	}
	// Bits 5 and 6 both land in out[2], so an input of 0x60 gives out[2] = 0x09.
	if ((statusByte & (0x40))!=0){ 
		out[2] |= 0x8;
	}
	return out;
}

}
