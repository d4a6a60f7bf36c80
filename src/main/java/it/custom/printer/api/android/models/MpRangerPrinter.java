/*
 * Drives a printer model over a Connection whose only overrides are align and cut, each accepting
 * just selector 0. Cut writes the shared init, set-mode and cancel sequences and then
 * cutFeedCommand, while align writes its two bytes alone.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;

public class MpRangerPrinter extends BasePrinter {
    public static final int[] alignModeZeroCommand;
    public static final int[] cutFeedCommand;
    public static final int[] modelIds = {617};

    static {
        cutFeedCommand = new int[]{10, 10};
        alignModeZeroCommand = new int[]{29, 246};
    }

    public MpRangerPrinter(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Acme MP Ranger";
        this.pageWidth = 576;
        this.resolution = 204;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException {
        // Only 0 is accepted; any other value, 1 included, throws code 2 with nothing sent.
        if (alignType == 0) {
            this.connection.write(ByteUtils.toBytes(alignModeZeroCommand));
            return;
        }
        throw new CustomException(2L);
    }

    @Override
    public void cut(int cutType) throws CustomException {
        // Selector 1 is refused with code 9 and other values with code 2, so only 0 reaches the
        // connection; cutFeedCommand is just two 10 bytes.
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
