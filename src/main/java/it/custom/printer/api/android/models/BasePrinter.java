/*
 * Implements the printer and scanner operations shared by every model on top of one Connection,
 * and leaves model-specific actions such as cut, eject, present and align to subclasses. Firmware
 * version, status, reset and queue clearing pick one of three routes when the connection is open:
 * a USB control read for connection type 2, a UDP request for type 1, or otherwise a command
 * written to the stream and answered through writeAndRead. Printer and scanner status bytes are
 * cached for 500 ms in shared fields. The features parser, filled by loadPrinterFeatures, gates
 * veriprint and void operations, so it must be loaded before them. Text, barcodes and images go
 * through private helpers that check the connection is not busy and call flush. The helpers then
 * stream font commands or bitmap data and can poll status until printing ends.
 */
package it.custom.printer.api.android.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.PrinterFont;
import it.custom.printer.api.android.PrinterStatus;
import it.custom.printer.api.android.ScannerCardData;
import it.custom.printer.api.android.ScannerImage;
import it.custom.printer.api.android.ScannerStatus;
import it.custom.printer.api.android.barcode.Barcode2DRenderer;
import it.custom.printer.api.android.barcode.BarcodeEncoder;
import it.custom.printer.api.android.font.CodePageTables;
import it.custom.printer.api.android.font.FontCommands;
import it.custom.printer.api.android.font.TextEncoder;
import it.custom.printer.api.android.image.Bitmap2;
import it.custom.printer.api.android.image.Bitmap2.BitmapCompression;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.network.CommandCodes;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.EthernetConnection;
import it.custom.printer.api.android.network.UsbConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuilder;
import it.custom.printer.api.android.util.Config;
import it.custom.printer.api.android.util.StatusParser;

import java.util.Arrays;

/**
 * Public operations first test printAvailable or scannerAvailable and throw CustomException code 9
 * when that capability is off, before any bytes are sent.
 */
abstract class BasePrinter extends CustomPrinter {
    public static final String API_VERSION = "2.97";
    /**
     * When false, loadPrinterFeatures does not query the device and installs an empty StatusParser
     * instead.
     */
    public boolean getFeaturesSupported;
    /**
     * When false, loadPrintWidth returns its default argument without sending the head-width
     * request.
     */
    public boolean printWidthSupported;
    public String printerName;
    /**
     * Four-byte cache for scannerGetFullStatusBuffer. Its timestamp starts at 0, so the first call
     * always goes to the device, because the current time minus 0 is far above 500 ms.
     */
    protected byte[] lastScannerStatusBytes;
    protected long lastScannerStatusTime;
    protected Connection connection = null;
    /**
     * Font used by the printText and printTextLF overloads that take no font. The overloads that
     * take a font store it here only after printing succeeds, so the last explicit font becomes
     * the default for later calls.
     */
    protected PrinterFont font = new PrinterFont();
    public int pageWidth;
    public int printDensity;
    public int resolution;
    /**
     * Time in ms of the last successful device status read. Together with lastStatusBytes it lets
     * getPrinterFullStatusBuffer answer repeated calls within 500 ms without traffic.
     */
    protected long lastStatusTime = 0;
    protected byte[] lastStatusBytes = new byte[4];
    /**
     * Stays null until loadPrinterFeatures runs. After that it is never null, because a failed
     * query installs an empty parser. Its status6Bit3 flag gates the veriprint paths and
     * status7Bit3 gates the void-printing paths.
     */
    protected StatusParser features = null;
    /**
     * Character translation table handed to TextEncoder.encode on every text print.
     */
    public int[][] charMap = CodePageTables.getDefault();
    public boolean invertImage;
    public BitmapCompression imageSettings;
    /**
     * Barcode types accepted by printVerifiedBarcode. While it is null, that method throws code 9
     * for every request.
     */
    protected int[] barcodeTypes = null;
    protected int commPortType = -1;
    protected int commPortId = -1;
    /**
     * Passed to Bitmap2.printBitmapData by printBitmap. It is set through ignoreWhiteImages.
     */
    protected boolean ignoreWhite = false;
    /**
     * Graphics mode and its arguments, set by setGrModeToBlackWhite and forwarded with every image
     * printed through printBitmap.
     */
    protected int grMode = 0;
    protected int[] grArgs = null;
    /**
     * Capability flags tested at the top of the print and scanner methods. Printing starts enabled
     * and scanning starts disabled.
     */
    public boolean printAvailable = true;
    public boolean scannerAvailable = false;
    /**
     * Both values are forwarded to every Bitmap2 call in this class. rollMode is changed through
     * setPageModeToRoll.
     */
    protected boolean dithering = true;
    protected boolean rollMode = false;


    /**
     * Only stores the port type and connection. It sends nothing, so features stays null and
     * pageWidth, resolution and printerName keep their Java defaults until they are assigned
     * elsewhere.
     */
    public BasePrinter(int iCommunicationPortType, Connection connObj) {
        getFeaturesSupported = false;
        printWidthSupported = false;
        lastScannerStatusBytes = new byte[4];
        lastScannerStatusTime = 0L;
        commPortType = iCommunicationPortType;
        connection = connObj;
    }

    /**
     * Closes the underlying connection. A null connection here raises a NullPointerException
     * rather than a CustomException.
     */
    @Override
    public void close() throws CustomException {
        connection.close();
    }

    /**
     * Reports the connection's own type rather than the commPortType field. A null connection is
     * reported as code 3.
     */
    @Override
    public int getCommPortType() throws CustomException {
        if (connection == null) {
            throw new CustomException(3L);
        } else {
            return connection.getConnectionType();
        }
    }

    @Override
    public boolean isPrintAvailable() {
        return printAvailable;
    }

    @Override
    public boolean isScannerAvailable() {
        return scannerAvailable;
    }

    /**
     * Makes up to five attempts through readPrinterFeatures. Each attempt that throws, including
     * one with no answer after 500 ms of silence, counts as one try. After the fifth failure, or
     * when the feature query is unsupported, features gets an empty StatusParser, so later code
     * can always dereference it.
     */
    public void loadPrinterFeatures() {
        if (!getFeaturesSupported) {
            Logger.log("This printer doesn't supports GET PRINTER FEATURES...");
            features = new StatusParser();
        } else {
            int iTries = 0;

            while (iTries < 5) {
                try {
                    features = readPrinterFeatures();
                    Logger.log("GET PRINTER FEATURES... OK");
                    return;
                } catch (Exception e) {
                    ++iTries;
                }
            }

            Logger.log("GET PRINTER FEATURES... FAILS");
            features = new StatusParser();
        }
    }

    /**
     * Uses the same five-attempt pattern as loadPrinterFeatures. It returns the device's head
     * width, or iDefaultWidth when the query is unsupported or every attempt fails. It does not
     * assign pageWidth itself; the caller decides what to do with the value.
     */
    public int loadPrintWidth(int iDefaultWidth) {
        if (!printWidthSupported) {
            Logger.log("This printer doesn't supports GET PRINT WIDTH so use the default value " + iDefaultWidth);
            return iDefaultWidth;
        } else {
            int iTries = 0;

            while (iTries < 5) {
                try {
                    int iHeadWidth = readHeadWidth();
                    Logger.log("GET PRINT WIDTH... OK");
                    return iHeadWidth;
                } catch (Exception e) {
                    ++iTries;
                }
            }

            Logger.log("GET PRINT WIDTH... FAILS");
            return iDefaultWidth;
        }
    }

    /**
     * The catch also covers features still being null before loadPrinterFeatures has run. In that
     * case the method returns false instead of propagating the exception.
     */
    @Override
    public boolean isVeriprintAvailable() {
        try {
            if (features.status6Bit3) {
                return true;
            } else {
                Logger.logError("No veriprint Found...");
                return false;
            }
        } catch (Exception e) {
            Logger.logError("Error during Get Printer Features...");
            return false;
        }
    }

    /**
     * The do-while body runs once, because iTries reaches 1 after the first pass. A
     * CustomException from the status read is swallowed, followed by a 100 ms pause and false.
     * Because getPrinterFullStatusBuffer serves cached bytes for 500 ms, a recent successful read
     * counts as online without contacting the device.
     */
    @Override
    public boolean isPrinterOnline() throws CustomException {
        int iTries = 0;

        do {
            try {
                if (getPrinterFullStatus() != null) {
                    return true;
                }
            } catch (CustomException e) {
            }

            ++iTries;

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        } while (iTries < 1);

        return false;
    }

    @Override
    public String getAPIVersion() throws CustomException {
        return API_VERSION;
    }

    /**
     * On USB or Ethernet the reply must be exactly four bytes, otherwise code 4 is thrown. When
     * the connection is not open, or its type is neither 1 nor 2, the stream route is used. Both
     * routes build the String with the platform default charset.
     */
    @Override
    public String getFirmwareVersion() throws CustomException {
        byte[] bData;
        if (connection.isConnected()) {
            if (connection.getConnectionType() == 2) {
                bData = ((UsbConnection) connection).controlRead(CommandCodes.USB_FIRMWARE_VERSION);
                if (bData != null && bData.length == 4) {
                    return new String(bData);
                } else {
                    throw new CustomException(4L);
                }
            }

            if (connection.getConnectionType() == 1) {
                bData = ((EthernetConnection) connection).sendUdpRequest(CommandCodes.ETH_FIRMWARE_VERSION);
                if (bData != null && bData.length == 4) {
                    return new String(bData);
                } else {
                    throw new CustomException(4L);
                }
            }
        }

        bData = ByteUtils.toBytes(CommandCodes.GET_FIRMWARE_VERSION);
        // Draining input first keeps stale bytes from an earlier exchange from being read as the
        // four-byte version reply.
        clearReadBuffer();
        bData = writeAndRead(bData, 4);
        return new String(bData);
    }

    /**
     * The input buffer is drained first so that leftovers are not mixed into the identifier reply
     * read by the connection.
     */
    @Override
    public int getPrinterId() throws CustomException {
        clearReadBuffer();
        return connection.getPrinterId();
    }

    public int getPrinterIdAlt() throws CustomException {
        clearReadBuffer();
        return connection.getPrinterIdAlt();
    }

    /**
     * Returns the four status bytes that follow the two-byte header of a six-byte reply. A
     * successful device read refreshes lastStatusTime and lastStatusBytes, and every failure
     * throws code 4 and leaves the cache unchanged, so the next call asks the device again.
     */
    @Override
    public byte[] getPrinterFullStatusBuffer() throws CustomException {
        String sMsg = "";
        byte[] bData = null;
        // Status read less than 500 ms ago: answer from the cache
        if (System.currentTimeMillis() - lastStatusTime < 500L) {
            for (int l = 0; l < 4; ++l) {
                sMsg = sMsg + " " + ByteUtils.toHex(lastStatusBytes[l]);
            }

            Logger.log("Status(F) :" + sMsg);
            // Callers receive the lastStatusBytes array itself, so its contents change when a
            // later device read refreshes the cache.
            return lastStatusBytes;
        } else {
            int i;
            byte[] bStatus;
            // An open connection of type 2 or 1 answers through its control channel. Any other
            // case falls through to the stream command at the end.
            if (connection.isConnected()) {
                if (connection.getConnectionType() == 2) {
                    bData = ((UsbConnection) connection).controlRead(CommandCodes.USB_GET_STATUS);
                    // The control reply must be exactly six bytes: two header bytes and four
                    // status bytes. A null or other-length reply is rejected before the header is
                    // examined.
                    if (bData == null || bData.length != 6) {
                        throw new CustomException(4L);
                    }

                    // A valid answer starts with 0x10 0x0F followed by the four status bytes
                    if (bData[0] == 16 && bData[1] == 15) {
                        bStatus = new byte[4];
                        System.arraycopy(bData, 2, bStatus, 0, 4);

                        for (i = 0; i < 4; ++i) {
                            sMsg = sMsg + " " + ByteUtils.toHex(bStatus[i]);
                        }

                        Logger.log("Status :" + sMsg);
                        // Stamping the time and copying into the cache lets calls within the next
                        // 500 ms skip the device. The returned bStatus is a fresh array, separate
                        // from the cache.
                        lastStatusTime = System.currentTimeMillis();
                        System.arraycopy(bStatus, 0, lastStatusBytes, 0, 4);
                        return bStatus;
                    }

                    // A header mismatch logs all six raw bytes before failing, so the log shows
                    // what the device sent.
                    for (i = 0; i < 6; ++i) {
                        sMsg = sMsg + " " + ByteUtils.toHex(bData[i]);
                    }

                    Logger.log("Wrong Status buffer returned :" + sMsg);
                    throw new CustomException(4L);
                }

                if (connection.getConnectionType() == 1) {
                    bData = ((EthernetConnection) connection).sendUdpRequest(CommandCodes.ETH_GET_STATUS);
                    if (bData == null || bData.length != 6) {
                        throw new CustomException(4L);
                    }

                    if (bData[0] == 16 && bData[1] == 15) {
                        bStatus = new byte[4];
                        System.arraycopy(bData, 2, bStatus, 0, 4);

                        for (i = 0; i < 4; ++i) {
                            sMsg = sMsg + " " + ByteUtils.toHex(bStatus[i]);
                        }

                        Logger.log("Status :" + sMsg);
                        lastStatusTime = System.currentTimeMillis();
                        System.arraycopy(bStatus, 0, lastStatusBytes, 0, 4);
                        return bStatus;
                    }

                    for (i = 0; i < 6; ++i) {
                        sMsg = sMsg + " " + ByteUtils.toHex(bData[i]);
                    }

                    Logger.log("Wrong Status buffer returned :" + sMsg);
                    throw new CustomException(4L);
                }
            }

            // Stream route: used when the connection is not open or its type matches neither
            // control route. Its reply goes through the same header check as the control routes.
            bData = ByteUtils.toBytes(CommandCodes.GET_STATUS);
            clearReadBuffer();
            bData = writeAndRead(bData, 6);
            if (bData == null) {
                throw new CustomException(4L);
            } else if (bData[0] == 16 && bData[1] == 15) {
                bStatus = new byte[4];
                System.arraycopy(bData, 2, bStatus, 0, 4);

                for (i = 0; i < 4; ++i) {
                    sMsg = sMsg + " " + ByteUtils.toHex(bStatus[i]);
                }

                Logger.log("Status :" + sMsg);
                lastStatusTime = System.currentTimeMillis();
                System.arraycopy(bStatus, 0, lastStatusBytes, 0, 4);
                return bStatus;
            } else {
                for (i = 0; i < 6; ++i) {
                    sMsg = sMsg + " " + ByteUtils.toHex(bData[i]);
                }

                Logger.log("Wrong Status buffer returned :" + sMsg);
                throw new CustomException(4L);
            }
        }
    }

    /**
     * toStatusValue folds the four bytes into one long for PrinterStatus. The extra
     * clearReadBuffer drops any bytes that arrived after the status reply.
     */
    @Override
    public PrinterStatus getPrinterFullStatus() throws CustomException {
        byte[] bData = getPrinterFullStatusBuffer();
        clearReadBuffer();
        long status = ByteUtils.toStatusValue(bData);
        Logger.log("Status :" + ByteUtils.toHex(status));
        return PrinterStatus.FillPrinterStatusFromPrinterFullStatus(status);
    }

    /**
     * Reads status over the same three routes but neither consults nor updates the 500 ms cache.
     * The print-completion loops therefore see the device's current state on every poll. On the
     * stream route, bytes 2 to 5 of the six-byte reply are taken as status.
     */
    private byte[] readStatusBytes() throws CustomException {
        String sMsg = "";
        byte[] bData = null;
        byte[] bStatus;
        int i;
        if (connection.isConnected()) {
            if (connection.getConnectionType() == 2) {
                bData = ((UsbConnection) connection).controlRead(CommandCodes.USB_GET_STATUS);
                if (bData == null || bData.length != 6) {
                    throw new CustomException(4L);
                }

                if (bData[0] == 16 && bData[1] == 15) {
                    bStatus = new byte[4];
                    System.arraycopy(bData, 2, bStatus, 0, 4);

                    for (i = 0; i < 4; ++i) {
                        sMsg = sMsg + " " + ByteUtils.toHex(bStatus[i]);
                    }

                    Logger.log("Status : " + sMsg);
                    return bStatus;
                }

                for (i = 0; i < 6; ++i) {
                    sMsg = sMsg + " " + ByteUtils.toHex(bData[i]);
                }

                Logger.log("Wrong Status buffer returned :" + sMsg);
                throw new CustomException(4L);
            }

            if (connection.getConnectionType() == 1) {
                bData = ((EthernetConnection) connection).sendUdpRequest(CommandCodes.ETH_GET_STATUS);
                if (bData == null || bData.length != 6) {
                    throw new CustomException(4L);
                }

                if (bData[0] == 16 && bData[1] == 15) {
                    bStatus = new byte[4];
                    System.arraycopy(bData, 2, bStatus, 0, 4);

                    for (i = 0; i < 4; ++i) {
                        sMsg = sMsg + " " + ByteUtils.toHex(bStatus[i]);
                    }

                    Logger.log("Status : " + sMsg);
                    return bStatus;
                }

                for (i = 0; i < 6; ++i) {
                    sMsg = sMsg + " " + ByteUtils.toHex(bData[i]);
                }

                Logger.log("Wrong Status buffer returned :" + sMsg);
                throw new CustomException(4L);
            }
        }

        bData = ByteUtils.toBytes(CommandCodes.GET_STATUS);
        clearReadBuffer();
        bData = writeAndRead(bData, 6);
        if (bData == null) {
            throw new CustomException(4L);
        } else {
            bStatus = new byte[4];
            System.arraycopy(bData, 2, bStatus, 0, 4);

            for (i = 0; i < 4; ++i) {
                sMsg = sMsg + " " + ByteUtils.toHex(bStatus[i]);
            }

            Logger.log("Status : " + sMsg);
            return bStatus;
        }
    }

    /**
     * Uncached counterpart of getPrinterFullStatus. printBitmap, printBarcodeData and
     * printBarcode2D2 use it to poll spooling and paper movement.
     */
    private PrinterStatus readPrinterStatus() throws CustomException {
        byte[] bData = readStatusBytes();
        clearReadBuffer();
        long status = ByteUtils.toStatusValue(bData);
        Logger.log("Status :" + ByteUtils.toHex(status));
        return PrinterStatus.FillPrinterStatusFromPrinterFullStatus(status);
    }

    @Override
    public long getReadTimeout() throws CustomException {
        return connection.readTimeout;
    }

    @Override
    public long getWriteTimeout() throws CustomException {
        return connection.writeTimeout;
    }

    /**
     * Accepts 50 to 30000 ms inclusive. For example, 40 or 30001 throws code 2 and leaves the
     * timeout unchanged. The value also bounds the polling loop in readData.
     */
    @Override
    public void setReadTimeout(int msecs) throws CustomException {
        if (msecs >= 50 && msecs <= 30000) {
            connection.readTimeout = msecs;
        } else {
            throw new CustomException(2L);
        }
    }

    /**
     * Same range rule as setReadTimeout, applied to the connection's write timeout.
     */
    @Override
    public void setWriteTimeout(int msecs) throws CustomException {
        if (msecs >= 50 && msecs <= 30000) {
            connection.writeTimeout = msecs;
        } else {
            throw new CustomException(2L);
        }
    }

    /**
     * Polls connection.read until a non-empty chunk arrives or readTimeout ms have passed since
     * entry, and returns null on timeout. Each byte is widened to an unsigned int: byte -1 becomes
     * 255 and -128 becomes 128.
     */
    @Override
    public int[] readData() throws CustomException {
        long start = System.currentTimeMillis();
        long now = start;

        byte[] bRet;
        do {
            bRet = connection.read();
            if (bRet != null && bRet.length != 0) {
                int[] iRet = new int[bRet.length];

                for (int i = 0; i < bRet.length; ++i) {
                    iRet[i] = ByteUtils.toUnsigned(bRet[i]);
                }

                return iRet;
            }

            now = System.currentTimeMillis();
        } while (start + connection.readTimeout >= now);

        return null;
    }

    @Override
    public void clearReadBuffer() throws CustomException {
        connection.clearInput();
    }

    /**
     * All four writeData overloads and the writeBytes and writeInts helpers end in the byte[]
     * version with an offset, which does the bounds check.
     */
    @Override
    public void writeData(byte[] data) throws CustomException {
        writeData(data, 0, data.length);
    }

    @Override
    public void writeData(int[] data) throws CustomException {
        writeData(data, 0, data.length);
    }

    public void writeBytes(byte[] bData, int iSz) throws CustomException {
        writeData(bData, 0, iSz);
    }

    public void writeInts(int[] iData, int iSz) throws CustomException {
        writeData(iData, 0, iSz);
    }

    /**
     * The whole int array is converted to bytes first. The offset and count are then applied to
     * the converted bytes.
     */
    @Override
    public void writeData(int[] data, int offset, int nBytes) throws CustomException {
        byte[] bData = ByteUtils.toBytes(data);
        writeData(bData, offset, nBytes);
    }

    /**
     * Rejects a slice that runs past the end. For example, length 10, offset 4 and nBytes 7 gives
     * 11, which is greater than 10 and throws code 2. A valid slice is copied into a new array of
     * exactly nBytes bytes, so only that part is written.
     */
    @Override
    public void writeData(byte[] data, int offset, int nBytes) throws CustomException {
        if (nBytes + offset > data.length) {
            throw new CustomException(2L, "Number of bytes > buffer size");
        } else {
            byte[] bOut = new byte[nBytes];

            for (int i = 0; i < nBytes; ++i) {
                bOut[i] = data[i + offset];
            }

            connection.write(bOut);
        }
    }

    /**
     * The control routes count as done only when the reply is a single byte 6. Any other reply, or
     * a closed or other-type connection, falls through to writing the RESET command on the stream.
     * Every route closes the connection and then waits one second; an interrupt during that wait
     * is ignored.
     */
    @Override
    public void resetHardware() throws CustomException {
        byte[] bData;
        if (connection.isConnected()) {
            if (connection.getConnectionType() == 2) {
                bData = ((UsbConnection) connection).controlRead(CommandCodes.USB_RESET);
                if (bData != null && bData.length == 1 && bData[0] == 6) {
                    connection.close();

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }

                    return;
                }
            } else if (connection.getConnectionType() == 1) {
                bData = ((EthernetConnection) connection).sendUdpRequest(CommandCodes.ETH_RESET);
                if (bData != null && bData.length == 1 && bData[0] == 6) {
                    connection.close();

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }

                    return;
                }
            }
        }

        bData = ByteUtils.toBytes(CommandCodes.RESET);
        connection.write(bData);
        connection.close();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }

    }

    /**
     * Like resetHardware, a single-byte 6 reply ends the control route. Anything else falls back
     * to writing CLEAR_QUEUE on the stream. The connection stays open afterwards.
     */
    @Override
    public void clearPrinterQueue() throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            byte[] bData;
            if (connection.isConnected()) {
                if (connection.getConnectionType() == 2) {
                    bData = ((UsbConnection) connection).controlRead(CommandCodes.USB_CLEAR_QUEUE);
                    if (bData != null && bData.length == 1 && bData[0] == 6) {
                        return;
                    }
                } else if (connection.getConnectionType() == 1) {
                    bData = ((EthernetConnection) connection).sendUdpRequest(CommandCodes.ETH_CLEAR_QUEUE);
                    if (bData != null && bData.length == 1 && bData[0] == 6) {
                        return;
                    }
                }
            }

            bData = ByteUtils.toBytes(CommandCodes.CLEAR_QUEUE);
            connection.write(bData);
        }
    }

    // Called before each print job; does nothing here, subclasses may override it
    public void flush() throws CustomException {
    }

    /**
     * Sends nFeeds copies of the first byte of CommandCodes.FEED in one write; for example, 3
     * feeds write three identical bytes. Zero or negative counts throw code 2 before anything is
     * sent.
     */
    @Override
    public void feed(int nFeeds) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else if (nFeeds <= 0) {
            throw new CustomException(2L, "Number of Feeds must be > 0");
        } else {
            byte[] bData = new byte[nFeeds];

            for (int i = 0; i < nFeeds; ++i) {
                bData[i] = ByteUtils.toByte(CommandCodes.FEED[0]);
            }

            connection.write(bData);
        }
    }

    /**
     * Both branches throw code 9 and differ only in the logged message, so a model has to override
     * this to cut. eject, ejectWithTimeout, present, align and openCashDrawer below follow the
     * same shape.
     */
    @Override
    public void cut(int cutType) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            throw new CustomException(9L);
        }
    }

    @Override
    public void eject(int ejectType) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            throw new CustomException(9L);
        }
    }

    @Override
    public void ejectWithTimeout(int ejectType, int dwTimeOutms) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            throw new CustomException(9L);
        }
    }

    @Override
    public void present(int presentMM) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            throw new CustomException(9L);
        }
    }

    @Override
    public void align(int alignType) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            throw new CustomException(9L);
        }
    }

    @Override
    public void openCashDrawer(int drawerType, int dwTimeOn, int dwTimeOff) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            throw new CustomException(9L);
        }
    }

    /**
     * printBitmap, printBarcodeData and printBarcode2D2 call this in pairs, true before a bitmap
     * transfer and false after it.
     */
    public void setBusyState(Boolean bState) throws CustomException {
        if (bState) {
            connection.write(ByteUtils.toBytes(CommandCodes.BUSY_ON));
        } else {
            connection.write(ByteUtils.toBytes(CommandCodes.BUSY_OFF));
        }

    }

    @Override
    public String getPrinterName() {
        return printerName;
    }

    /**
     * Delegates entirely to the connection's description.
     */
    @Override
    public String getPrinterInfo() {
        return connection.getInfo();
    }

    @Override
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Accepts 1 to 4200 inclusive. The value limits image width, barcode and HRI width, and the
     * text offset and print width checked in printFormattedText.
     */
    @Override
    public void setPageWidth(int iNewPageWith) throws CustomException {
        if (iNewPageWith > 0 && iNewPageWith <= 4200) {
            pageWidth = iNewPageWith;
        } else {
            throw new CustomException(2L);
        }
    }

    @Override
    public int getResolution() {
        return resolution;
    }

    /**
     * Forwards to printBitmap with the stored imageSettings, pageWidth and invertImage. A false
     * result means printBitmap sent nothing because the image was entirely white.
     */
    @Override
    public boolean printImage(Bitmap image, int leftAlign, int widthOption, int imgWidth) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else if (image == null) {
            Logger.logError("Image null");
            throw new CustomException(1L);
        } else {
            return printBitmap(image, resolution, leftAlign, widthOption, imgWidth, imageSettings, pageWidth, invertImage);
        }
    }

    /**
     * Same as the longer overload with alignment 0, widthOption 1 and imgWidth 0.
     */
    @Override
    public boolean printImage(Bitmap image) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else if (image == null) {
            Logger.logError("Image null");
            throw new CustomException(1L);
        } else {
            return printBitmap(image, resolution, 0, 1, 0, imageSettings, pageWidth, invertImage);
        }
    }

    /**
     * getBytes uses the platform default charset, and the byte count, not the character count,
     * becomes the barcode length.
     */
    @Override
    public void printBarcode(String brcText, int brcType, int brcHriType, int brcJustification, int brcWidth, int brcHeight) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            byte[] bData = brcText.getBytes();
            int iSz = bData.length;
            printBarcodeData(bData, iSz, brcType, brcHriType, brcJustification, brcWidth, brcHeight);
        }
    }

    @Override
    public void printBarcode(byte[] brcData, int nBytes, int brcType, int brcHriType, int brcJustification, int brcWidth, int brcHeight) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            printBarcodeData(brcData, nBytes, brcType, brcHriType, brcJustification, brcWidth, brcHeight);
        }
    }

    @Override
    public void printBarcode2D(String brcText, int brcType, int brcJustification, int brcWidth) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            printBarcode2D2(brcText, brcType, brcJustification, brcWidth);
        }
    }

    /**
     * The byte array is turned into a String with the default charset before rendering, so 2D
     * rendering always starts from text.
     */
    @Override
    public void printBarcode2D(byte[] brcData, int nBytes, int brcType, int brcJustification, int brcWidth) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            String sBrcData = new String(brcData);
            printBarcode2D2(sBrcData, brcType, brcJustification, brcWidth);
        }
    }

    /**
     * Takes effect on the next printBitmap call.
     */
    @Override
    public void ignoreWhiteImages(boolean bIgnore) throws CustomException {
        ignoreWhite = bIgnore;
    }

    /**
     * Stored and forwarded to every Bitmap2 call made afterwards.
     */
    @Override
    public void setPageModeToRoll(boolean bRollMode) throws CustomException {
        rollMode = bRollMode;
    }

    /**
     * Type 0 stores iArgs as given, even null. Type -1 requires exactly one argument from 0 to
     * 255; for example, {128} is accepted while {300} or {1, 2} throws code 2. Any other type
     * throws code 2 before anything is assigned.
     */
    @Override
    public void setGrModeToBlackWhite(int iType, int[] iArgs) throws CustomException {
        if (iType == 0) {
            grMode = iType;
            grArgs = iArgs;
        } else {
            if (iType != -1) {
                throw new CustomException(2L, "Type not supported");
            }

            grMode = iType;
            if (iArgs == null) {
                throw new CustomException(2L, "Argument array can't be NULL");
            }

            if (iArgs.length != 1) {
                throw new CustomException(2L, "Argument array bust be size = 1");
            }

            if (iArgs[0] < 0 || iArgs[0] > 255) {
                throw new CustomException(2L, "Argument value bust be in the range 0-255");
            }

            grArgs = iArgs;
        }

    }

    /**
     * Offset and width are validated in printFormattedText against pageWidth. The font is stored
     * only when that call returns without an exception.
     */
    @Override
    public void printText(String text, int leftAlign, int printWidth, PrinterFont font) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            printFormattedText(text, leftAlign, printWidth, font, pageWidth, charMap);
            this.font = font;
        }
    }

    @Override
    public void printText(String text, PrinterFont font) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            printFormattedText(text, 0, -1, font, pageWidth, charMap);
            this.font = font;
        }
    }

    /**
     * Uses the stored font, offset 0 and print width -1, which printFormattedText treats as no
     * width limit.
     */
    @Override
    public void printText(String text) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            printFormattedText(text, 0, -1, font, pageWidth, charMap);
        }
    }

    /**
     * Prints like printText and then sends one feed byte, so the line is advanced after the text.
     */
    @Override
    public void printTextLF(String text, int leftAlign, int printWidth, PrinterFont font) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            printFormattedText(text, leftAlign, printWidth, font, pageWidth, charMap);
            this.font = font;
            feed(1);
        }
    }

    @Override
    public void printTextLF(String text, PrinterFont font) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            printFormattedText(text, 0, -1, font, pageWidth, charMap);
            this.font = font;
            feed(1);
        }
    }

    @Override
    public void printTextLF(String text) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            printFormattedText(text, 0, -1, font, pageWidth, charMap);
            feed(1);
        }
    }

    /**
     * Cached for 500 ms in the same way as printer status. A device read always goes over the
     * stream route with a six-byte writeAndRead, and bytes 2 to 5 become the status. The cached
     * array itself is returned on a cache hit.
     */
    @Override
    public byte[] scannerGetFullStatusBuffer() throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else {
            String sMsg = "";
            // Status read less than 500 ms ago: answer from the cache
            if (System.currentTimeMillis() - lastScannerStatusTime < 500L) {
                for (int l = 0; l < 4; ++l) {
                    sMsg = sMsg + " " + ByteUtils.toHex(lastScannerStatusBytes[l]);
                }

                Logger.log("Scanner Status(F) :" + sMsg);
                return lastScannerStatusBytes;
            } else {
                byte[] bData = ByteUtils.toBytes(CommandCodes.SCANNER_GET_STATUS);
                clearReadBuffer();
                bData = writeAndRead(bData, 6);
                if (bData == null) {
                    throw new CustomException(4L);
                } else {
                    byte[] bStatus = new byte[4];
                    System.arraycopy(bData, 2, bStatus, 0, 4);

                    for (int i = 0; i < 1; ++i) {
                        sMsg = sMsg + " " + ByteUtils.toHex(bStatus[i]);
                    }

                    Logger.log("Scanner Status :" + sMsg);
                    lastScannerStatusTime = System.currentTimeMillis();
                    System.arraycopy(bStatus, 0, lastScannerStatusBytes, 0, 4);
                    return bStatus;
                }
            }
        }
    }

    /**
     * Builds ScannerStatus from the cached-or-fresh bytes. clearReadBuffer drops anything that
     * arrived after the reply.
     */
    @Override
    public ScannerStatus scannerGetFullStatus() throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else {
            byte[] bData = scannerGetFullStatusBuffer();
            clearReadBuffer();
            long status = ByteUtils.toStatusValue(bData);
            Logger.log("Scanner Status :" + ByteUtils.toHex(status));
            return ScannerStatus.FillScannerStatusFromScannerFullStatus(status);
        }
    }

    /**
     * Only 0 and 1 pass. setPrintMode then picks the veriprint or plain mode command from
     * features, so loadPrinterFeatures must have run first.
     */
    @Override
    public void scannerFeeder(int iFeeder) throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else if (iFeeder != 1 && iFeeder != 0) {
            throw new CustomException(2L, "Param value not supported");
        } else {
            setPrintMode(iFeeder);
        }
    }

    /**
     * Checks in order: a non-zero image ID, a status showing a gray or black-and-white image, and
     * no search in progress; only then is the type (1 or 2) checked. The status call may return
     * cached bytes up to 500 ms old. readScannerImage fills the 50-byte info block that
     * ScannerImage receives with the bitmap, and a constructor failure is reported as code 2.
     */
    @Override
    public ScannerImage scannerGetImage(int iImageType, boolean bCropImage) throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else if (scannerGetImageScannedID() == 0) {
            Logger.logError("No Image Available...(1)");
            throw new CustomException(1L, "Image not available (Image ID == 0)");
        } else {
            ScannerStatus st = scannerGetFullStatus();
            if (st.stsSCANNERGRAYCREATED || st.stsSCANNERBWCREATED) {
                if (st.stsSCANNERSEARCHING) {
                    Logger.logError("Scanner still in searching...");
                    throw new CustomException(1L);
                }
            } else {
                Logger.logError("No Image Available...(2)");
                throw new CustomException(1L, "Gray or BW Image not available");
            }

            if (iImageType != 1 && iImageType != 2) {
                Logger.logError("Image type " + iImageType + " not recognized");
                throw new CustomException(2L, "Param value not supported");
            } else {
                byte[] bImageInfo = new byte[50];
                Bitmap bmp = readScannerImage(iImageType, bCropImage, bImageInfo);

                ScannerImage si;
                try {
                    si = new ScannerImage(bmp, bImageInfo);
                } catch (Exception e) {
                    throw new CustomException(2L, "Param value not supported");
                }

                return si;
            }
        }
    }

    /**
     * Gated only by features.status6Bit3, not by scannerAvailable. features must therefore already
     * be loaded.
     */
    @Override
    public Bitmap scannerGetImageVeriprint() throws CustomException {
        if (!features.status6Bit3) {
            Logger.logError("No veriprint Found...");
            throw new CustomException(9L);
        } else {
            return readVeriprintImage();
        }
    }

    /**
     * Input is drained before anything else so that the ACK or NAK awaited in printVerifiedBarcode
     * cannot be matched against leftover bytes.
     */
    @Override
    public boolean scannerPrintBarcodeAndVerify(String brcText, int brcType, int brcHriType, int brcJustification, int brcWidth, int brcHeight) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            connection.clearInput();
            if (!features.status6Bit3) {
                Logger.logError("No veriprint Found...");
                throw new CustomException(9L);
            } else {
                // The default charset decides the bytes, and their count becomes the length byte
                // sent ahead of the data.
                byte[] bData = brcText.getBytes();
                int iSz = bData.length;
                return printVerifiedBarcode(bData, iSz, brcType, brcHriType, brcJustification, brcWidth, brcHeight);
            }
        }
    }

    @Override
    public boolean scannerPrintBarcodeAndVerify(byte[] brcData, int nBytes, int brcType, int brcHriType, int brcJustification, int brcWidth, int brcHeight) throws CustomException {
        if (!printAvailable) {
            Logger.logError("This device doesn't support printer functions");
            throw new CustomException(9L);
        } else {
            connection.clearInput();
            if (!features.status6Bit3) {
                Logger.logError("No veriprint Found...");
                throw new CustomException(9L);
            } else {
                return printVerifiedBarcode(brcData, nBytes, brcType, brcHriType, brcJustification, brcWidth, brcHeight);
            }
        }
    }

    /**
     * The two-byte reply is little-endian: bytes 0x34 0x12 give 0x34 + (0x12 << 8) = 4660. A
     * result of 0 is what scannerGetImage treats as no image.
     */
    @Override
    public int scannerGetImageScannedID() throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else {
            clearReadBuffer();
            byte[] bData = ByteUtils.toBytes(CommandCodes.SCANNER_GET_ID);
            bData = writeAndRead(bData, 2);
            if (bData == null) {
                throw new CustomException(4L);
            } else {
                int id = ByteUtils.toUnsigned(bData[0]) + (ByteUtils.toUnsigned(bData[1]) << 8);
                Logger.log("Image ID :" + id);
                return id;
            }
        }
    }

    /**
     * Only the low two bits of iSearchTypes are kept; for example, 7 becomes 3 and 4 becomes 0.
     * The command is the prefix, one byte chosen by bSaveToRam, and the masked types.
     */
    @Override
    public void scannerSetSearchType(int iSearchTypes, boolean bSaveToRam) throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else {
            iSearchTypes &= 3;
            Logger.log("Search Type :" + iSearchTypes);
            int[] iCmd = new int[CommandCodes.SCANNER_SEARCH_PREFIX.length + 2];
            System.arraycopy(CommandCodes.SCANNER_SEARCH_PREFIX, 0, iCmd, 0, CommandCodes.SCANNER_SEARCH_PREFIX.length);
            if (bSaveToRam) {
                iCmd[CommandCodes.SCANNER_SEARCH_PREFIX.length] = 87;
            } else {
                iCmd[CommandCodes.SCANNER_SEARCH_PREFIX.length] = 119;
            }

            iCmd[CommandCodes.SCANNER_SEARCH_PREFIX.length + 1] = iSearchTypes;
            connection.write(ByteUtils.toBytes(iCmd));
        }
    }

    /**
     * Only 48, 49 and 50 are accepted. The value is appended as a single byte after
     * SCANNER_MOVE_PREFIX.
     */
    @Override
    public void scannerSetEndScanMovement(int iAutoMType) throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else if (iAutoMType != 48 && iAutoMType != 49 && iAutoMType != 50) {
            throw new CustomException(2L, "Param value not supported");
        } else {
            int[] iCmd = new int[CommandCodes.SCANNER_MOVE_PREFIX.length + 1];
            System.arraycopy(CommandCodes.SCANNER_MOVE_PREFIX, 0, iCmd, 0, CommandCodes.SCANNER_MOVE_PREFIX.length);
            iCmd[CommandCodes.SCANNER_MOVE_PREFIX.length] = iAutoMType;
            byte[] bData = ByteUtils.toBytes(iCmd);
            connection.write(bData);
        }
    }

    /**
     * Only 49 and 50 are accepted, appended as one byte after SCANNER_EJECT_PREFIX. Nothing is
     * read back.
     */
    @Override
    public void scannerEject(int iEjectType) throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else if (iEjectType != 49 && iEjectType != 50) {
            throw new CustomException(2L, "Param value not supported");
        } else {
            int[] iCmd = new int[CommandCodes.SCANNER_EJECT_PREFIX.length + 1];
            System.arraycopy(CommandCodes.SCANNER_EJECT_PREFIX, 0, iCmd, 0, CommandCodes.SCANNER_EJECT_PREFIX.length);
            iCmd[CommandCodes.SCANNER_EJECT_PREFIX.length] = iEjectType;
            byte[] bData = ByteUtils.toBytes(iCmd);
            connection.write(bData);
        }
    }

    @Override
    public void scannerCleanBuffers() throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else {
            byte[] bData = ByteUtils.toBytes(CommandCodes.SCANNER_CLEAN);
            connection.write(bData);
        }
    }

    /**
     * Refuses while the scanner is searching (code 1) or when the status reports no card (code
     * 11). The status may come from the 500 ms cache. After sending the read command, it collects
     * every chunk until 500 ms pass with no data.
     */
    @Override
    public ScannerCardData scannerGetCardData() throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else {
            ScannerStatus st = scannerGetFullStatus();
            if (st.stsSCANNERSEARCHING) {
                Logger.logError("Scanner still in searching...");
                throw new CustomException(1L);
            } else if (!st.stsSCANNERCARDFOUND) {
                Logger.logError("No Card Found...");
                throw new CustomException(11L);
            } else {
                byte[] bData = ByteUtils.toBytes(CommandCodes.SCANNER_READ_CARD);
                connection.write(bData);
                bData = null;
                byte[] bBuf = new byte[1024];
                int iBufDataSz = 0;
                long time = System.currentTimeMillis();
                // The read timeout is cut to 100 ms so each read returns quickly and the 500 ms
                // silence can be measured. The old value is put back on the exit path before any
                // result or error.
                int oldReadTimeout = connection.readTimeout;
                connection.readTimeout = 100;

                // Collect data until nothing arrives for 500 ms
                while (true) {
                    try {
                        bData = connection.read();
                    } catch (Exception e) {
                    }

                    if (bData == null || bData.length == 0) {
                        long now = System.currentTimeMillis();
                        if (now - time > 500L) {
                            connection.readTimeout = oldReadTimeout;
                            Logger.log("Buffer Read Size:" + iBufDataSz);
                            if (iBufDataSz == 0) {
                                Logger.logError("Card Read Error...(1)");
                                throw new CustomException(4L);
                            }

                            // A first byte of 0 means the device returned no card data and gives
                            // code 11. An empty buffer gives code 4.
                            if (bBuf[0] == 0) {
                                Logger.logError("No Card Data Read...");
                                throw new CustomException(11L);
                            }

                            if (iBufDataSz < 3) {
                                Logger.logError("Card Read Error...(2)");
                                throw new CustomException(4L);
                            }

                            // Little-endian length after the first byte, followed by the card data
                            int iCardDataSz = ByteUtils.toUnsigned(bBuf[1]) | ByteUtils.toUnsigned(bBuf[2]) << 8;
                            Logger.log("Data Buffer Read Size:" + iCardDataSz);
                            // The buffer must hold the three header bytes plus the declared
                            // length. For example, header 01 05 00 declares 5 bytes, so at least 8
                            // bytes must have arrived.
                            if (iBufDataSz < iCardDataSz + 3) {
                                Logger.logError("Card Read Error...(3)");
                                throw new CustomException(4L);
                            }

                            // The returned array keeps the three-byte header in front of the data,
                            // so ScannerCardData receives 8 bytes in that example.
                            byte[] bCardData = new byte[iCardDataSz + 3];
                            System.arraycopy(bBuf, 0, bCardData, 0, iCardDataSz + 3);
                            return new ScannerCardData(bCardData);
                        }

                        bData = null;
                    } else {
                        time = System.currentTimeMillis();
                        // The buffer grows to fit when a chunk would overflow the current 1024
                        // bytes, so longer replies are kept whole.
                        if (iBufDataSz + bData.length > bBuf.length) bBuf = Arrays.copyOf(bBuf, iBufDataSz + bData.length);
                        System.arraycopy(bData, 0, bBuf, iBufDataSz, bData.length);
                        iBufDataSz += bData.length;
                        bData = null;
                    }
                }
            }
        }
    }

    /**
     * Same preconditions and 500 ms silence rule as scannerGetCardData, but it requires the
     * barcode-found status flag.
     */
    @Override
    public byte[] scannerGetBarcode() throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else {
            ScannerStatus st = scannerGetFullStatus();
            if (st.stsSCANNERSEARCHING) {
                Logger.logError("Scanner still in searching...");
                throw new CustomException(1L);
            } else if (!st.stsSCANNERBARCODEFOUND) {
                Logger.logError("No Barcode Found...");
                throw new CustomException(11L);
            } else {
                byte[] bData = ByteUtils.toBytes(CommandCodes.SCANNER_READ_BARCODE);
                connection.write(bData);
                bData = null;
                byte[] bBuf = new byte[1024];
                int iBufDataSz = 0;
                long time = System.currentTimeMillis();
                int oldReadTimeout = connection.readTimeout;
                connection.readTimeout = 100;

                // Collect data until nothing arrives for 500 ms
                while (true) {
                    try {
                        bData = connection.read();
                    } catch (Exception e) {
                    }

                    if (bData == null || bData.length == 0) {
                        long now = System.currentTimeMillis();
                        if (now - time > 500L) {
                            connection.readTimeout = oldReadTimeout;
                            Logger.log("Buffer Read Size:" + iBufDataSz);
                            if (iBufDataSz == 0) {
                                Logger.logError("Barcode Read Error...(1)");
                                throw new CustomException(4L);
                            }

                            // The reply must start with 6. Anything else means no barcode data and
                            // gives code 11.
                            if (bBuf[0] != 6) {
                                Logger.logError("No Barcode Data Read...");
                                throw new CustomException(11L);
                            }

                            if (iBufDataSz < 2) {
                                Logger.logError("Barcode Read Error...(2)");
                                throw new CustomException(4L);
                            }

                            // ACK, one length byte, then the barcode data
                            int iBarcodeSz = ByteUtils.toUnsigned(bBuf[1]);
                            Logger.log("Data Buffer Read Size:" + iBarcodeSz);
                            if (iBufDataSz < iBarcodeSz + 2) {
                                Logger.logError("Barcode Read Error...(3)");
                                throw new CustomException(4L);
                            }

                            // Only the payload is returned. For a reply 06 03 x y z, the three
                            // bytes starting at offset 2 come back.
                            byte[] bBarcodeData = new byte[iBarcodeSz];
                            System.arraycopy(bBuf, 2, bBarcodeData, 0, iBarcodeSz);
                            return bBarcodeData;
                        }

                        bData = null;
                    } else {
                        time = System.currentTimeMillis();
                        System.arraycopy(bData, 0, bBuf, iBufDataSz, bData.length);
                        iBufDataSz += bData.length;
                        bData = null;
                    }
                }
            }
        }
    }

    /**
     * A non-zero iOffset is multiplied by 8 and sent as two little-endian bytes. For example, 40
     * becomes 320 = 0x0140, sent as 0x40 then 0x01. Only the low 16 bits survive, so offsets up to
     * 8191 are carried intact.
     */
    @Override
    public void scannerVoidTicket(Bitmap image, int iOffset) throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else if (!features.status7Bit3) {
            Logger.logError("No Void printer Found...");
            throw new CustomException(9L);
        } else {
            if (iOffset != 0) {
                iOffset *= 8;

                int[] iCmd = new int[CommandCodes.VOID_TICKET_PREFIX.length + 2];
                System.arraycopy(CommandCodes.VOID_TICKET_PREFIX, 0, iCmd, 0, CommandCodes.VOID_TICKET_PREFIX.length);
                iCmd[CommandCodes.VOID_TICKET_PREFIX.length] = iOffset & 255;
                iCmd[CommandCodes.VOID_TICKET_PREFIX.length + 1] = (iOffset & 0xFF00) >> 8;
                connection.write(ByteUtils.toBytes(iCmd));
            }

            // The bitmap data is framed by the start and end markers. Input is cleared before the
            // end marker so any reply to the bitmap bytes is discarded.
            connection.write(ByteUtils.toBytes(CommandCodes.VOID_IMAGE_START));
            Bitmap2.printBitmapData(connection, imageSettings, image, resolution, 0, 1, 0, printDensity, invertImage, -1, false, 0, null, rollMode, dithering);
            Logger.log("Image data sent");
            connection.clearInput();
            connection.write(ByteUtils.toBytes(CommandCodes.VOID_IMAGE_END));
        }
    }

    /**
     * Requires a finished search with a barcode found and the void capability in features. It then
     * sends the barcode-void marker before the same framed bitmap that scannerVoidTicket uses.
     */
    @Override
    public void scannerVoidBarcode(Bitmap image) throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else {
            ScannerStatus st = scannerGetFullStatus();
            if (st.stsSCANNERSEARCHING) {
                Logger.logError("Scanner still in searching...");
                throw new CustomException(1L);
            } else if (!st.stsSCANNERBARCODEFOUND) {
                Logger.logError("No Barcode Found...");
                throw new CustomException(11L);
            } else if (!features.status7Bit3) {
                Logger.logError("No Void printer Found...");
                throw new CustomException(9L);
            } else {
                connection.write(ByteUtils.toBytes(CommandCodes.VOID_BARCODE_START));
                connection.write(ByteUtils.toBytes(CommandCodes.VOID_IMAGE_START));
                Bitmap2.printBitmapData(connection, imageSettings, image, resolution, 0, 1, 0, printDensity, invertImage, -1, false, 0, null, rollMode, dithering);
                Logger.log("Image data sent");
                connection.clearInput();
                connection.write(ByteUtils.toBytes(CommandCodes.VOID_IMAGE_END));
            }
        }
    }

    /**
     * Asks for the hardware threshold, then the software threshold, each as a separate one-byte
     * exchange. It returns {hw, sw} with values from 0 to 255. A missing or longer reply to either
     * request throws code 4.
     */
    @Override
    public int[] scannerGetThresholds() throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else {
            byte[] bData = null;
            clearReadBuffer();
            bData = ByteUtils.toBytes(CommandCodes.SCANNER_GET_HW_THRESHOLD);
            bData = writeAndRead(bData, 1);
            if (bData != null && bData.length == 1) {
                int iThreshold = ByteUtils.toUnsigned(bData[0]);
                Logger.log("HW Threshold:" + iThreshold);
                int iThresholdHW = iThreshold;
                bData = ByteUtils.toBytes(CommandCodes.SCANNER_GET_SW_THRESHOLD);
                bData = writeAndRead(bData, 1);
                if (bData != null && bData.length == 1) {
                    iThreshold = ByteUtils.toUnsigned(bData[0]);
                    Logger.log("SW Threshold:" + iThreshold);
                    int iThresholdSW = iThreshold;
                    int iThresholds[] = new int[2];
                    iThresholds[0] = iThresholdHW;
                    iThresholds[1] = iThresholdSW;
                    return iThresholds;
                } else {
                    throw new CustomException(4L);
                }
            } else {
                throw new CustomException(4L);
            }
        }
    }

    /**
     * Both values must be from 0 to 255. The current pair is read first and only the differing
     * values are written. For example, current {100, 120} and requested {100, 140} sends just the
     * software command.
     */
    @Override
    public void scannerSetThresholds(int ithHW, int ithSW) throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else if (ithHW >= 0 && ithHW <= 255) {
            if (ithSW >= 0 && ithSW <= 255) {
                int[] ri = scannerGetThresholds();
                int[] iCmd;
                if (ri[0] != ithHW) {
                    iCmd = new int[CommandCodes.SCANNER_SET_HW_THRESHOLD_PREFIX.length + 1];
                    System.arraycopy(CommandCodes.SCANNER_SET_HW_THRESHOLD_PREFIX, 0, iCmd, 0, CommandCodes.SCANNER_SET_HW_THRESHOLD_PREFIX.length);
                    iCmd[CommandCodes.SCANNER_SET_HW_THRESHOLD_PREFIX.length] = ithHW;
                    connection.write(ByteUtils.toBytes(iCmd));
                }

                if (ri[1] != ithSW) {
                    iCmd = new int[CommandCodes.SCANNER_SET_SW_THRESHOLD_PREFIX.length + 1];
                    System.arraycopy(CommandCodes.SCANNER_SET_SW_THRESHOLD_PREFIX, 0, iCmd, 0, CommandCodes.SCANNER_SET_SW_THRESHOLD_PREFIX.length);
                    iCmd[CommandCodes.SCANNER_SET_SW_THRESHOLD_PREFIX.length] = ithSW;
                    connection.write(ByteUtils.toBytes(iCmd));
                }

            } else {
                Logger.logError("Param value SW out of range:" + ithSW);
                throw new CustomException(2L, "Param value SW out of range");
            }
        } else {
            Logger.logError("Param value HW out of range:" + ithHW);
            throw new CustomException(2L, "Param value HW out of range");
        }
    }

    /**
     * Sends the prefix, a three-byte size and the file, then waits for a one-byte reply. A reply
     * other than 6 returns false rather than throwing. Unless bSaveOnlyToRam is set, a second
     * command commits to flash and waits the same way. A null or empty buffer throws code 2 before
     * any traffic.
     */
    @Override
    public boolean scannerProgramTickets(byte[] bBufferTicketsFile, boolean bSaveOnlyToRam) throws CustomException {
        if (!scannerAvailable) {
            Logger.logError("This device doesn't support scanner functions");
            throw new CustomException(9L);
        } else if (bBufferTicketsFile != null && bBufferTicketsFile.length != 0) {
            int iFileSz = bBufferTicketsFile.length;
            clearReadBuffer();
            // Command prefix followed by the 24-bit little-endian file size
            int[] iCmd = new int[CommandCodes.SCANNER_PROGRAM_PREFIX.length + 3];
            System.arraycopy(CommandCodes.SCANNER_PROGRAM_PREFIX, 0, iCmd, 0, CommandCodes.SCANNER_PROGRAM_PREFIX.length);
            // For example, a 70000-byte file is 0x011170, sent as 0x70, 0x11, 0x01. Sizes from 16
            // MiB up lose their high bits.
            iCmd[CommandCodes.SCANNER_PROGRAM_PREFIX.length] = iFileSz & 255;
            iCmd[CommandCodes.SCANNER_PROGRAM_PREFIX.length + 1] = iFileSz >> 8 & 255;
            iCmd[CommandCodes.SCANNER_PROGRAM_PREFIX.length + 2] = iFileSz >> 16 & 255;
            connection.write(ByteUtils.toBytes(iCmd));
            connection.write(bBufferTicketsFile);
            long time = System.currentTimeMillis();
            int iOldTimeOut = connection.readTimeout;
            // 100 ms reads let the loop check its own 2 s limit. The loop keeps waiting while
            // nothing has arrived and no more than 2000 ms have passed.
            connection.readTimeout = 100;
            byte[] rData = null;

            while (true) {
                try {
                    rData = connection.read();
                } catch (Exception e) {
                }

                if ((rData == null || rData.length == 0) && System.currentTimeMillis() - time <= 2000L) {
                    rData = null;
                } else {
                    connection.readTimeout = iOldTimeOut;
                    // Leaving the loop with null means the 2 s passed in silence. Any reply length
                    // other than one byte counts as wrong.
                    if (rData == null) {
                        Logger.logError("No answer from the device");
                        throw new CustomException(4L);
                    }

                    if (rData.length != 1) {
                        Logger.logError("Wrong answer from the device");
                        throw new CustomException(4L);
                    }

                    if (rData[0] != 6) {
                        Logger.logError("Program Ticket answer Error:" + rData[0]);
                        return false;
                    }

                    if (bSaveOnlyToRam) {
                        return true;
                    }

                    // The flash step repeats the 2 s one-byte wait, with the same null, length and
                    // value checks.
                    connection.write(ByteUtils.toBytes(CommandCodes.SCANNER_PROGRAM_FLASH));
                    time = System.currentTimeMillis();
                    iOldTimeOut = connection.readTimeout;
                    connection.readTimeout = 100;
                    rData = null;

                    while (true) {
                        try {
                            rData = connection.read();
                        } catch (Exception e) {
                        }

                        if ((rData == null || rData.length == 0) && System.currentTimeMillis() - time <= 2000L) {
                            rData = null;
                        } else {
                            connection.readTimeout = iOldTimeOut;
                            if (rData == null) {
                                Logger.logError("No answer from the device Programming Ticket into FLASH");
                                throw new CustomException(4L);
                            }

                            if (rData.length != 1) {
                                Logger.logError("Wrong answer from the device Programming Ticket into FLASH");
                                throw new CustomException(4L);
                            }

                            if (rData[0] != 6) {
                                Logger.logError("Program Ticket into FLASH answer Error:" + rData[0]);
                                return false;
                            }

                            return true;
                        }
                    }
                }
            }
        } else {
            Logger.logError("File buffer error");
            throw new CustomException(2L, "Param value file empty");
        }
    }

    /**
     * Sends GET_FEATURES on a drained connection and collects chunks until 500 ms of silence. It
     * then parses the first iBufDataSz bytes of a fixed 1024-byte buffer into a new StatusParser.
     * No data at all throws code 4, which loadPrinterFeatures counts as one failed attempt.
     */
    private StatusParser readPrinterFeatures() throws CustomException {
        StatusParser featuresOut = new StatusParser();
        byte[] bBuf = new byte[1024];
        byte[] bData = null;
        byte[] bOut = new byte[1024];
        connection.clearInput();
        bBuf = ByteUtils.toBytes(CommandCodes.GET_FEATURES);
        connection.write(bBuf);
        int iBufDataSz = 0;
        long time = System.currentTimeMillis();

        // Collect the answer until nothing arrives for 500 ms
        while (true) {
            bData = null;

            try {
                bData = connection.read();
            } catch (Exception e) {
            }

            if (bData == null || bData.length == 0) {
                long now = System.currentTimeMillis();
                if (now - time > 500L) {
                    if (iBufDataSz == 0) {
                        Logger.logError("No Get Features Answer");
                        throw new CustomException(4L);
                    }

                    featuresOut.parse(bOut, iBufDataSz);
                    return featuresOut;
                }
            } else {
                time = System.currentTimeMillis();
                System.arraycopy(bData, 0, bOut, iBufDataSz, bData.length);
                iBufDataSz += bData.length;
            }
        }
    }

    /**
     * Collects until at least three bytes arrive or 500 ms pass in silence. The answer must be
     * exactly three bytes starting with 6, followed by a big-endian width. For example, 06 02 40
     * gives (0x02 << 8) | 0x40 = 576. A single chunk longer than three bytes ends the loop with a
     * size above 3 and is rejected.
     */
    private int readHeadWidth() throws CustomException {
        byte[] bBuf = new byte[1024];
        byte[] bData = null;
        byte[] bOut = new byte[1024];
        connection.clearInput();
        bBuf = ByteUtils.toBytes(CommandCodes.GET_HEAD_WIDTH);
        connection.write(bBuf);
        int iBufDataSz = 0;
        long time = System.currentTimeMillis();

        do {
            bData = null;

            try {
                bData = connection.read();
            } catch (Exception e) {
            }

            if (bData == null || bData.length == 0) {
                long now = System.currentTimeMillis();
                if (now - time > 500L) {
                    break;
                }
            } else {
                time = System.currentTimeMillis();
                System.arraycopy(bData, 0, bOut, iBufDataSz, bData.length);
                iBufDataSz += bData.length;
            }
        } while (iBufDataSz < 3);

        if (iBufDataSz == 0) {
            Logger.logError("No Get Head Width Answer");
            throw new CustomException(4L);
        } else {
            int pageWidth = 0;
            // ACK followed by the big-endian head width
            if (iBufDataSz == 3 && bOut[0] == 6) {
                pageWidth = ByteUtils.toUnsigned(bOut[1]) << 8 | ByteUtils.toUnsigned(bOut[2]);
                Logger.log("Head Width = " + pageWidth);
                return pageWidth;
            } else {
                Logger.logError("Wrong Answer");
                throw new CustomException(4L);
            }
        }
    }

    /**
     * With the veriprint feature bit set, 1 and 0 send the veriprint mode commands; otherwise they
     * send the plain print mode commands. Any other value throws code 2. features must not be null
     * here.
     */
    private void setPrintMode(int iValue) throws CustomException {
        if (features.status6Bit3) {
            if (iValue == 1) {
                connection.write(ByteUtils.toBytes(CommandCodes.VERIPRINT_MODE_ON));
            } else {
                if (iValue != 0) {
                    throw new CustomException(2L);
                }

                connection.write(ByteUtils.toBytes(CommandCodes.VERIPRINT_MODE_OFF));
            }
        } else if (iValue == 1) {
            connection.write(ByteUtils.toBytes(CommandCodes.PRINT_MODE_ON));
        } else {
            if (iValue != 0) {
                throw new CustomException(2L);
            }

            connection.write(ByteUtils.toBytes(CommandCodes.PRINT_MODE_OFF));
        }

    }

    /**
     * Two-step transfer: the first command returns a four-byte size, and the second command
     * streams that many bytes. The first 50 bytes are then copied into bImageInfo and the whole
     * buffer is decoded as a bitmap.
     */
    private Bitmap readScannerImage(int iImageType, boolean bCropImage, byte[] bImageInfo) throws CustomException {
        int iCmdMode = iImageType;
        if (bCropImage) {
            // Cropping ORs 48 into the mode byte, so type 1 becomes 49 and type 2 becomes 50. Both
            // commands carry this byte.
            iCmdMode = iImageType | 48;
        }

        connection.clearInput();
        int[] iCmd = new int[CommandCodes.SCANNER_IMAGE_PREFIX.length + 1];
        System.arraycopy(CommandCodes.SCANNER_IMAGE_PREFIX, 0, iCmd, 0, CommandCodes.SCANNER_IMAGE_PREFIX.length);
        iCmd[CommandCodes.SCANNER_IMAGE_PREFIX.length] = ByteUtils.toByte(iCmdMode);
        connection.write(ByteUtils.toBytes(iCmd));
        int iFileSz = ByteUtils.toInt(connection.readBytes(4));
        Logger.log("File Size :" + iFileSz);
        // The size must cover at least the 50-byte info block copied out at the end, otherwise the
        // copy would run past the data.
        if (iFileSz < bImageInfo.length) {
            Logger.logError("Wrong Image Size :" + iFileSz);
            throw new CustomException(4L);
        }
        int iOldTimeOut = connection.readTimeout;
        // 2000 ms reads during the transfer. The old timeout is put back on every exit except a
        // runtime exception from the read, which is swallowed by the catch.
        connection.readTimeout = 2000;
        boolean bFail = false;
        int iRetry = 0;
        int iBufDataSz = 0;
        byte[] bData = new byte[iFileSz];
        long time = System.currentTimeMillis();
        // iCmd is reused, so the read request overwrites the prefix bytes and keeps the same mode
        // byte in the last slot.
        System.arraycopy(CommandCodes.SCANNER_IMAGE_READ_PREFIX, 0, iCmd, 0, CommandCodes.SCANNER_IMAGE_READ_PREFIX.length);
        iCmd[CommandCodes.SCANNER_IMAGE_READ_PREFIX.length] = ByteUtils.toByte(iCmdMode);
        connection.write(ByteUtils.toBytes(iCmd));

        while (true) {
            byte[] rData = null;

            try {
                rData = connection.read();
            } catch (Exception e) {
            }

            boolean bMoreTry = false;
            if (rData != null && rData.length != 0) {
                // A chunk larger than the bytes still expected fails at once with code 4, rather
                // than writing past the buffer.
                if (rData.length > iFileSz - iBufDataSz) {
                    connection.readTimeout = iOldTimeOut;
                    Logger.logError("Fail Get Image...");
                    throw new CustomException(4L);
                }

                time = System.currentTimeMillis();
                System.arraycopy(rData, 0, bData, iBufDataSz, rData.length);
                iBufDataSz += rData.length;
            } else if (System.currentTimeMillis() - time > 2500L) {
                bMoreTry = true;
                bFail = true;
            }

            // Without a stall, the loop continues until exactly iFileSz bytes are held, then
            // clears bFail and falls through to the return.
            if (!bMoreTry) {
                if (iBufDataSz != iFileSz) {
                    continue;
                }

                bFail = false;
            }

            // After a stall it sleeps 500 ms and restarts filling from offset 0, discarding
            // gathered bytes without re-sending a command. The third stall ends with code 4.
            if (bFail) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }

                ++iRetry;
                Logger.log("Retry Num :" + iRetry);
                if (iRetry < 3 && bMoreTry) {
                    iBufDataSz = 0;
                    continue;
                }
            }

            connection.readTimeout = iOldTimeOut;
            if (bFail) {
                Logger.logError("Fail Get Image...");
                throw new CustomException(4L);
            }

            System.arraycopy(bData, 0, bImageInfo, 0, 50);
            // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image,
            // and that null is passed on to the caller.
            return BitmapFactory.decodeByteArray(bData, 0, iFileSz);
        }
    }

    /**
     * Requests the size first: 0 means no veriprint image (code 1) and a negative size gives code
     * 4. The transfer then uses the same stall, retry and overflow rules as readScannerImage,
     * without the 50-byte info block.
     */
    private Bitmap readVeriprintImage() throws CustomException {
        connection.clearInput();
        byte[] bCmd = ByteUtils.toBytes(CommandCodes.VERIPRINT_IMAGE_REQUEST);
        connection.write(bCmd);
        int iFileSz = ByteUtils.toInt(connection.readBytes(4));
        Logger.log("File Size :" + iFileSz);
        if (iFileSz == 0) {
            Logger.logError("Veriprint Image not available");
            throw new CustomException(1L);
        } else if (iFileSz < 0) {
            Logger.logError("Wrong Image Size :" + iFileSz);
            throw new CustomException(4L);
        } else {
            int iOldTimeOut = connection.readTimeout;
            connection.readTimeout = 2000;
            boolean bFail = false;
            int iRetry = 0;
            int iBufDataSz = 0;
            byte[] bData = new byte[iFileSz];
            long time = System.currentTimeMillis();
            bCmd = ByteUtils.toBytes(CommandCodes.VERIPRINT_IMAGE_READ);
            connection.write(bCmd);

            while (true) {
                byte[] rData = null;

                try {
                    rData = connection.read();
                } catch (Exception e) {
                }

                boolean bMoreTry = false;
                if (rData != null && rData.length != 0) {
                    if (rData.length > iFileSz - iBufDataSz) {
                        connection.readTimeout = iOldTimeOut;
                        Logger.logError("Fail Get Image...");
                        throw new CustomException(4L);
                    }

                    time = System.currentTimeMillis();
                    System.arraycopy(rData, 0, bData, iBufDataSz, rData.length);
                    iBufDataSz += rData.length;
                } else if (System.currentTimeMillis() - time > 2500L) {
                    bMoreTry = true;
                    bFail = true;
                }

                if (!bMoreTry) {
                    if (iBufDataSz != iFileSz) {
                        continue;
                    }

                    bFail = false;
                }

                if (bFail) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }

                    ++iRetry;
                    Logger.log("Retry Num :" + iRetry);
                    if (iRetry < 3 && bMoreTry) {
                        iBufDataSz = 0;
                        continue;
                    }
                }

                connection.readTimeout = iOldTimeOut;
                if (bFail) {
                    Logger.logError("Fail Get Image...");
                    throw new CustomException(4L);
                }

                return BitmapFactory.decodeByteArray(bData, 0, iFileSz);
            }
        }
    }

    /**
     * Requires a connection that is not busy (code 3 otherwise) and an online printer (code 4).
     * flush runs before the online check. Busy-on and busy-off bracket the bitmap transfer, and a
     * result of 0 or less means the image was all white and nothing was sent.
     */
    private boolean printBitmap(Bitmap bmp, int iResolution, int iAlignment, int widthOption, int imgWidth, BitmapCompression imgsettings, int pageWidth, boolean bInvert) throws CustomException {
        if (bmp == null) {
            throw new CustomException(1L);
        } else if (connection != null && !connection.isBusy()) {
            flush();
            if (isPrinterOnline()) {
                setBusyState(true);
                int res = Bitmap2.printBitmapData(connection, imgsettings, bmp, iResolution, iAlignment, widthOption, imgWidth, pageWidth, bInvert, -1, ignoreWhite, grMode, grArgs, rollMode, dithering);
                setBusyState(false);
                if (res > 0) {
                    Logger.log("Image data sent");
                    connection.clearInput();
                    // Waiting applies only with Config.printImageSync and an image result above
                    // 1.5 times the resolution. For example, at 203 the limit is (int) 304.5 =
                    // 304, so smaller results return without polling.
                    if (Config.printImageSync && res > 0) {
                        if (res > (int) (resolution * 1.5D)) {
                            Logger.log("Image big: check the status");
                            long time = System.currentTimeMillis();
                            long now = time;
                            boolean bFound = false;

                            // Wait up to 2 s for printing to start, then up to 10 s for it to end
                            while (time + 10000L >= now && (bFound || time + 2000L >= now)) {
                                try {
                                    PrinterStatus ps = readPrinterStatus();
                                    if (!bFound) {
                                        if (ps.stsSPOOLING || ps.stsPAPERROLLING) {
                                            bFound = true;
                                            time = System.currentTimeMillis();
                                            Logger.log("Print Start...");
                                        }
                                    } else if (!ps.stsSPOOLING && !ps.stsPAPERROLLING) {
                                        break;
                                    }
                                } catch (Exception e) {
                                }

                                try {
                                    Thread.sleep(10L);
                                } catch (Exception e) {
                                }

                                now = System.currentTimeMillis();
                            }
                        } else {
                            Logger.log("Image Small: do no check the status");
                        }
                    }

                    Logger.log("Print End");
                    return true;
                } else {
                    Logger.log("Image data not sent (totally white). End");
                    return false;
                }
            } else {
                throw new CustomException(4L);
            }
        } else {
            throw new CustomException(3L);
        }
    }

    /**
     * Validates offset and width against headWidth, normalises line endings, and calls flush. It
     * then writes a font command, the encoded text and a reset to the default font that keeps the
     * caller's line spacing. A null font is code 5 and a busy or missing connection is code 3.
     */
    private void printFormattedText(String sText, int iOffset, int iMaxPrintWidth, PrinterFont font, int headWidth, int[][] charTranslator) throws CustomException {
        if (font == null) {
            throw new CustomException(5L);
        } else if (connection != null && !connection.isBusy()) {
            // -1 means no width limit. Otherwise the width must be from 1 to headWidth, the offset
            // from 0 to headWidth, and their sum at most headWidth. For example, headWidth 576,
            // offset 100 and width 500 gives 600 and throws code 2.
            if (iMaxPrintWidth != -1 && (iMaxPrintWidth < 1 || iMaxPrintWidth > headWidth)) {
                throw new CustomException(2L);
            } else if (iOffset < 0 || iOffset > headWidth) {
                throw new CustomException(2L);
            } else if (iOffset + (iMaxPrintWidth != -1 ? iMaxPrintWidth : 0) > headWidth) {
                throw new CustomException(2L);
            } else {
                boolean bSpecialPrinter = false;
                // printerName must be set before text is printed, since contains is called on it.
                // A match switches to the style command and skips the trailing font reset.
                if (printerName.contains("S'Print")) {
                    bSpecialPrinter = true;
                }

                // The two-character pairs are replaced before lone carriage returns. Doing lone CR
                // first would turn CR LF into two newlines and print an extra blank line.
                sText = sText.replaceAll("\\r\\n", "\n");
                sText = sText.replaceAll("\\n\\r", "\n");
                sText = sText.replaceAll("\\r", "\n");
                flush();
                byte[] fmtData;
                if (!bSpecialPrinter) {
                    fmtData = FontCommands.buildFontCommand(font, iOffset, iMaxPrintWidth);
                } else {
                    fmtData = FontCommands.buildFontStyleCommand(font, iOffset, iMaxPrintWidth);
                }

                connection.write(fmtData);
                fmtData = TextEncoder.encode(sText, charTranslator, font.getInternationalCharSet(), font.getInternationalCharSetString());
                connection.write(fmtData);
                // Restore the default font, keeping the line spacing
                PrinterFont pf = new PrinterFont();
                pf.setLineSpacing(font.getLineSpacing());
                if (!bSpecialPrinter) {
                    fmtData = FontCommands.buildFontCommand(pf, 0, iMaxPrintWidth);
                    connection.write(fmtData);
                }

            }
        } else {
            throw new CustomException(3L);
        }
    }

    /**
     * Encodes the data, checks the barcode and optional HRI bitmap against pageWidth, and prints
     * the HRI above and/or below the bars with busy-on and busy-off around it. It can then poll
     * until the printer finishes. Null data is code 2, a busy or missing connection is code 3, and
     * an offline printer is code 4.
     */
    private void printBarcodeData(byte[] bData, int iSz, int iBarcodeType, int iHriPosition, int iAlignment, int iWidth, int iHeight) throws CustomException {
        if (bData == null) {
            Logger.logError("Wrong data / text");
            throw new CustomException(2L);
        } else if (connection != null && !connection.isBusy()) {
            if (!isPrinterOnline()) {
                throw new CustomException(4L);
            } else {
                flush();
                Bitmap bmpHri = null;
                BarcodeEncoder be = new BarcodeEncoder();
                String[] sHri = new String[1];
                // encode receives the connection and fills sHri[0] with the human-readable text.
                // Its width in bytes times 8 is compared with pageWidth; for example, 70 bytes
                // give 560, which fits a 576 page, while 73 give 584 and throw code 2.
                CommandBuilder brc = be.encode(connection, bData, iSz, sHri, iBarcodeType, iWidth);
                Logger.log("Barcode data sent");
                connection.clearInput();
                if (brc.getWidthBytes() * 8 > pageWidth) {
                    Logger.logError("Wrong Barcode Width");
                    throw new CustomException(2L);
                } else if (brc != null && brc.getWidthBytes() != 0) {
                    // The HRI bitmap is made as wide as the barcode and iHeight tall. A zero width
                    // or a width wider than the page throws code 2 before anything is printed.
                    if (iHriPosition != 0) {
                        bmpHri = be.createHriBitmap(sHri[0], brc.getWidthBytes() * 8, iHeight);
                        if (bmpHri.getWidth() == 0 || bmpHri.getWidth() > pageWidth) {
                            Logger.logError("Wrong HRI Image Width");
                            throw new CustomException(2L);
                        }
                    }

                    // The HRI bitmap is printed in graphics mode -1 with the single argument 128.
                    // This is the same shape setGrModeToBlackWhite accepts for type -1.
                    int[] args = new int[1];
                    args[0] = 128;
                    setBusyState(true);
                    // HRI position 1 prints the text above, 2 below and 3 both. Position 0 creates
                    // no HRI bitmap at all.
                    if (iHriPosition == 1 || iHriPosition == 3) {
                        Bitmap2.printBitmapData(connection, imageSettings, bmpHri, resolution, iAlignment, 0, 0, pageWidth, invertImage, 4, false, -1, args, rollMode, dithering);
                    }

                    Bitmap2.printBarcodeData(connection, imageSettings, brc, resolution, iHeight, iAlignment, pageWidth, invertImage, 4, rollMode, dithering);
                    if (iHriPosition == 2 || iHriPosition == 3) {
                        Bitmap2.printBitmapData(connection, imageSettings, bmpHri, resolution, iAlignment, 0, 0, pageWidth, invertImage, 4, false, -1, args, rollMode, dithering);
                    }

                    setBusyState(false);
                    if (bmpHri != null) {
                        bmpHri.recycle();
                        bmpHri = null;
                    }

                    if (Config.printBarcodeSync) {
                        // Polling runs only with Config.printBarcodeSync and a height above 1.5
                        // times the resolution.
                        if (iHeight > (int) (resolution * 1.5D)) {
                            Logger.log("Image big: check the status");
                            long time = System.currentTimeMillis();
                            long now = time;

                            // Wait up to 10 s for printing to start and end
                            boolean bSpooling;
                            // Unlike printBitmap, there is no separate 2 s start limit, so the
                            // loop waits up to 10 s for printing to begin. When printing starts,
                            // the 10 s window restarts, and status is polled every 50 ms.
                            for (bSpooling = false; time + 10000L >= now; now = System.currentTimeMillis()) {
                                try {
                                    PrinterStatus ps = readPrinterStatus();
                                    if (!bSpooling) {
                                        if (ps.stsSPOOLING || ps.stsPAPERROLLING) {
                                            bSpooling = true;
                                            time = System.currentTimeMillis();
                                            Logger.log("Print Start...");
                                        }
                                    } else if (!ps.stsSPOOLING && !ps.stsPAPERROLLING) {
                                        break;
                                    }
                                } catch (Exception e) {
                                }

                                try {
                                    Thread.sleep(50L);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            Logger.log("Image Small: do no check the status");
                        }
                    }

                    Logger.log("Print End");
                } else {
                    Logger.logError("Wrong Barcode Data Output");
                    throw new CustomException(2L);
                }
            }
        } else {
            throw new CustomException(3L);
        }
    }

    /**
     * Renders the text to a bitmap with Barcode2DRenderer and prints it through Bitmap2 with
     * busy-on and busy-off around the transfer. A null render result, or a width of 0 or above
     * pageWidth, throws code 2. The bitmap is recycled after printing.
     */
    private void printBarcode2D2(String sText, int iBrcType, int iBrcJustification, int iWidth) throws CustomException {
        if (sText == null) {
            Logger.logError("Wrong Data / Text");
            throw new CustomException(2L);
        } else if (connection != null && !connection.isBusy()) {
            if (!isPrinterOnline()) {
                throw new CustomException(4L);
            } else {
                flush();
                Bitmap bmp = null;
                Barcode2DRenderer br2d = new Barcode2DRenderer();
                bmp = br2d.render(sText, iBrcType, iWidth);
                Logger.log("Barcode image created");
                connection.clearInput();
                if (bmp == null) {
                    Logger.logError("Wrong Barcode Image");
                    throw new CustomException(2L, "Barcode 2D Creation Error");
                } else {
                    if (bmp.getWidth() != 0 && bmp.getWidth() <= pageWidth) {
                        setBusyState(true);
                        Bitmap2.printBitmapData(connection, imageSettings, bmp, resolution, iBrcJustification, 0, 0, pageWidth, invertImage, 0, false, 0, null, rollMode, dithering);
                        setBusyState(false);
                        if (Config.printBarcodeSync) {
                            // Uses the same 1.5 times resolution threshold and 10 s, 50 ms polling
                            // as the 1D barcode, measured on the rendered bitmap's height.
                            if (bmp.getHeight() > (int) (resolution * 1.5D)) {
                                Logger.log("Image big: check the status");
                                long time = System.currentTimeMillis();
                                long now = time;

                                // Wait up to 10 s for printing to start and end
                                boolean bSpooling;
                                for (bSpooling = false; time + 10000L >= now; now = System.currentTimeMillis()) {
                                    try {
                                        PrinterStatus ps = readPrinterStatus();
                                        if (!bSpooling) {
                                            if (ps.stsSPOOLING || ps.stsPAPERROLLING) {
                                                bSpooling = true;
                                                time = System.currentTimeMillis();
                                                Logger.log("Print Start...");
                                            }
                                        } else if (!ps.stsSPOOLING && !ps.stsPAPERROLLING) {
                                            break;
                                        }
                                    } catch (Exception e) {
                                    }

                                    try {
                                        Thread.sleep(50L);
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                Logger.log("Image Small: do no check the status");
                            }
                        }

                        bmp.recycle();
                        bmp = null;
                        Logger.log("Print End");
                    } else {
                        Logger.logError("Wrong Barcode Image Width");
                        throw new CustomException(2L);
                    }
                }
            }
        } else {
            throw new CustomException(3L);
        }
    }

    /**
     * The printer draws this barcode itself from parameter commands, then reports whether its own
     * scan read it. The type must appear in barcodeTypes and also be -6 or -9. Justification and
     * HRI values outside their accepted sets throw code 2, which can happen after some parameter
     * commands have already been written.
     */
    private boolean printVerifiedBarcode(byte[] bData, int iSz, int iBrcType, int iHriPosition, int iBrcJustification, int iWidth, int iHeight) throws CustomException {
        if (bData == null) {
            Logger.logError("Wrong data / text");
            throw new CustomException(2L);
        } else if (connection != null && !connection.isBusy()) {
            if (!isPrinterOnline()) {
                throw new CustomException(4L);
            } else if (barcodeTypes == null) {
                Logger.logError("This device doesn't support printer functions");
                throw new CustomException(9L);
            } else {
                boolean bFound = false;

                for (int iBarcodeType = 0; iBarcodeType < barcodeTypes.length; ++iBarcodeType) {
                    if (barcodeTypes[iBarcodeType] == iBrcType) {
                        bFound = true;
                        break;
                    }
                }

                if (!bFound) {
                    Logger.logError("This printer doesn't support this barcode");
                    throw new CustomException(2L);
                } else {
                    byte[] buf;
                    connection.write(ByteUtils.toBytes(CommandCodes.BARCODE_HEIGHT_PREFIX));
                    buf = new byte[1];
                    // Height and width go out as single bytes, so values are taken modulo 256; for
                    // example, a height of 300 is sent as 44.
                    buf[0] = ByteUtils.toByte(iHeight & 255);
                    connection.write(buf);
                    connection.write(ByteUtils.toBytes(CommandCodes.BARCODE_WIDTH_PREFIX));
                    buf = new byte[1];
                    buf[0] = ByteUtils.toByte(iWidth & 255);
                    connection.write(buf);
                    connection.write(ByteUtils.toBytes(CommandCodes.BARCODE_JUSTIFY_PREFIX));
                    buf = new byte[1];
                    // Justification 0, -1 and -2 become bytes 0, 1 and 2. HRI positions 0 to 3 are
                    // sent unchanged.
                    if (iBrcJustification == 0) {
                        buf[0] = 0;
                    } else if (iBrcJustification == -1) {
                        buf[0] = 1;
                    } else {
                        if (iBrcJustification != -2) {
                            Logger.logError("Barcode Justification error");
                            throw new CustomException(2L);
                        }

                        buf[0] = 2;
                    }

                    connection.write(buf);
                    connection.write(ByteUtils.toBytes(CommandCodes.BARCODE_HRI_PREFIX));
                    buf = new byte[1];
                    if (iHriPosition == 0) {
                        buf[0] = 0;
                    } else if (iHriPosition == 1) {
                        buf[0] = 1;
                    } else if (iHriPosition == 2) {
                        buf[0] = 2;
                    } else {
                        if (iHriPosition != 3) {
                            Logger.logError("Barcode HRI error");
                            throw new CustomException(2L);
                        }

                        buf[0] = 3;
                    }

                    connection.write(buf);
                    // Input is drained just before the type and data, so the verification answer
                    // is read from a clean buffer.
                    connection.clearInput();
                    if (iBrcType == -6) {
                        connection.write(ByteUtils.toBytes(CommandCodes.BARCODE_TYPE_6));
                    } else {
                        if (iBrcType != -9) {
                            Logger.logError("Barcode not supported error");
                            throw new CustomException(2L);
                        }

                        connection.write(ByteUtils.toBytes(CommandCodes.BARCODE_TYPE_9));
                    }

                    // Length byte followed by the barcode data
                    byte[] bOut = new byte[iSz + 1];
                    // The length byte is iSz modulo 256; data of 300 bytes would announce 44.
                    bOut[0] = ByteUtils.toByte(iSz & 255);

                    for (int i = 0; i < iSz; ++i) {
                        bOut[i + 1] = bData[i];
                    }

                    connection.write(bOut);
                    Logger.log("Print End");

                    // A one-second pause gives the printer time to print and scan before listening
                    // begins.
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }

                    long time = System.currentTimeMillis();
                    bFound = false;
                    boolean bReadOK = false;

                    // Wait up to 10 s for the verification answer: ACK = read OK, NAK = read failed
                    while (true) {
                        // After 10 s with neither answer the loop stops, and bReadOK is still
                        // false, so a timeout returns false just as a NAK does.
                        if (time + 10000L < System.currentTimeMillis()) {
                            Logger.log("Self read exit for timeout");
                            break;
                        }

                        try {
                            byte[] rData = connection.read();
                            if (rData != null) {
                                // The first byte 6 or 21 found in a chunk decides the outcome.
                                // Bytes before it in the same chunk are ignored.
                                for (int i = 0; i < rData.length; ++i) {
                                    if (rData[i] == 6) {
                                        bReadOK = true;
                                        bFound = true;
                                        Logger.log("Self read OK");
                                        break;
                                    }

                                    if (rData[i] == 21) {
                                        bReadOK = false;
                                        bFound = true;
                                        Logger.log("Self read NOT OK");
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                        if (!bFound) {
                            try {
                                Thread.sleep(50L);
                            } catch (Exception e) {
                            }
                        }

                        if (bFound) {
                            break;
                        }
                    }

                    Logger.log("Wait Answer End");
                    if (!bReadOK) {
                        Logger.log("Self read fails");
                        return false;
                    }

                    return true;
                }
            }
        } else {
            throw new CustomException(3L);
        }
    }

    /**
     * Every request-and-reply exchange on the stream route in this class goes through here. A
     * subclass that overrides it changes all of them at once.
     */
    protected byte[] writeAndRead(byte[] bData, int iExpectedBytes) throws CustomException {
        return connection.writeAndRead(bData, iExpectedBytes);
    }
}
