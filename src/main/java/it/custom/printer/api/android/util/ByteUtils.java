package it.custom.printer.api.android.util;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between the int arrays that hold the commands and the bytes on the wire.
 */
public class ByteUtils
{
	public static byte[] toBytes(int[] data)
	{
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) out[i] = (byte) data[i];
		return out;
	}

	/** The command followed by each value as one byte. */
	public static byte[] multiIntToByteArray(int[] command, int... values)
	{
		byte[] out = new byte[command.length + values.length];
		for (int i = 0; i < command.length; i++) out[i] = (byte) command[i];
		for (int i = 0; i < values.length; i++) out[command.length + i] = (byte) values[i];
		return out;
	}

	public static byte toByte(int value)
	{
		return (byte) value;
	}

	public static int toUnsigned(byte value)
	{
		return value & 0xFF;
	}

	/** Little-endian value of up to four bytes. */
	public static int toInt(byte[] data)
	{
		int value = 0;
		for (int i = data.length - 1; i >= 0; i--) value = (value << 8) | toUnsigned(data[i]);
		return value;
	}

	public static String toHex(long value)
	{
		return "0x" + Long.toHexString(value).toUpperCase();
	}

	public static String toHex(byte value)
	{
		return toHex(toUnsigned(value));
	}

	public static String bytesToString(byte[] data, int length)
	{
		return new String(data, 0, length, StandardCharsets.ISO_8859_1);
	}

	/** The four printer status bytes as one value, the first byte lowest. */
	public static long toStatusValue(byte[] status)
	{
		return toInt(new byte[]{status[0], status[1], status[2], status[3]}) & 0xFFFFFFFFL;
	}
}
