/*
 * Configures the base printer for one model id, 550, with its page width, resolution and image
 * settings, and supplies the byte sequence for a full cut. The constructor assigns the model
 * values and then calls loadPrinterFeatures. cut writes through the connection held by the base
 * class, and only a full cut is offered.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;

public class DOneModel extends BasePrinter {
    /**
     * Public, static and final: the reference cannot change but the array contents can, and every
     * instance shares them.
     */
    public static final int[] fullCutCommand;
    public static final int[] modelIds;

    static {
        modelIds = new int[]{550};
        fullCutCommand = new int[]{10, 10};
    }

    public DOneModel(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Custom D-one";
        this.pageWidth = 384;
        this.resolution = 203;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        // Called last, so anything it reads from the fields above sees this model's values.
        loadPrinterFeatures();
    }

    @Override
    public void cut(int cutType) throws CustomException {
        // Full cut writes the shared init, mode and cancel commands first, then fullCutCommand.
        // Partial cut and unknown types throw before anything is written.
        if (cutType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(fullCutCommand));
        } else if (cutType == 1) {
            throw new CustomException(9L, "Partial Cut Unsupported");
        } else {
            throw new CustomException(2L);
        }
    }
}
