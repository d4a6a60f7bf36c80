package it.custom.printer.api.android;

/**
 * The printer's four status bytes: paper, user, recoverable errors, unrecoverable errors.
 */
public class PrinterStatus
{
	/** byte 1, bit 0 */
	public boolean stsNOPAPER = false;
	/** byte 1, bit 1 */
	public boolean stsNEARENDPAP = false;
	/** byte 1, bit 2 */
	public boolean stsTICKETOUT = false;
	/** byte 1, bit 3 */
	public boolean stsPAPERJAM = false;
	/** byte 1, bit 4 */
	public boolean stsNOTCHFOUND = false;
	/** byte 1, bit 5 */
	public boolean stsPAPERONEXIT = false;
	/** byte 1, bit 6 */
	public boolean stsPAPERROLLING = false;
	/** byte 1, bit 7 */
	public boolean stsDRAGPAPERMOTOR = false;
	/** byte 2, bit 0 */
	public boolean stsCOVEROPEN = false;
	/** byte 2, bit 1 */
	public boolean stsHEADUP = false;
	/** byte 2, bit 2 */
	public boolean stsLFPRESSED = false;
	/** byte 2, bit 3 */
	public boolean stsFFPRESSED = false;
	/** byte 2, bit 4 */
	public boolean stsSPOOLING = false;
	/** byte 2, bit 5 */
	public boolean stsDRAWEROPEN = false;
	/** byte 2, bit 6 */
	public boolean stsPRINTINGCHAR = false;
	/** byte 2, bit 7 */
	public boolean stsVIRTUALPAPEREND = false;
	/** byte 3, bit 0 */
	public boolean stsHEADTEMPERROR = false;
	/** byte 3, bit 1 */
	public boolean stsCOMERROR = false;
	/** byte 3, bit 2 */
	public boolean stsPOWERSUPPLYERROR = false;
	/** byte 3, bit 3 */
	public boolean stsNOTACKCOMMANDERROR = false;
	/** byte 3, bit 4 */
	public boolean stsPAPERJAMERROR = false;
	/** byte 3, bit 5 */
	public boolean stsBLACKMARKERROR = false;
	/** byte 3, bit 6 */
	public boolean stsCUTTERRECOVERABLEERROR = false;
	/** byte 3, bit 7 */
	public boolean stsMOTORTEMPERROR = false;
	/** byte 4, bit 0 */
	public boolean stsCUTERROR = false;
	/** byte 4, bit 1 */
	public boolean stsRAMERROR = false;
	/** byte 4, bit 2 */
	public boolean stsEEPROMERROR = false;
	/** byte 4, bit 3 */
	public boolean stsFLASHERROR = false;
	/** byte 4, bit 4 */
	public boolean stsHEADERROR = false;
	/** byte 4, bit 5 */
	public boolean stsVOLTAGEERROR = false;
	/** byte 4, bit 6 */
	public boolean stsMOTORERROR = false;
	/** byte 4, bit 7 */
	public boolean stsSYSTEMERROR = false;

	/** The flags of a status value made by ByteUtils, its first byte lowest. */
	public static PrinterStatus FillPrinterStatusFromPrinterFullStatus(long fullStatus)
	{
		PrinterStatus st = new PrinterStatus();
		st.stsNOPAPER = (fullStatus & (1L << 0)) != 0;
		st.stsNEARENDPAP = (fullStatus & (1L << 1)) != 0;
		st.stsTICKETOUT = (fullStatus & (1L << 2)) != 0;
		st.stsPAPERJAM = (fullStatus & (1L << 3)) != 0;
		st.stsNOTCHFOUND = (fullStatus & (1L << 4)) != 0;
		st.stsPAPERONEXIT = (fullStatus & (1L << 5)) != 0;
		st.stsPAPERROLLING = (fullStatus & (1L << 6)) != 0;
		st.stsDRAGPAPERMOTOR = (fullStatus & (1L << 7)) != 0;
		st.stsCOVEROPEN = (fullStatus & (1L << 8)) != 0;
		st.stsHEADUP = (fullStatus & (1L << 9)) != 0;
		st.stsLFPRESSED = (fullStatus & (1L << 10)) != 0;
		st.stsFFPRESSED = (fullStatus & (1L << 11)) != 0;
		st.stsSPOOLING = (fullStatus & (1L << 12)) != 0;
		st.stsDRAWEROPEN = (fullStatus & (1L << 13)) != 0;
		st.stsPRINTINGCHAR = (fullStatus & (1L << 14)) != 0;
		st.stsVIRTUALPAPEREND = (fullStatus & (1L << 15)) != 0;
		st.stsHEADTEMPERROR = (fullStatus & (1L << 16)) != 0;
		st.stsCOMERROR = (fullStatus & (1L << 17)) != 0;
		st.stsPOWERSUPPLYERROR = (fullStatus & (1L << 18)) != 0;
		st.stsNOTACKCOMMANDERROR = (fullStatus & (1L << 19)) != 0;
		st.stsPAPERJAMERROR = (fullStatus & (1L << 20)) != 0;
		st.stsBLACKMARKERROR = (fullStatus & (1L << 21)) != 0;
		st.stsCUTTERRECOVERABLEERROR = (fullStatus & (1L << 22)) != 0;
		st.stsMOTORTEMPERROR = (fullStatus & (1L << 23)) != 0;
		st.stsCUTERROR = (fullStatus & (1L << 24)) != 0;
		st.stsRAMERROR = (fullStatus & (1L << 25)) != 0;
		st.stsEEPROMERROR = (fullStatus & (1L << 26)) != 0;
		st.stsFLASHERROR = (fullStatus & (1L << 27)) != 0;
		st.stsHEADERROR = (fullStatus & (1L << 28)) != 0;
		st.stsVOLTAGEERROR = (fullStatus & (1L << 29)) != 0;
		st.stsMOTORERROR = (fullStatus & (1L << 30)) != 0;
		st.stsSYSTEMERROR = (fullStatus & (1L << 31)) != 0;
		return st;
	}
}
