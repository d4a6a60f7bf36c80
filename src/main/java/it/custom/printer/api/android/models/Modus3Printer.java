/*
 * Drives a printer model over a Connection, with align, cut, eject, timed eject and present mapped
 * onto fixed byte arrays. ejectWithTimeout hands short timeouts to eject and otherwise sends
 * ejectTimedCommand plus a one-byte seconds count. Cut and both eject paths write the shared init,
 * set-mode and cancel sequences first; align and present send their bytes alone. Eject selector 1
 * is refused with code 9, and any other unknown selector with code 2.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;

public class Modus3Printer extends BasePrinter {
    public static final int[] ejectFeedCommand;
    public static final int[] ejectTimedCommand;
    public static final int[] modelIds = {615, 605, 571};
    public static final int[] fullCutCommand = {27, 109};
    public static final int[] partialCutCommand = {27, 105};
    public static final int[] presentCommand;
    public static final int[] alignModeOneCommand = {29, 248};
    public static final int[] alignModeZeroCommand = {29, 246};

    static {
        // ejectTimedCommand is the first three bytes of presentCommand; ejectWithTimeout appends a
        // seconds byte to it, while presentCommand always has 0 in that position.
        ejectFeedCommand = new int[]{28, 80, 0, 0};
        ejectTimedCommand = new int[]{28, 80, 1};
        presentCommand = new int[]{28, 80, 1, 0};
    }

    public Modus3Printer(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Modus 3";
        this.pageWidth = 640;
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
        // Selector 0 writes partialCutCommand and selector 1 fullCutCommand, each after the three
        // reset writes; other values throw code 2 with nothing sent.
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
        // Timeouts under one second, zero and negatives included, go straight to eject, so
        // ejectType is validated there and no seconds byte is sent.
        if (dwTimeOutms < 1000) {
            eject(ejectType);
            return;
        }
        // timeout is sent in whole seconds
        int timeout = dwTimeOutms / 1000;
        // Example: 2500 ms gives 2 seconds, the remainder dropped; up to 255999 ms is accepted,
        // while 256000 ms gives 256 and throws code 2 before ejectType is even checked.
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
        // presentMM is not used: the same four bytes go out for any length, and without the reset
        // prefix that cut and eject write.
        this.connection.write(ByteUtils.toBytes(presentCommand));
    }
}
