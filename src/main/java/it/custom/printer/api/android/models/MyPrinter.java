/*
 * Drives a printer model over a Connection, overriding only cut, so every other operation is left
 * to BasePrinter. The constructor sets page width, resolution and compression before calling
 * loadPrinterFeatures.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;

public class MyPrinter extends BasePrinter {
    public static final int[] cutFeedCommand;
    public static final int[] modelIds = {153, 561};

    static {
        cutFeedCommand = new int[]{10, 10};
    }

    public MyPrinter(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Acme MyPrinter";
        this.pageWidth = 384;
        this.resolution = 203;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void cut(int cutType) throws CustomException {
        // Selector 0 writes the shared init, set-mode and cancel sequences and then two 10 bytes;
        // selector 1 throws code 9 and any other value code 2, in both cases before anything is
        // sent.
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
        throw new CustomException(9L, "Partial Cut Unsupported");
    }
}
