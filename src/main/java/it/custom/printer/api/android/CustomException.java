package it.custom.printer.api.android;

/**
 * Error raised by the library. The code tells the kind of failure, as the callers throw it:
 * 1 no data or image, 2 wrong parameter, 3 connection error, 4 wrong or missing answer,
 * 5 missing font, 6 missing device, 7 invalid device, 8 no printer or socket error,
 * 9 not supported by this model, 11 nothing found by the scanner.
 */
public class CustomException extends Exception
{
	private final long code;

	public CustomException(long code)
	{
		this(code, "Error " + code);
	}

	public CustomException(long code, String message)
	{
		super(message);
		this.code = code;
	}

	public long GetErrorCode()
	{
		return code;
	}
}
