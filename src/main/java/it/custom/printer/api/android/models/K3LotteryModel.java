/*
 * Configures the base printer for model id 600, matching GlpFlexModel in every command and setting
 * except the id and the printer name. Alignment writes one of two fixed sequences. flush sends
 * only a select sequence, without calling super.flush(). cut sends a feed-and-cut sequence after
 * the shared init, mode and cancel commands, and refuses partial cuts.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.util.ByteUtils;

public class K3LotteryModel extends BasePrinter {
    public static final int[] alignOneCommand;
    public static final int[] alignZeroCommand;
    public static final int[] feedAndCutCommand;
    public static final int[] modelIds;
    /**
     * These arrays are separate copies of GlpFlexModel's, so any change to one model's bytes must
     * be repeated in the other to keep the two alike.
     */
    public static final int[] selectPeripheralCommand;

    static {
        modelIds = new int[]{600};
        feedAndCutCommand = new int[]{10, 29, 86, 1};
        selectPeripheralCommand = new int[]{27, 61, 1};
        alignZeroCommand = new int[]{29, 246};
        alignOneCommand = new int[]{29, 248};
    }

    public K3LotteryModel(int portType, Connection connection) {
        super(portType, connection);
        this.printerName = "Custom K3 Lottery";
        this.pageWidth = 640;
        this.resolution = 204;
        this.invertImage = false;
        this.imageSettings = Bitmap2.BitmapCompression.FE_RLE;
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException {
        // Type 0 or 1 sends one two-byte sequence; any other value throws code 2 before writing.
        if (alignType == 0) {
            this.connection.write(ByteUtils.toBytes(alignZeroCommand));
        } else if (alignType == 1) {
            this.connection.write(ByteUtils.toBytes(alignOneCommand));
        } else {
            throw new CustomException(2L);
        }
    }

    @Override
    public void flush() throws CustomException {
        // Overrides the base flush outright: there is no call to super.flush(), only this write.
        this.connection.write(ByteUtils.toBytes(selectPeripheralCommand));
    }

    @Override
    public void cut(int cutType) throws CustomException {
        // Type 0 writes the shared init, mode and cancel commands, then feedAndCutCommand. Type
        // 1 throws error 9 and other values throw error 2, both before any write.
        if (cutType == 0) {
            this.connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            this.connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            this.connection.write(ByteUtils.toBytes(feedAndCutCommand));
        } else if (cutType == 1) {
            throw new CustomException(9L, "Partial Cut Unsupported");
        } else {
            throw new CustomException(2L);
        }
    }
}
