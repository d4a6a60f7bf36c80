/*
 * Describes the 300 dpi KM216HC model on top of BasePrinter. The constructor sets fixed page
 * parameters and then calls loadPrinterFeatures. align writes one of two arrays directly. cut and
 * eject write the shared CommandCodes init, mode and cancel arrays before their own array.
 * Selector 1 for cut and eject is refused with code 9, and any other unknown selector is refused
 * with code 2.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2.BitmapCompression;
import it.custom.printer.api.android.util.ByteUtils;

public class Km216hc300Model extends BasePrinter
{

    /**
     * Identifier pair for this class, held as public static ints so it can be read without an
     * instance.
     */
    public static final int[] modelIds =
    { 0x00AB, 0x0216 };

    public static final int[] cutCommand =
    { 0x1B, 0x69 };

    public static final int[] ejectCommand =
    { 0x1D, 0x65, 0x05 };

    public static final int[] alignZeroCommand =
    { 0x1D, 0xF6 };

    public static final int[] alignOneCommand =
    { 0x1D, 0xF8 };

    public Km216hc300Model(int portType, Connection connection)
    {
        // Initialize base printer
        super(portType, connection);

        // fixed printer parameters
        this.printerName = "Custom KM216HC 300dpi";
        // Width 2368 with resolution 300. The command arrays match the 200 dpi KM216HC class, so
        // only these values and the identifiers differ.
        this.pageWidth = 2368;
        this.resolution = 300;
        this.invertImage = false;
        // Set before loadPrinterFeatures runs, so that call sees these values rather than the base
        // defaults.
        this.imageSettings = BitmapCompression.FE_RLE;

        // load printer features
        loadPrinterFeatures();
    }

    @Override
    public void align(int alignType) throws CustomException
    {
        // Selector 0 and selector 1 each send a single array with no prefix; the caller must pass
        // exactly one of them.
        switch (alignType)
        {
        case 0:
            connection.write(ByteUtils.toBytes(alignZeroCommand));
            break;

        case 1:
            connection.write(ByteUtils.toBytes(alignOneCommand));
            break;

        // Anything outside 0 and 1 throws code 2 and sends nothing.
        default:
            throw new CustomException(2L);
        }
    }

    @Override
    public void cut(int cutType) throws CustomException
    {
        switch (cutType)
        {
        // The prefix is sent as three writes and then cutCommand as a fourth. An exception part
        // way through leaves the later writes unsent.
        case 0:
            connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            connection.write(ByteUtils.toBytes(cutCommand));
            break;

        case 1:
            // Code 9 with a message marks a known but refused option, unlike code 2 for unknown
            // selectors.
            throw new CustomException(9L,
                    "Partial Cut Unsupported");

        default:
            throw new CustomException(2L);
        }
    }

    /***
     * Send eject command previous checks
     * 
     * @throws CustomException
     */
    @Override
    public void eject(int ejectType) throws CustomException
    {
        switch (ejectType)
        {
        // Ejecting reuses the cut prefix sequence before ejectCommand.
        case 0:
            connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            connection.write(ByteUtils.toBytes(ejectCommand));
            break;

        case 1:
            // Selector 1 is refused with code 9 and writes nothing.
            throw new CustomException(9L,
                    "Retract Unsupported");

        default:
            throw new CustomException(2L);
        }
    }
}
