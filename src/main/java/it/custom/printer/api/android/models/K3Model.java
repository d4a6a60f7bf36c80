/*
 * Configures the base printer for model id 522 with page width 576 and resolution 204, and adds
 * alignment, full and partial cuts, and a cash drawer pulse. openCashDrawer validates both pulse
 * times and the drawer type, builds the command in a CommandBuilder, and sends it in one write, so
 * a rejected argument sends nothing. cut and align accept type 0 or 1 and throw error code 2
 * otherwise.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;

public class K3Model extends BasePrinter {
    public static final int[] alignOneCommand;
    public static final int[] alignZeroCommand;
    public static final int[] drawerKickPin0Command;
    public static final int[] drawerKickPin1Command;
    public static final int[] fullCutCommand;
    public static final int[] modelIds;
    public static final int[] partialCutCommand;

    static {
        modelIds = new int[]{522};
        // Both cut sequences start with five 10 bytes and end with 28, 192, 48. They differ only
        // in the eighth byte: 49 for full, 50 for partial.
        fullCutCommand = new int[]{10, 10, 10, 10, 10, 28, 192, 49, 28, 192, 48};
        partialCutCommand = new int[]{10, 10, 10, 10, 10, 28, 192, 50, 28, 192, 48};
        alignZeroCommand = new int[]{29, 246};
        alignOneCommand = new int[]{29, 248};
        // The two drawer prefixes differ only in their last byte, 0 or 1, matching drawerType.
        // openCashDrawer appends the two timing values after the prefix.
        drawerKickPin0Command = new int[]{27, 112, 0};
        drawerKickPin1Command = new int[]{27, 112, 1};
    }

    public K3Model(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Custom K3";
        this.pageWidth = 576;
        this.resolution = 204;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException {
        if (alignType == 0) {
            this.connection.write(ByteUtils.toBytes(alignZeroCommand));
        } else if (alignType == 1) {
            this.connection.write(ByteUtils.toBytes(alignOneCommand));
        } else {
            throw new CustomException(2L);
        }
    }

    @Override
    public void cut(int cutType) throws CustomException {
        // Both cut types write the shared init, mode and cancel commands before the model
        // command. Types other than 0 or 1 throw without writing.
        if (cutType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(fullCutCommand));
        } else if (cutType == 1) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(partialCutCommand));
        } else {
            throw new CustomException(2L);
        }
    }

    @Override
    public void openCashDrawer(int drawerType, int dwTimeOn, int dwTimeOff) throws CustomException {
        // Times must lie between 0 and 510 so that after halving they fit in one byte: 510 becomes
        // 255, while 511 is rejected here. The time checks run before the drawer type check, but
        // all three failures throw the same code 2.
        if (dwTimeOn > 510 || dwTimeOn < 0) {
            throw new CustomException(2L);
        } else if (dwTimeOff > 510 || dwTimeOff < 0) {
            throw new CustomException(2L);
        } else {
            CommandBuilder commandBuilder = new CommandBuilder();
            if (drawerType == 0) {
                commandBuilder.append(drawerKickPin0Command);
            } else if (drawerType == 1) {
                commandBuilder.append(drawerKickPin1Command);
            } else {
                throw new CustomException(2L);
            }
            // Pulse times are sent in 2 ms units
            dwTimeOn >>= 1;
            // The shift drops odd milliseconds: an on time of 101 becomes 50, and an off time of 3
            // becomes 1.
            dwTimeOff >>= 1;
            // The halved values follow the prefix, on time first. For example, drawerType 1 with
            // 200 and 100 gives 27, 112, 1, then 100 and 50.
            commandBuilder.appendByte(dwTimeOn);
            commandBuilder.appendByte(dwTimeOff);
            this.connection.write(commandBuilder.toBytes());
        }
    }
}
