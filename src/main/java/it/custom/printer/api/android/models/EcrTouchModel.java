/*
 * Configures the base printer for model ids 521 and 528 and supplies both full and partial cut
 * sequences. The constructor sets the page width, resolution and image settings before
 * loadPrinterFeatures runs. cut first sends the same three shared commands, then either sequence,
 * over the connection the base class holds.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;

public class EcrTouchModel extends BasePrinter {
    public static final int[] fullCutCommand;
    public static final int[] modelIds;
    public static final int[] partialCutCommand;

    static {
        modelIds = new int[]{521, 528};
        fullCutCommand = new int[]{10, 27, 105};
        // Unlike the full cut, this sequence has no leading 10. Both end in 27 followed by a
        // different byte: 105 for full, 109 for partial.
        partialCutCommand = new int[]{27, 109};
    }

    public EcrTouchModel(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Custom ECR Touch";
        this.pageWidth = 448;
        this.resolution = 204;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void cut(int cutType) throws CustomException {
        // Type 0 is the full cut and type 1 the partial. Both send init, mode and cancel as
        // separate writes, so if one write throws, the later ones are not sent. Any other type
        // throws error code 2 and writes nothing.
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
}
