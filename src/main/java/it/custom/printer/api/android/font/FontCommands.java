package it.custom.printer.api.android.font;

import it.custom.printer.api.android.PrinterFont;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;

/**
 * Costruisce i comandi per impostare il font del testo.
 */
public class FontCommands
{
    /**
     * Costruisce la sequenza fissa di comandi di stile del font.
     *
     * @param font Parametri del font da cui generare il comando.
     * @param lineSpacing Non usato.
     * @param marginLeft Non usato.
     * @return Il comando pronto per il dispositivo.
     */
    public static byte[] buildFontStyleCommand(PrinterFont font, int lineSpacing, int marginLeft)
    {
        int[] preamble = {0};
        int[] charFeed = {2};
        int[] charSpacing = {1};
        int[] cblockset = {7,4,27,113}; // 7, 4, ESC, 'q'
        int[] bold = {3};
        int[] underline = {27,81};
        
        CommandBuilder builder = new CommandBuilder();
        // The preamble and the block set are always sent first. The optional bold, underline,
        // width and height bytes follow them.
        builder.add(ByteUtils.multiIntToByteArray(preamble));
        builder.add(ByteUtils.multiIntToByteArray(cblockset));
        
        if(font.getEmphasized()) {
            builder.add(ByteUtils.multiIntToByteArray(bold));
            Logger.log("Font - Bold");
        }
        if(font.getUnderline()) {
            builder.add(ByteUtils.multiIntToByteArray(underline));
            Logger.log("Font - Underline");
        }
        // Only whether width and height are nonzero matters here. Their actual values are never
        // sent.
        if(font.getCharWidth() != 0) {
            builder.add(ByteUtils.multiIntToByteArray(charFeed));
        }
        if(font.getCharHeight() != 0) {
            builder.add(ByteUtils.multiIntToByteArray(charSpacing));
        }
        
        return builder.toBytes();
    }
    
    /**
     * Compone un array di byte in forma di comando per il dispositivo.
     *
     * @param font Parametri del font da cui generare il comando.
     * @param leftMargin Margine sinistro, inviato come byte basso e byte alto.
     * @param printAreaWidth Larghezza dell'area di stampa, inviata come byte basso e byte alto;
     *                       con -1 il comando non viene inviato.
     * @return Il comando pronto per il dispositivo.
     */
    public static byte[] buildFontCommand(PrinterFont font, int leftMargin, int printAreaWidth)
    {    
        // valori della larghezza (nibble alto) e dell'altezza (nibble basso) dei caratteri
        int[] widthCodes  = {0, 16, 32, 48, 64, 80, 96, 112};
        // Width and height must each be 0 to 7, or the lookup goes out of bounds. Width 2 and
        // height 1 give a size byte of 32 | 1 = 33.
        int[] heightCodes = {0,  1,  2,  3,  4,  5,  6,   7};
        
        // font style
        int typeB        = 1;
        int bold         = 8;
        int italic       = 64;
        int underline    = 128;
        
        // Each enabled attribute sets its own bit in one style byte. Bold plus underline gives 8 |
        // 128 = 136.
        int style = 0;

        CommandBuilder builder = new CommandBuilder();
        
        // type B
        if(font.getCharFontType() != 0) {
            style |= typeB;
            Logger.log("Font - Type B");
        }
    
        // emphasized
        if(font.getEmphasized()) {
            style |= bold;
            Logger.log("Font - Bold");
        }
    
        // italic
        if(font.getItalic()) {
            style |= italic;
            Logger.log("Font - Italic");
        }
    
        // underline
        if(font.getUnderline()) {
            style |= underline;
            Logger.log("Font - Underline");
        }
        
        builder.add(ByteUtils.multiIntToByteArray(CommandCodes.FONT_STYLE_COMMAND, style));
    
        // justification
        builder.add(ByteUtils.multiIntToByteArray(CommandCodes.FONT_JUSTIFY_COMMAND, font.getJustification()));
    
        // chars size
        int charSize = heightCodes[font.getCharHeight()] | widthCodes[font.getCharWidth()];
        Logger.log("Font - Size " + charSize);
        builder.add(ByteUtils.multiIntToByteArray(CommandCodes.FONT_SIZE_COMMAND, charSize));
        
        // The margin goes out low byte first, then high byte. For example, 300 is sent as 44, 1.
        builder.add(ByteUtils.multiIntToByteArray(CommandCodes.LEFT_MARGIN_COMMAND, leftMargin & 0xff, leftMargin >> 8));
        
        // A width of -1 means no print area width command is sent. Any other value is sent as low
        // byte, then high byte.
        if(printAreaWidth != -1)
        {
            builder.add(ByteUtils.multiIntToByteArray(CommandCodes.PRINT_AREA_WIDTH_COMMAND, printAreaWidth & 0xff, printAreaWidth >> 8));
        }
    
        // set line spacing
        int lineSpacing = font.getLineSpacing();
        Logger.log("Font - Line Spacing " + lineSpacing);
        builder.add(ByteUtils.multiIntToByteArray(CommandCodes.FONT_FEED_COMMAND, lineSpacing));
        
        return builder.toBytes();
    }
}
