/*
 * Configures the base printer for model id 569 with page width 640 and resolution 204, and
 * supplies full and partial cut sequences. The constructor sets these values before
 * loadPrinterFeatures runs. cut writes through the connection held by the base class; every other
 * operation is inherited from the base class as is.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;

public class FusionModel extends BasePrinter {
    public static final int[] fullCutCommand;
    public static final int[] modelIds;
    public static final int[] partialCutCommand;

    static {
        modelIds = new int[]{569};
        // Both cut sequences start with four 10 bytes and differ only in the last byte: 105 for
        // full, 109 for partial.
        fullCutCommand = new int[]{10, 10, 10, 10, 27, 105};
        partialCutCommand = new int[]{10, 10, 10, 10, 27, 109};
    }

    public FusionModel(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Custom FUSION";
        this.pageWidth = 640;
        this.resolution = 204;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void cut(int cutType) throws CustomException {
        // Both cut types write the shared init, mode and cancel commands before the model
        // command. Types other than 0 or 1 throw without writing.
        if (cutType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            // Each command is its own write call, so if one throws, the commands after it are not
            // sent.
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
}
