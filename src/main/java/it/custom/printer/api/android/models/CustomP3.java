/*
 * Printer driver that turns the generic align, cut and openCashDrawer calls into fixed byte
 * sequences, each written straight to the shared connection. The constructor sets a 608-dot page
 * at resolution 204 with FE_RLE image compression. A cut first writes the three CommandCodes
 * sequences (init, set mode, cancel) and then this model's own cut bytes. A drawer command is
 * built in a CommandBuilder and goes out in one write. A type code outside 0 and 1 raises
 * CustomException code 2 before anything is written.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;
import it.custom.printer.api.android.network.CommandCodes;

public class CustomP3 extends BasePrinter{

	public final static int modelIds[] = { 0x260 };
	
	public CustomP3(int prtPort, Connection connection) {
		super(prtPort, connection);
		printerName = "Custom P3";
		pageWidth = 608;
		resolution = 204;
		invertImage = false;
		imageSettings = Bitmap2.BitmapCompression.FE_RLE;
		// Called last, once every model field above has been given this model's value.
		loadPrinterFeatures();
	}
	
	public final static int fullCutCommand[] = {0x0A,0x0A,0x0A,0x1B,0x69};
	public final static int partialCutCommand[] = {0x0A,0x0A,0x0A,0x1B,0x6D};
	public final static int alignLeftCommand[] = {0x1D,0xF6};
	public final static int alignRightCommand[] = {0x1D,0xF8};
	
	@Override
    public void align(int alignType) throws CustomException{
		// Only 0 and 1 are accepted, and each sends its two-byte command in a single write.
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
		// Both cut types send the same three CommandCodes sequences first, then a five-byte
		// command that differs only in its last byte. These are four separate writes, so if one
		// throws, the later ones are never sent.
		if (cutType==0){
			connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
			connection.write(ByteUtils.toBytes(fullCutCommand));			
		}else if (cutType==1){
			connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
			connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
			connection.write(ByteUtils.toBytes(partialCutCommand));			
		}else{
			throw new CustomException(2L);
		}
	}

	public final static int drawerPulse0Command[] = {0x1b,0x70,0x00};
	public final static int drawerPulse1Command[] = {0x1b,0x70,1};
	
	@Override
	public void openCashDrawer(int drawerType,int dwTimeOn,int dwTimeOff) throws CustomException {
		// Both times must lie in 0..0x1FE (0..510) so that the halved value fits one byte: 510 >>
		// 1 = 255, while 512 would give 256.
		if (dwTimeOn>0x1FE || dwTimeOn <0)  throw new CustomException(2L);
		if (dwTimeOff>0x1FE || dwTimeOff <0)  throw new CustomException(2L);

		// The drawer type is checked after both times, so a bad time is reported even when
		// drawerType is also invalid. Nothing reaches the connection until all three checks pass.
		CommandBuilder prtData = new CommandBuilder();
		if (drawerType==0){
			prtData.append(drawerPulse0Command);
		} else if (drawerType==1){
			prtData.append(drawerPulse1Command);
		} else {
			throw new CustomException(2L);
		}
         
		// pulse times are sent in units of 2 ms
		int dwTimeOn2 = dwTimeOn >> 1;
		int dwTimeOff2 = dwTimeOff >> 1;
		prtData.appendByte(dwTimeOn2);
		prtData.appendByte(dwTimeOff2);
		// The command goes out as one five-byte write: the three pulse-command bytes, then the on
		// byte and the off byte.
		connection.write(prtData.toBytes());		
	}
}
