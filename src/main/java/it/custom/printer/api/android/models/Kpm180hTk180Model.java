/*
 * Describes the KPM180H/TK180 model, whose page width and resolution depend on a feature flag. The
 * constructor enables getFeaturesSupported, calls loadPrinterFeatures, and reads
 * features.highResolution to choose between two width and resolution pairs. It then sets the
 * remaining fields and calls loadPrinterFeatures a second time. align and cut follow the same
 * selector scheme as the other models.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2.BitmapCompression;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;

public class Kpm180hTk180Model extends BasePrinter
{

    public static final int[] modelIds =
    { 0x208 };

    public static final int[] cutCommand =
    { 0x1C, 0xC0, 0x31, 0x1C, 0xC0, 0x30 };

    public static final int[] alignZeroCommand =
    { 0x1D, 0xF6 };

    public static final int[] alignOneCommand =
    { 0x1D, 0xF8 };

    public Kpm180hTk180Model(int portType, Connection connection)
    {
        // Initialize base printer
        super(portType, connection);

        // enable the feature lookup so the resolution can be read
        // before the page settings are chosen
        getFeaturesSupported = true;
        // The first call must come before the highResolution check below, because the check reads
        // the features field straight after it.
        loadPrinterFeatures();

        // High resolution selects width 976 at 300; otherwise width 640 at 204. Each branch logs
        // which one was taken.
        if (features.highResolution)
        {
            this.pageWidth = 976;
            this.resolution = 300;
            Logger.log("300 dpi printer version");
        }
        else
        {
            this.pageWidth = 640;
            this.resolution = 204;
            Logger.log("200 dpi printer version");
        }

        // Name, inversion and compression are assigned after the first feature load, so only the
        // second load, below, runs with them in place.
        printerName = "Custom KPM180H/TK180";
        invertImage = true;
        imageSettings = BitmapCompression.FE_RLE;

        // load printer features again with the final settings
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException
    {
        // Two valid selectors, each writing one array with no prefix; any other value throws code
        // 2.
        switch (alignType)
        {
        case 0:
            connection.write(ByteUtils.toBytes(alignZeroCommand));
            break;

        case 1:
            connection.write(ByteUtils.toBytes(alignOneCommand));
            break;

        default:
            throw new CustomException(2L);
        }
    }

    @Override
    public void cut(int cutType) throws CustomException
    {
        switch (cutType)
        {
        // The CommandCodes prefix is sent as three writes, then the six-value cutCommand.
        case 0:
            connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            connection.write(ByteUtils.toBytes(cutCommand));
            break;

        case 1:
            // Selector 1 throws code 9 with a message and sends nothing.
            throw new CustomException(9L,
                    "Partial Cut Unsupported");

        default:
            throw new CustomException(2L);
        }
    }
}
