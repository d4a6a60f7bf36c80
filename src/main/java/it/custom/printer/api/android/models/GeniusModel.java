/*
 * Configures the base printer for model ids 599 and 612 with page width 576 and resolution 204,
 * and supplies cut and alignment sequences. align writes one two-byte sequence per call. cut
 * writes three shared commands and then the chosen cut sequence. Both methods throw error code 2
 * for a type other than 0 or 1, before anything is sent.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;

public class GeniusModel extends BasePrinter {
    public static final int[] alignOneCommand;
    public static final int[] alignZeroCommand;
    public static final int[] fullCutCommand;
    public static final int[] modelIds;
    /**
     * The cut sequences equal FusionModel's: four 10 bytes, then 27 and either 105 for full or 109
     * for partial.
     */
    public static final int[] partialCutCommand;

    static {
        // Both ids share this one class, and so share every setting and command below.
        modelIds = new int[]{599, 612};
        fullCutCommand = new int[]{10, 10, 10, 10, 27, 105};
        partialCutCommand = new int[]{10, 10, 10, 10, 27, 109};
        alignZeroCommand = new int[]{29, 246};
        alignOneCommand = new int[]{29, 248};
    }

    public GeniusModel(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Custom Genius";
        this.pageWidth = 576;
        this.resolution = 204;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException {
        // No init or cancel commands come before the alignment sequence, unlike cut. The bytes
        // written are fixed for each type.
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
        // Both cut types write the shared init, mode and cancel commands before the model
        // command. Types other than 0 or 1 throw without writing.
        if (cutType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(fullCutCommand));
        } else if (cutType == 1) {
            // Same three-command prefix as the full cut; only the last array written differs.
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(partialCutCommand));
        } else {
            throw new CustomException(2L);
        }
    }
}
