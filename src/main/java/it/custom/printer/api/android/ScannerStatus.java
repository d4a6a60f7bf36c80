package it.custom.printer.api.android;

/**
 * The scanner's four status bytes: scan state, what was found, images made, errors.
 */
public class ScannerStatus
{
	/** byte 1, bit 0 */
	public boolean stsSCANNERSEARCHING = false;
	/** byte 1, bit 1 */
	public boolean stsSCANNERBUSY = false;
	/** byte 1, bit 2 */
	public boolean stsSCANNERPAPERIN = false;
	/** byte 1, bit 3 */
	public boolean stsSCANNERPAPERJAM = false;
	/** byte 1, bit 4 */
	public boolean stsSCANNERFEEDERON = false;
	/** byte 1, bit 5 */
	public boolean stsSCANNERCOVEROPEN = false;
	/** byte 1, bit 6 */
	public boolean stsSCANNERMOVING = false;
	/** byte 1, bit 7 */
	public boolean stsSCANNERIDLE = false;
	/** byte 2, bit 0 */
	public boolean stsSCANNERCARDFOUND = false;
	/** byte 2, bit 1 */
	public boolean stsSCANNERBARCODEFOUND = false;
	/** byte 2, bit 2 */
	public boolean stsSCANNERMARKFOUND = false;
	/** byte 2, bit 3 */
	public boolean stsSCANNERTICKETFOUND = false;
	/** byte 2, bit 4 */
	public boolean stsSCANNERVOIDDONE = false;
	/** byte 2, bit 5 */
	public boolean stsSCANNERVERIFYDONE = false;
	/** byte 2, bit 6 */
	public boolean stsSCANNERDOUBLEFEED = false;
	/** byte 2, bit 7 */
	public boolean stsSCANNERNOTHINGFOUND = false;
	/** byte 3, bit 0 */
	public boolean stsSCANNERGRAYCREATED = false;
	/** byte 3, bit 1 */
	public boolean stsSCANNERBWCREATED = false;
	/** byte 3, bit 2 */
	public boolean stsSCANNERCROPCREATED = false;
	/** byte 3, bit 3 */
	public boolean stsSCANNERIMAGEFULL = false;
	/** byte 3, bit 4 */
	public boolean stsSCANNERIMAGESENT = false;
	/** byte 3, bit 5 */
	public boolean stsSCANNERIMAGEERROR = false;
	/** byte 3, bit 6 */
	public boolean stsSCANNERIMAGECOMPRESSED = false;
	/** byte 3, bit 7 */
	public boolean stsSCANNERIMAGEOLD = false;
	/** byte 4, bit 0 */
	public boolean stsSCANNERLAMPERROR = false;
	/** byte 4, bit 1 */
	public boolean stsSCANNERSENSORERROR = false;
	/** byte 4, bit 2 */
	public boolean stsSCANNERCALIBRATIONERROR = false;
	/** byte 4, bit 3 */
	public boolean stsSCANNERMOTORERROR = false;
	/** byte 4, bit 4 */
	public boolean stsSCANNERMEMORYERROR = false;
	/** byte 4, bit 5 */
	public boolean stsSCANNERCOMERROR = false;
	/** byte 4, bit 6 */
	public boolean stsSCANNERTIMEOUT = false;
	/** byte 4, bit 7 */
	public boolean stsSCANNERSYSTEMERROR = false;

	/** The flags of a status value made by ByteUtils, its first byte lowest. */
	public static ScannerStatus FillScannerStatusFromScannerFullStatus(long fullStatus)
	{
		ScannerStatus st = new ScannerStatus();
		st.stsSCANNERSEARCHING = (fullStatus & (1L << 0)) != 0;
		st.stsSCANNERBUSY = (fullStatus & (1L << 1)) != 0;
		st.stsSCANNERPAPERIN = (fullStatus & (1L << 2)) != 0;
		st.stsSCANNERPAPERJAM = (fullStatus & (1L << 3)) != 0;
		st.stsSCANNERFEEDERON = (fullStatus & (1L << 4)) != 0;
		st.stsSCANNERCOVEROPEN = (fullStatus & (1L << 5)) != 0;
		st.stsSCANNERMOVING = (fullStatus & (1L << 6)) != 0;
		st.stsSCANNERIDLE = (fullStatus & (1L << 7)) != 0;
		st.stsSCANNERCARDFOUND = (fullStatus & (1L << 8)) != 0;
		st.stsSCANNERBARCODEFOUND = (fullStatus & (1L << 9)) != 0;
		st.stsSCANNERMARKFOUND = (fullStatus & (1L << 10)) != 0;
		st.stsSCANNERTICKETFOUND = (fullStatus & (1L << 11)) != 0;
		st.stsSCANNERVOIDDONE = (fullStatus & (1L << 12)) != 0;
		st.stsSCANNERVERIFYDONE = (fullStatus & (1L << 13)) != 0;
		st.stsSCANNERDOUBLEFEED = (fullStatus & (1L << 14)) != 0;
		st.stsSCANNERNOTHINGFOUND = (fullStatus & (1L << 15)) != 0;
		st.stsSCANNERGRAYCREATED = (fullStatus & (1L << 16)) != 0;
		st.stsSCANNERBWCREATED = (fullStatus & (1L << 17)) != 0;
		st.stsSCANNERCROPCREATED = (fullStatus & (1L << 18)) != 0;
		st.stsSCANNERIMAGEFULL = (fullStatus & (1L << 19)) != 0;
		st.stsSCANNERIMAGESENT = (fullStatus & (1L << 20)) != 0;
		st.stsSCANNERIMAGEERROR = (fullStatus & (1L << 21)) != 0;
		st.stsSCANNERIMAGECOMPRESSED = (fullStatus & (1L << 22)) != 0;
		st.stsSCANNERIMAGEOLD = (fullStatus & (1L << 23)) != 0;
		st.stsSCANNERLAMPERROR = (fullStatus & (1L << 24)) != 0;
		st.stsSCANNERSENSORERROR = (fullStatus & (1L << 25)) != 0;
		st.stsSCANNERCALIBRATIONERROR = (fullStatus & (1L << 26)) != 0;
		st.stsSCANNERMOTORERROR = (fullStatus & (1L << 27)) != 0;
		st.stsSCANNERMEMORYERROR = (fullStatus & (1L << 28)) != 0;
		st.stsSCANNERCOMERROR = (fullStatus & (1L << 29)) != 0;
		st.stsSCANNERTIMEOUT = (fullStatus & (1L << 30)) != 0;
		st.stsSCANNERSYSTEMERROR = (fullStatus & (1L << 31)) != 0;
		return st;
	}
}
