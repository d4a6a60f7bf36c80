/*
 * Drives a printer model over a Connection, with align, cut, eject, timed eject and present mapped
 * onto fixed byte arrays. Unlike the other models its constructor marks print width as supported
 * and replaces pageWidth with the result of loadPrintWidth after loadPrinterFeatures. Cut and both
 * eject paths write the shared init, set-mode and cancel sequences first; align and present send
 * their bytes alone. Eject selector 1 is refused with code 9, other unknown selectors with code 2.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;

public class Modus3xPrinter extends BasePrinter {
    public static final int[] ejectFeedCommand;
    public static final int[] ejectTimedCommand;
    public static final int[] modelIds = {646};
    public static final int[] fullCutCommand = {27, 109};
    public static final int[] partialCutCommand = {27, 105};
    public static final int[] presentCommand;
    public static final int[] alignModeOneCommand = {29, 248};
    public static final int[] alignModeZeroCommand = {29, 246};

    static {
        // ejectTimedCommand equals the first three bytes of presentCommand; ejectWithTimeout
        // appends a seconds byte to it, whereas presentCommand always ends in 0.
        ejectFeedCommand = new int[]{28, 80, 0, 0};
        ejectTimedCommand = new int[]{28, 80, 1};
        presentCommand = new int[]{28, 80, 1, 0};
    }

    public Modus3xPrinter(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "MODUS3X";
        this.pageWidth = 640;
        this.resolution = 204;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        // The flag is set before both loads run; loadPrintWidth receives the 640 assigned above,
        // and its return value becomes the final pageWidth.
        this.printWidthSupported = true;
        loadPrinterFeatures();
        this.pageWidth = loadPrintWidth(this.pageWidth);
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
        // Selector 0 writes partialCutCommand and selector 1 fullCutCommand, each after the three
        // reset writes; any other value throws code 2 with nothing sent.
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
        this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
        this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
        this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
        this.connection.write(ByteUtils.toBytes(fullCutCommand));
    }

    @Override
    public void eject(int ejectType) throws CustomException {
        // Only selector 0 sends bytes, ending with ejectFeedCommand; selector 1 is refused with
        // code 9 and any other value with code 2.
        if (ejectType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(ejectFeedCommand));
            return;
        }
        if (ejectType != 1) {
            throw new CustomException(2L);
        }
        throw new CustomException(9L, "Retract Unsupported");
    }

    @Override
    public void ejectWithTimeout(int ejectType, int dwTimeOutms) throws CustomException {
        // Timeouts under one second, zero and negatives included, are handed to eject, which then
        // validates ejectType; no seconds byte is sent.
        if (dwTimeOutms < 1000) {
            eject(ejectType);
            return;
        }
        // timeout is sent in whole seconds
        int timeout = dwTimeOutms / 1000;
        // Example: 2500 ms gives 2 seconds, the remainder dropped; 255999 ms is the largest
        // accepted, and 256000 ms gives 256 and throws code 2 before ejectType is checked.
        if (timeout > 255) {
            throw new CustomException(2L);
        }
        if (ejectType == 0) {
            CommandBuilder commandBytes = new CommandBuilder();
            commandBytes.append(ejectTimedCommand);
            commandBytes.appendByte(timeout);
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(commandBytes.toBytes());
            return;
        }
        if (ejectType != 1) {
            throw new CustomException(2L);
        }
        throw new CustomException(9L, "Retract Unsupported");
    }

    @Override
    public void present(int presentMM) throws CustomException {
        // presentMM is not used: the same four bytes are sent for any length, without the reset
        // prefix written by cut and eject.
        this.connection.write(ByteUtils.toBytes(presentCommand));
    }
}
