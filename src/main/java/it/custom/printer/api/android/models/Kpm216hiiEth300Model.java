/*
 * Describes the KPM216HII-ETH 300 dpi model. Its commands are the same as the 200 dpi version, and
 * only the name, width and resolution differ. The constructor sets fixed page parameters and then
 * calls loadPrinterFeatures. align writes one array. cut, eject and present first send the shared
 * CommandCodes init, mode and cancel arrays. present turns millimetres into a count of
 * eight-millimetre steps, rounding up, and sends it as one byte after presentCommand. Bad
 * selectors and lengths throw CustomException.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.image.Bitmap2.BitmapCompression;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;

public class Kpm216hiiEth300Model extends BasePrinter
{

    /**
     * One identifier, public static so it can be read without an instance.
     */
    public static final int[] modelIds =
    { 0x00A2 };

    public static final int[] cutCommand =
    { 0x1B, 0x69 };

    /**
     * These three arrays share their first two values; only the last value selects the action.
     */
    public static final int[] ejectZeroCommand =
    { 0x1D, 0x65, 0x05 };

    public static final int[] ejectOneCommand =
    { 0x1D, 0x65, 0x02 };

    public static final int[] presentCommand =
    { 0x1D, 0x65, 0x03 };

    public static final int[] alignZeroCommand =
    { 0x1D, 0xF6 };

    public static final int[] alignOneCommand =
    { 0x1D, 0xF8 };

    public Kpm216hiiEth300Model(int portType, Connection connection)
    {
        // Initialize base printer
        super(portType, connection);

        // fixed printer parameters
        this.printerName = "Custom KPM216HII-ETH 300dpi";
        // Width 2368 at resolution 300, the same pair as the 300 dpi KM216HC class.
        this.pageWidth = 2368;
        this.resolution = 300;
        this.invertImage = false;
        // These come before loadPrinterFeatures, so that call sees this model's values.
        this.imageSettings = BitmapCompression.FE_RLE;

        // load printer features
        loadPrinterFeatures();
    }

    /***
     * Send align command.
     * 
     * @param alignType
     * @throws CustomException
     */
    @Override
    public void align(int alignType) throws CustomException
    {
        // Writes the chosen array directly, with no prefix.
        switch (alignType)
        {
        case 0:
            connection.write(ByteUtils.toBytes(alignZeroCommand));
            break;

        case 1:
            connection.write(ByteUtils.toBytes(alignOneCommand));
            break;

        default:
            // Unknown selectors throw code 2.
            throw new CustomException(2L);
        }
    }

    /***
     * Send autocut command to the printer previous checks
     * 
     * @throws CustomException
     */
    @Override
    public void cut(int cutType) throws CustomException
    {
        switch (cutType)
        {
        // The three shared arrays precede cutCommand, each in a separate write.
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
        // Prefix, then ejectZeroCommand.
        case 0:
            connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            connection.write(ByteUtils.toBytes(ejectZeroCommand));
            break;

        case 1:
            // Selector 1 is valid for this model: prefix, then ejectOneCommand.
            connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
            connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
            connection.write(ByteUtils.toBytes(ejectOneCommand));
            break;

        default:
            // Only values other than 0 and 1 end here, with code 2.
            throw new CustomException(2L);
        }
    }

    /***
     * Send present command to the printer previous checks
     * 
     * @throws CustomException
     */
    @Override
    public void present(int presentMM) throws CustomException
    {
        // Created first but filled only after validation, so a rejected length sends nothing.
        CommandBuilder builder = new CommandBuilder();

        // check values
        if (presentMM <= 0)
            throw new CustomException(2L);

        // divide by 8, rounding up
        int bytes = presentMM / 8;
        // Ceiling division by 8: 100 mm gives 12 with remainder 4, so the count becomes 13.
        if ((presentMM % 8) != 0)
            bytes++;

        // A count above 255 cannot fit in the single byte appended below; lengths over 2040 mm end
        // here with code 2.
        if (bytes > 255)
        {
            throw new CustomException(2L);
        }

        // append present command and the computed length
        builder.append(presentCommand);
        // One byte holding the count follows the three presentCommand values.
        builder.appendByte(bytes);

        // write commands to port
        connection.write(ByteUtils.toBytes(CommandCodes.initPrinterCommand));
        // Same prefix order as cut and eject, then the built command.
        connection.write(ByteUtils.toBytes(CommandCodes.setModeCommand));
        connection.write(ByteUtils.toBytes(CommandCodes.cancelCommand));
        connection.write(builder.toBytes());
    }
}
