package it.custom.printer.api.android.info;

/**
 * Informazioni generali sulla libreria.
 */
public class PrinterInfo {
    /** Versione della libreria. */
    public static final String version = "2.97";

    /** Codice prodotto del dispositivo. */
    static final String productCode = "01SW0000000134";
}
