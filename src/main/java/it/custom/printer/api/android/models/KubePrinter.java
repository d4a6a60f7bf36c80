/*
 * Drives another printer model over a Connection, mapping align, cut and cash-drawer requests onto
 * byte arrays fixed in the static initializer. The constructor sets page width, resolution and
 * compression, then calls loadPrinterFeatures from BasePrinter. Cut writes the shared init,
 * set-mode and cancel sequences before its own bytes; align and openCashDrawer write without that
 * prefix. Out-of-range selectors or pulse times raise CustomException with code 2 and send
 * nothing.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;

public class KubePrinter extends BasePrinter {
    public static final int[] alignModeZeroCommand;
    public static final int[] cutFeedCommand;
    public static final int[] cutPartialFeedCommand;
    public static final int[] drawerPulseOneCommand;
    public static final int[] drawerPulseZeroCommand;
    public static final int[] modelIds = {95, 101, 148, 163, 166, 179};
    public static final int[] alignModeOneCommand = {29, 248};

    static {
        // The full and partial cut arrays are identical except for their seventh byte (49 here, 50
        // in cutPartialFeedCommand); both start with four 10 bytes ahead of two three-byte
        // sequences.
        cutFeedCommand = new int[]{10, 10, 10, 10, 28, 192, 49, 28, 192, 48};
        cutPartialFeedCommand = new int[]{10, 10, 10, 10, 28, 192, 50, 28, 192, 48};
        alignModeZeroCommand = new int[]{29, 246};
        drawerPulseZeroCommand = new int[]{27, 112, 0};
        drawerPulseOneCommand = new int[]{27, 112, 1};
    }

    public KubePrinter(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Acme KUBE";
        this.pageWidth = 608;
        this.resolution = 204;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException {
        if (alignType == 0) {
            this.connection.write(ByteUtils.toBytes(alignModeZeroCommand));
        } else if (alignType == 1) {
            this.connection.write(ByteUtils.toBytes(alignModeOneCommand));
        } else {
            throw new CustomException(2L);
        }
    }

    @Override
    public void cut(int cutType) throws CustomException {
        // Selector 0 sends cutFeedCommand and selector 1 cutPartialFeedCommand, each after the
        // same three reset writes; other values throw code 2 with nothing sent.
        if (cutType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(cutFeedCommand));
            return;
        }
        if (cutType != 1) {
            throw new CustomException(2L);
        }
        this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
        this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
        this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
        this.connection.write(ByteUtils.toBytes(cutPartialFeedCommand));
    }

    @Override
    public void openCashDrawer(int drawerType, int dwTimeOn, int dwTimeOff) throws CustomException {
        int msMax = 510;
        // Both times must lie in 0..510 ms, and they are checked before drawerType is looked at;
        // every failure, time or drawer type, throws code 2.
        if (dwTimeOn <= msMax) {
            if (dwTimeOn >= 0) {
                if (dwTimeOff <= msMax) {
                    if (dwTimeOff >= 0) {
                        CommandBuilder commandBytes = new CommandBuilder();
                        if (drawerType == 0) {
                            commandBytes.append(drawerPulseZeroCommand);
                        } else if (drawerType == 1) {
                            commandBytes.append(drawerPulseOneCommand);
                        } else {
                            throw new CustomException(2L);
                        }
                        // pulse times are sent in 2 ms steps
                        int pulseOn = dwTimeOn >> 1;
                        int pulseOff = dwTimeOff >> 1;
                        // The shift halves each time, so 510 ms becomes 255 and still fits one
                        // byte; odd times round down, for example 301 ms gives 150. The drawer
                        // prefix and both bytes go out in one write.
                        commandBytes.appendByte(pulseOn);
                        commandBytes.appendByte(pulseOff);
                        this.connection.write(commandBytes.toBytes());
                        return;
                    }
                }
                throw new CustomException(2L);
            }
        }
        throw new CustomException(2L);
    }
}
