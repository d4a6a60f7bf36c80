/*
 * Defines what each printer model must provide: int codes for image placement and width, barcode
 * types, justification and readable-text position, plus abstract operations for the connection,
 * status, paper handling, text, images, barcodes and the scanner. Placement codes share one
 * parameter: zero or positive values are dot offsets and negative ones name a fixed choice.
 * SetMainClass ties an instance to the CustomAndroidAPI that returned it. Failures come back as
 * CustomException with its numeric code.
 */
package it.custom.printer.api.android;

import android.graphics.Bitmap;

/**
 * A printer, as CustomAndroidAPI hands it back for the model that answered.
 */
public abstract class CustomPrinter
{
	/**
	 * Left is offset 0, while centre and right are negative so they never clash with a dot offset.
	 * Bitmap2 reads the same values: with a 576-dot page and a 400-dot image, -1 gives offset (576
	 * - 400) / 2 = 88 and -2 gives 176; any other negative value is code 2.
	 */
	public static final int IMAGE_ALIGN_TO_LEFT = 0;
	public static final int IMAGE_ALIGN_TO_CENTER = -1;
	public static final int IMAGE_ALIGN_TO_RIGHT = -2;
	/**
	 * Bitmap2 shrinks the image to the page width for any option other than 0, keeping the aspect
	 * ratio. For example, an 800 x 400 bitmap with FIT_PAGE on a 576-dot page prints 576 wide and
	 * 400 * 576 / 800 = 288 tall.
	 */
	public static final int IMAGE_WIDTH_ASIS = 0;
	public static final int IMAGE_WIDTH_FIT_PAGE = 1;
	public static final int IMAGE_WIDTH_TO_IMGWIDTH = 2;

	/** Barcode justification: left, centre, right. */
	public static final int BARCODE_ALIGN_TO_LEFT = 0;
	/**
	 * These are the same numbers as the image alignments, so a barcode position can also be a
	 * plain dot offset.
	 */
	public static final int BARCODE_ALIGN_TO_CENTER = -1;
	public static final int BARCODE_ALIGN_TO_RIGHT = -2;
	/** Human-readable text: none, above, below, both. */
	public static final int BARCODE_HRI_NONE = 0;
	public static final int BARCODE_HRI_TOP = 1;
	public static final int BARCODE_HRI_BOTTOM = 2;
	/**
	 * TOPBOTTOM equals TOP | BOTTOM (1 | 2 = 3), so each position can be tested as its own bit.
	 */
	public static final int BARCODE_HRI_TOPBOTTOM = 3;

	/** 1D barcode types; ITF (-6) and CODE128 (-9) are also the ones the scanner can verify. */
	public static final int BARCODE_TYPE_UPCA = -1;
	/**
	 * BarcodeEncoder maps these values to ZXing writers, sending UPC-A through EAN-13 with a
	 * leading 0. Any value outside -1 to -9 is rejected with code 2, as is data that the type
	 * can't encode.
	 */
	public static final int BARCODE_TYPE_UPCE = -2;
	public static final int BARCODE_TYPE_EAN13 = -3;
	public static final int BARCODE_TYPE_EAN8 = -4;
	public static final int BARCODE_TYPE_CODE39 = -5;
	public static final int BARCODE_TYPE_ITF = -6;
	public static final int BARCODE_TYPE_CODABAR = -7;
	public static final int BARCODE_TYPE_CODE93 = -8;
	public static final int BARCODE_TYPE_CODE128 = -9;

	/** 2D barcode types. */
	public static final int BARCODE_TYPE_QRCODE = -101;
	public static final int BARCODE_TYPE_PDF417 = -102;
	public static final int BARCODE_TYPE_DATAMATRIX = -103;
	public static final int BARCODE_TYPE_AZTEC = -104;

	/**
	 * Stays null until SetMainClass is called; nothing in this class reads it.
	 */
	private CustomAndroidAPI mainClass = null;

	/** Links the printer to the CustomAndroidAPI that opened it. */
	public void SetMainClass(CustomAndroidAPI mainClass)
	{
		this.mainClass = mainClass;
	}

	public abstract void close() throws CustomException;
	public abstract int getCommPortType() throws CustomException;
	public abstract boolean isPrintAvailable();
	public abstract boolean isScannerAvailable();
	public abstract boolean isVeriprintAvailable();
	public abstract boolean isPrinterOnline() throws CustomException;
	public abstract String getAPIVersion() throws CustomException;
	public abstract String getFirmwareVersion() throws CustomException;
	public abstract int getPrinterId() throws CustomException;
	public abstract byte[] getPrinterFullStatusBuffer() throws CustomException;
	/**
	 * PrinterStatus fills one flag from each of the 32 bits of the status word, with the first
	 * byte in the lowest bits.
	 */
	public abstract PrinterStatus getPrinterFullStatus() throws CustomException;
	public abstract long getReadTimeout() throws CustomException;
	public abstract long getWriteTimeout() throws CustomException;
	public abstract void setReadTimeout(int msecs) throws CustomException;
	public abstract void setWriteTimeout(int msecs) throws CustomException;
	public abstract int[] readData() throws CustomException;
	public abstract void clearReadBuffer() throws CustomException;
	public abstract void writeData(byte[] data) throws CustomException;
	public abstract void writeData(int[] data) throws CustomException;
	public abstract void writeData(int[] data, int offset, int nBytes) throws CustomException;
	public abstract void writeData(byte[] data, int offset, int nBytes) throws CustomException;
	public abstract void resetHardware() throws CustomException;
	public abstract void clearPrinterQueue() throws CustomException;
	public abstract void feed(int nFeeds) throws CustomException;
	public abstract void cut(int cutType) throws CustomException;
	public abstract void eject(int ejectType) throws CustomException;
	public abstract void ejectWithTimeout(int ejectType, int dwTimeOutms) throws CustomException;
	public abstract void present(int presentMM) throws CustomException;
	public abstract void align(int alignType) throws CustomException;
	public abstract void openCashDrawer(int drawerType, int dwTimeOn, int dwTimeOff) throws CustomException;
	public abstract String getPrinterName();
	public abstract String getPrinterInfo();
	public abstract int getPageWidth();
	public abstract void setPageWidth(int iNewPageWith) throws CustomException;
	public abstract int getResolution();
	/**
	 * Prints a bitmap as black and white dots.
	 *
	 * @param leftAlign   dot offset from the left edge (0 up), or IMAGE_ALIGN_TO_CENTER (-1) or
	 *                    IMAGE_ALIGN_TO_RIGHT (-2)
	 * @param widthOption IMAGE_WIDTH_ASIS (0) prints the bitmap at its own width, cut at the page
	 *                    width; IMAGE_WIDTH_FIT_PAGE (1, what printImage(image) uses) prints it at
	 *                    its own width, scaled down when wider than the page;
	 *                    IMAGE_WIDTH_TO_IMGWIDTH (2) scales it to imgWidth dots, at most the page
	 * @param imgWidth    the width in dots for IMAGE_WIDTH_TO_IMGWIDTH, otherwise not read
	 * @return false when the image was wholly white and ignoreWhiteImages(true) sent nothing
	 */
	public abstract boolean printImage(Bitmap image, int leftAlign, int widthOption, int imgWidth) throws CustomException;
	public abstract boolean printImage(Bitmap image) throws CustomException;
	public abstract void printBarcode(String brcText, int brcType, int brcHriType, int brcJustification, int brcWidth, int brcHeight) throws CustomException;
	public abstract void printBarcode(byte[] brcData, int nBytes, int brcType, int brcHriType, int brcJustification, int brcWidth, int brcHeight) throws CustomException;
	public abstract void printBarcode2D(String brcText, int brcType, int brcJustification, int brcWidth) throws CustomException;
	public abstract void printBarcode2D(byte[] brcData, int nBytes, int brcType, int brcJustification, int brcWidth) throws CustomException;
	/**
	 * With ignoreWhite, Bitmap2 drops blank rows and, in roll mode, feeds them as dots instead. An
	 * image with no black row sends nothing at all and reports a height of 0.
	 */
	public abstract void ignoreWhiteImages(boolean bIgnore) throws CustomException;
	public abstract void setPageModeToRoll(boolean bRollMode) throws CustomException;
	public abstract void setGrModeToBlackWhite(int iType, int[] iArgs) throws CustomException;
	/**
	 * PrinterFont rejects a char width or height outside 0-7 with code 2 when it is set, so any
	 * font passed here already holds sizes in range.
	 */
	public abstract void printText(String text, int leftAlign, int printWidth, PrinterFont font) throws CustomException;
	public abstract void printText(String text, PrinterFont font) throws CustomException;
	public abstract void printText(String text) throws CustomException;
	public abstract void printTextLF(String text, int leftAlign, int printWidth, PrinterFont font) throws CustomException;
	public abstract void printTextLF(String text, PrinterFont font) throws CustomException;
	public abstract void printTextLF(String text) throws CustomException;
	public abstract byte[] scannerGetFullStatusBuffer() throws CustomException;
	/**
	 * ScannerStatus decodes its 32 bits the same way PrinterStatus does, first byte lowest.
	 */
	public abstract ScannerStatus scannerGetFullStatus() throws CustomException;
	public abstract void scannerFeeder(int iFeeder) throws CustomException;
	/**
	 * ScannerImage keeps its own copy of the info bytes, and getImageInfo returns a fresh copy on
	 * each call, so callers can't change the stored bytes.
	 */
	public abstract ScannerImage scannerGetImage(int iImageType, boolean bCropImage) throws CustomException;
	public abstract Bitmap scannerGetImageVeriprint() throws CustomException;
	public abstract boolean scannerPrintBarcodeAndVerify(String brcText, int brcType, int brcHriType, int brcJustification, int brcWidth, int brcHeight) throws CustomException;
	public abstract boolean scannerPrintBarcodeAndVerify(byte[] brcData, int nBytes, int brcType, int brcHriType, int brcJustification, int brcWidth, int brcHeight) throws CustomException;
	public abstract int scannerGetImageScannedID() throws CustomException;
	public abstract void scannerSetSearchType(int iSearchTypes, boolean bSaveToRam) throws CustomException;
	public abstract void scannerSetEndScanMovement(int iAutoMType) throws CustomException;
	public abstract void scannerEject(int iEjectType) throws CustomException;
	public abstract void scannerCleanBuffers() throws CustomException;
	/**
	 * ScannerCardData copies the raw answer. Its card type is the first byte, and its data is
	 * everything after the three-byte header.
	 */
	public abstract ScannerCardData scannerGetCardData() throws CustomException;
	public abstract byte[] scannerGetBarcode() throws CustomException;
	public abstract void scannerVoidTicket(Bitmap image, int iOffset) throws CustomException;
	public abstract void scannerVoidBarcode(Bitmap image) throws CustomException;
	public abstract int[] scannerGetThresholds() throws CustomException;
	public abstract void scannerSetThresholds(int ithHW, int ithSW) throws CustomException;
	public abstract boolean scannerProgramTickets(byte[] bBufferTicketsFile, boolean bSaveOnlyToRam) throws CustomException;
}
