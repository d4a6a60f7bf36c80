/*
 * Configures the base printer for model id 583 with page width 960 and resolution 300, and adds
 * alignment and full cut byte sequences. align writes one of two fixed two-byte sequences. cut
 * writes the shared init, mode and cancel commands before the full cut. Both methods reject a type
 * other than 0 or 1 with error code 2 before writing.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;

public class FlexTtModel extends BasePrinter {
    public static final int[] alignOneCommand;
    public static final int[] alignZeroCommand;
    public static final int[] fullCutCommand;
    public static final int[] modelIds;

    static {
        modelIds = new int[]{583};
        fullCutCommand = new int[]{29, 86, 1};
        // These align sequences match those in GeniusModel, GlpFlexModel, K3LotteryModel, K3Model
        // and K80Model. Each class holds its own arrays, so changing one leaves the rest alone.
        alignZeroCommand = new int[]{29, 246};
        alignOneCommand = new int[]{29, 248};
    }

    public FlexTtModel(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Custom Flex-TT";
        this.pageWidth = 960;
        this.resolution = 300;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException {
        // A single write with no init sequence before it, unlike cut.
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
        if (cutType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(fullCutCommand));
        } else if (cutType == 1) {
            // A partial cut is refused with code 9 and a message, distinct from code 2 for unknown
            // types, so callers can tell the two cases apart.
            throw new CustomException(9L, "Partial Cut Unsupported");
        } else {
            throw new CustomException(2L);
        }
    }
}
