/*
 * Drives one printer model over a Connection by turning align, cut, eject and present requests
 * into byte sequences built from the int arrays declared here. The constructor fixes page width,
 * resolution and image compression, then calls loadPrinterFeatures from BasePrinter. Cut, eject
 * and present first write the three shared CommandCodes sequences (init, set mode, cancel) and
 * only then their own bytes, while align writes its bytes alone. Unknown selector values raise
 * CustomException with code 2.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;

public class Kpm216hPrinter extends BasePrinter {
    public static final int[] partialCutCommand = {27, 105};
    public static final int[] ejectFiveCommand = {29, 101, 5};
    public static final int[] ejectTwoCommand = {29, 101, 2};
    public static final int[] presentCommandPrefix = {29, 101, 3};
    public static final int[] modelIds = {89};
    public static final int[] alignModeZeroCommand = {29, 246};
    public static final int[] alignModeOneCommand = {29, 248};

    public Kpm216hPrinter(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Acme KPM216H 300dpi";
        this.pageWidth = 2368;
        this.resolution = 300;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException {
        // Selectors 0 and 1 each map to one two-byte array; any other value, negatives included,
        // is rejected with code 2 before any byte is written.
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
        // Only selector 0 writes bytes: the three reset sequences followed by partialCutCommand.
        // Selector 1 reaches the code 9 exception and any other value the code 2 exception, so
        // neither sends anything.
        if (cutType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(partialCutCommand));
            return;
        }
        if (cutType != 1) {
            throw new CustomException(2L);
        }
        throw new CustomException(9L, "Partial Cut Unsupported");
    }

    @Override
    public void eject(int ejectType) throws CustomException {
        // Selector 0 ends with ejectFiveCommand and selector 1 with ejectTwoCommand; both carry
        // the same reset prefix, which is why it is written out twice.
        if (ejectType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(ejectFiveCommand));
            return;
        }
        if (ejectType != 1) {
            throw new CustomException(2L);
        }
        this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
        this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
        this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
        this.connection.write(ByteUtils.toBytes(ejectTwoCommand));
    }

    @Override
    public void present(int presentMM) throws CustomException {
        CommandBuilder commandBytes = new CommandBuilder();
        // Zero and negative lengths are rejected before the division, so count is always at least
        // 1.
        if (presentMM <= 0) {
            throw new CustomException(2L);
        }
        // length is sent in 8 mm steps, rounded up
        int count = presentMM / 8;
        if (presentMM % 8 != 0) {
            count++;
        }
        // The count goes out as a single byte, so the largest accepted length is 255 * 8 = 2040
        // mm; 2041 rounds up to 256 and is rejected. Example: 20 mm gives 20 / 8 = 2 with
        // remainder 4, so count becomes 3.
        if (count > 255) {
            throw new CustomException(2L);
        }
        commandBytes.append(presentCommandPrefix);
        commandBytes.appendByte(count);
        // The command is built and range-checked before the reset prefix is written, so a rejected
        // length sends nothing at all.
        this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
        this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
        this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
        this.connection.write(commandBytes.toBytes());
    }
}
