package it.custom.printer.api.android.util;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes of one command, or of one raster row of a barcode.
 */
public class CommandBuilder
{
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public CommandBuilder add(byte[] bytes)
	{
		data.write(bytes, 0, bytes.length);
		return this;
	}

	public CommandBuilder append(int[] command)
	{
		return add(ByteUtils.toBytes(command));
	}

	public CommandBuilder appendByte(int value)
	{
		data.write(value);
		return this;
	}

	public byte[] toBytes()
	{
		return data.toByteArray();
	}

	/** Bytes held; for a barcode, the bytes of its one row. */
	public int getWidthBytes()
	{
		return data.size();
	}
}
