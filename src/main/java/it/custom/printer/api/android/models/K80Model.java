/*
 * Configures the base printer for model id 567 with page width 640 and resolution 204, and adds
 * alignment and a full cut. Both overrides write fixed byte sequences through the connection held
 * by the base class. Both reject other type values with error code 2.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;

public class K80Model extends BasePrinter {
    public static final int[] alignOneCommand;
    public static final int[] alignZeroCommand;
    public static final int[] fullCutCommand;
    public static final int[] modelIds;

    static {
        modelIds = new int[]{567};
        fullCutCommand = new int[]{27, 105};
        alignZeroCommand = new int[]{29, 246};
        alignOneCommand = new int[]{29, 248};
    }

    public K80Model(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Custom K80";
        this.pageWidth = 640;
        this.resolution = 204;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException {
        // Type 0 sends alignZeroCommand and type 1 sends alignOneCommand.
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
        // Only type 0 is accepted. Unlike DOneModel, a partial cut request (type 1) falls through
        // to the generic code 2 rather than code 9. The return keeps the full cut path from
        // reaching the throw below.
        if (cutType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(fullCutCommand));
            return;
        }
        throw new CustomException(2L);
    }
}
