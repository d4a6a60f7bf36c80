/*
 * Describes the KPM862 model with fixed page settings. The constructor sets name, width,
 * resolution, inversion flag and compression, then calls loadPrinterFeatures. align and cut each
 * write a single array with no CommandCodes prefix. Selector 1 for cut throws code 9, and any
 * other unknown selector throws code 2.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.image.Bitmap2.BitmapCompression;
import it.custom.printer.api.android.util.ByteUtils;

public class Kpm862Model extends BasePrinter
{

    /**
     * One identifier, public static so it can be read without an instance.
     */
    public static final int[] modelIds =
    { 0x0242 };

    public static final int[] cutCommand =
    { 0x1B, 0x69 };

    public static final int[] alignZeroCommand =
    { 0x1D, 0xF6 };

    public static final int[] alignOneCommand =
    { 0x1D, 0xF8 };

    public Kpm862Model(int portType, Connection connection)
    {
        // Initialize base printer
        super(portType, connection);

        // fixed printer parameters
        this.printerName = "Custom KPM862";
        // Width 640 at resolution 204, the same pair the KPM180H/TK180 and KPM302/TK302 classes
        // choose when high resolution is off.
        this.pageWidth = 640;
        this.resolution = 204;
        this.invertImage = false;
        // Assigned before loadPrinterFeatures runs, so that call sees these values.
        this.imageSettings = BitmapCompression.FE_RLE;

        // load printer features
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException
    {
        // 0 and 1 each write one array; other values throw code 2.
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
        // Unlike the other models, cut sends only cutCommand here, with no init, mode or cancel
        // writes before it.
        case 0:
            connection.write(ByteUtils.toBytes(cutCommand));
            break;

        case 1:
            // Selector 1 throws code 9 with a message instead of cutting.
            throw new CustomException(9L,
                    "Partial Cut Unsupported");

        default:
            throw new CustomException(2L);
        }
    }
}
