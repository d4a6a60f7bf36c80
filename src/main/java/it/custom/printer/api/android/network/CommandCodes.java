package it.custom.printer.api.android.network;

/**
 * The printer's command bytes. Stream commands are int arrays sent as bytes; USB vendor control
 * reads are {request, value, index}; UDP command codes are one-int arrays sent as the request's
 * code byte. The vendor control reads and the UDP codes share one letter per question.
 */
public class CommandCodes
{
	// ids: GS I n (1 id, 2 two-byte id, 0xFF wide id after 255), firmware GS I 3, status GS I 4
	public static final int[] GET_ID_FIRST = {0x1D, 0x49};
	public static final int[] GET_ID_SECOND = {0x01};
	public static final int[] GET_ID_ALT_SECOND = {0x02};
	public static final int[] GET_ID_FF = {0x1D, 0x49, 0xFF};
	public static final int[] GET_FIRMWARE_VERSION = {0x1D, 0x49, 0x03};
	public static final int[] STATUS_QUERY = {0x04};
	public static final int[] ID_RESET = {0x18};
	public static final int[] printerIdCommand = {0x1D, 0x49, 0x01};

	// full status: DLE EOT 20, answered 0x10 0x0F and four status bytes
	public static final int[] GET_STATUS = {0x10, 0x04, 0x14};
	public static final int[] statusCommand = {0x10, 0x04, 0x01};
	public static final int[] GET_FEATURES = {0x1D, 0xE0};
	public static final int[] GET_HEAD_WIDTH = {0x1D, 0xE1};
	public static final int[] CLEAR_QUEUE = {0x10, 0x14, 0x08};
	public static final int[] RESET = {0x10, 0x14, 0x09};
	public static final int[] BUSY_ON = {0x1D, 0xE2, 0x01};
	public static final int[] BUSY_OFF = {0x1D, 0xE2, 0x00};
	public static final int[] FEED = {0x0A};

	// the three commands sent before a cut: ESC @ (init), ESC S (standard mode), CAN (cancel)
	public static final int[] initPrinterCommand = {0x1B, 0x40};
	public static final int[] setModeCommand = {0x1B, 0x53};
	public static final int[] cancelCommand = {0x18};

	// text
	public static final int[] FONT_STYLE_COMMAND = {0x1B, 0x21};
	public static final int[] FONT_JUSTIFY_COMMAND = {0x1B, 0x61};
	public static final int[] FONT_SIZE_COMMAND = {0x1D, 0x21};
	public static final int[] LEFT_MARGIN_COMMAND = {0x1D, 0x4C};
	public static final int[] PRINT_AREA_WIDTH_COMMAND = {0x1D, 0x57};
	public static final int[] FONT_FEED_COMMAND = {0x1B, 0x33};

	// USB vendor control reads {request, value, index}
	public static final int[] HEADER_CHECK = {'P', 0, 0};
	public static final int[] STATUS_CHECK = {'I', 0, 0};
	public static final int[] VERSION_CHECK = {'A', 0, 0};
	public static final int[] ID_FF_READ = {'W', 0, 0};
	public static final int[] USB_GET_STATUS = {'S', 0, 0};
	public static final int[] USB_FIRMWARE_VERSION = {'F', 0, 0};
	public static final int[] USB_CLEAR_QUEUE = {'C', 0, 0};
	public static final int[] USB_RESET = {'R', 0, 0};

	// UDP command port codes
	public static final int[] UDP_CHECK_PROBE = {'P'};
	public static final int[] UDP_ID_CODE = {'I'};
	public static final int[] UDP_PROBE_ALT = {'A'};
	public static final int[] UDP_ID_WIDE_CODE = {'W'};
	public static final int[] ETH_GET_STATUS = {'S'};
	public static final int[] ETH_FIRMWARE_VERSION = {'F'};
	public static final int[] ETH_CLEAR_QUEUE = {'C'};
	public static final int[] ETH_RESET = {'R'};

	// scanner: GS 0xE8 n
	public static final int[] SCANNER_GET_STATUS = {0x1D, 0xE8, 0x01};
	public static final int[] SCANNER_GET_ID = {0x1D, 0xE8, 0x02};
	public static final int[] SCANNER_IMAGE_PREFIX = {0x1D, 0xE8, 0x03};
	public static final int[] SCANNER_IMAGE_READ_PREFIX = {0x1D, 0xE8, 0x04};
	public static final int[] SCANNER_GET_HW_THRESHOLD = {0x1D, 0xE8, 0x05};
	public static final int[] SCANNER_GET_SW_THRESHOLD = {0x1D, 0xE8, 0x06};
	public static final int[] SCANNER_SET_HW_THRESHOLD_PREFIX = {0x1D, 0xE8, 0x07};
	public static final int[] SCANNER_SET_SW_THRESHOLD_PREFIX = {0x1D, 0xE8, 0x08};
	public static final int[] SCANNER_READ_CARD = {0x1D, 0xE8, 0x09};
	public static final int[] SCANNER_READ_BARCODE = {0x1D, 0xE8, 0x0A};
	public static final int[] SCANNER_PROGRAM_PREFIX = {0x1D, 0xE8, 0x0B};
	public static final int[] SCANNER_PROGRAM_FLASH = {0x1D, 0xE8, 0x0C};
	public static final int[] SCANNER_SEARCH_PREFIX = {0x1D, 0xE8, 0x0D};
	public static final int[] SCANNER_MOVE_PREFIX = {0x1D, 0xE8, 0x0E};
	public static final int[] SCANNER_EJECT_PREFIX = {0x1D, 0xE8, 0x0F};
	public static final int[] SCANNER_CLEAN = {0x1D, 0xE8, 0x10};
	public static final int[] PRINT_MODE_ON = {0x1D, 0xE8, 0x11, 0x01};
	public static final int[] PRINT_MODE_OFF = {0x1D, 0xE8, 0x11, 0x00};
	public static final int[] VERIPRINT_MODE_ON = {0x1D, 0xE8, 0x12, 0x01};
	public static final int[] VERIPRINT_MODE_OFF = {0x1D, 0xE8, 0x12, 0x00};
	public static final int[] VERIPRINT_IMAGE_REQUEST = {0x1D, 0xE8, 0x13};
	public static final int[] VERIPRINT_IMAGE_READ = {0x1D, 0xE8, 0x14};
	public static final int[] VOID_TICKET_PREFIX = {0x1D, 0xE8, 0x15};
	public static final int[] VOID_IMAGE_START = {0x1D, 0xE8, 0x16};
	public static final int[] VOID_IMAGE_END = {0x1D, 0xE8, 0x17};
	public static final int[] VOID_BARCODE_START = {0x1D, 0xE8, 0x18};

	// printed and verified barcode: GS h, GS w, GS j, GS H, then GS k with the type
	public static final int[] BARCODE_HEIGHT_PREFIX = {0x1D, 0x68};
	public static final int[] BARCODE_WIDTH_PREFIX = {0x1D, 0x77};
	public static final int[] BARCODE_JUSTIFY_PREFIX = {0x1D, 0x6A};
	public static final int[] BARCODE_HRI_PREFIX = {0x1D, 0x48};
	public static final int[] BARCODE_TYPE_6 = {0x1D, 0x6B, 0x46};
	public static final int[] BARCODE_TYPE_9 = {0x1D, 0x6B, 0x49};
}
