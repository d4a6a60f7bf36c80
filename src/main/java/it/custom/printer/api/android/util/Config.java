package it.custom.printer.api.android.util;

/**
 * Library settings, written by CustomAndroidAPI.SetVariable and shared by every connection.
 */
public class Config
{
	public enum Variable
	{
		PRINT_IMAGE_SYNC,
		PRINT_BARCODE_SYNC,
		SLEEP_MS_AFTER_OPEN_PORT
	}

	/** After a tall image, read the status until printing ends. */
	public static volatile boolean printImageSync = false;
	/** After a tall barcode, read the status until printing ends. */
	public static volatile boolean printBarcodeSync = false;
	/** Pause after a port is opened, in ms. */
	public static volatile int sleepMsAfterOpenPort = 0;

	/** The variable of that name, or null when there is none. */
	public Variable findVariable(String name)
	{
		for (Variable v : Variable.values())
		{
			if (v.name().equals(name)) return v;
		}
		return null;
	}
}
