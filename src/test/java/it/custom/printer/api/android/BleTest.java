/*
 * Drives the Bluetooth LE path of CustomAndroidAPI under Robolectric: scanning, connecting,
 * printing and failing. PrinterGatt replaces BluetoothGatt so that each characteristic write
 * reaches a PrinterStandIn, and any reply comes back as a notification on the shared notify
 * characteristic. The test sets PrinterGatt's static fields before it connects. The print test
 * must finish the GATT setup on another thread, because getPrinterDriverBLE is waiting on the test
 * thread for the connection.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleTest.PrinterGatt.class)
public class BleTest
{
	/** The printer's side of the GATT link: each write goes to the stand-in, which answers by notification. */
	@Implements(BluetoothGatt.class)
	public static class PrinterGatt extends ShadowBluetoothGatt
	{
		static PrinterStandIn printer;
		static BluetoothGattCharacteristic notify;
		static int largestWrite;

		/**
		 * This shadow applies only from SDK 33 up, where writeCharacteristic takes the value as an
		 * argument.
		 */
		@Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
		@Override
		protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType)
		{
			int result = super.writeCharacteristic(characteristic, value, writeType);
			// largestWrite is static and only ever grows, so it holds the biggest single write
			// seen since it was last set.
			largestWrite = Math.max(largestWrite, value.length);
			try
			{
				byte[] answer = printer.receive(value);
				// The reply reaches the library's callback as a change of notify, with a null gatt
				// argument. An empty reply sends nothing back.
				if (answer.length > 0) getGattCallback().onCharacteristicChanged(null, notify, answer);
			}
			catch (IOException e)
			{
				// When PrinterStandIn throws, the library sees GATT_FAILURE instead of an
				// exception.
				return BluetoothGatt.GATT_FAILURE;
			}
			return result;
		}
	}

	private final java.io.File capture;

	public BleTest() throws IOException
	{
		capture = java.io.File.createTempFile("ble", ".bin");
		capture.deleteOnExit();
		// Both Bluetooth runtime permissions are granted in the constructor, so each test starts
		// with them held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
	}

	private static ScanResult result(BluetoothDevice device)
	{
		return new ScanResult(device, null, -50, 0);
	}

	@Test
	public void scanListsEachDeviceOnce() throws Exception
	{
		BluetoothDevice a = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0A");
		BluetoothDevice b = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0B");
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result(a));
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result(b));
		// Device a is reported a second time with a different signal strength, to check that the
		// duplicate collapses into one entry.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(a, null, -40, 1));
		Set<BluetoothDevice> found = new HashSet<BluetoothDevice>(List.of(CustomAndroidAPI.EnumBluetoothLeDevices(100)));
		assertEquals(Set.of(a, b), found);
		// A second scan with the shorter argument must still find the two devices, each once.
		assertEquals(2, CustomAndroidAPI.EnumBluetoothLeDevices(10).length);
	}

	@Test
	public void printsALongLineInChunksToTheModelOfTheId() throws Exception
	{
		PrinterGatt.printer = new PrinterStandIn(new String[]{"--id", "0xA7", "--capture", capture.getPath()});
		final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0C");
		final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		PrinterGatt.notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		PrinterGatt.notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(PrinterGatt.notify);
		// Runs beside the getPrinterDriverBLE call below. It yields until a BluetoothGatt is
		// recorded for the device, then offers the service and reports the connection.
		new Thread(() -> {
			List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
			while (gatts.isEmpty()) Thread.yield();
			PrinterGatt gatt = Shadow.extract(gatts.get(0));
			gatt.addDiscoverableService(service);
			gatt.notifyConnection(device.getAddress());
		}).start();

		CustomPrinter printer = new CustomAndroidAPI().getPrinterDriverBLE(device, RuntimeEnvironment.getApplication());
		assertEquals("Custom TG2460H", printer.getPrinterName());
		// The line is 55 characters, so it needs at least three writes of 20 bytes.
		String line = "a line of text longer than one twenty-byte chunk of BLE";
		printer.printTextLF(line);
		// ISO-8859-1 maps each byte to one char, so this passes only if the line arrives whole and
		// in order, followed by an ESC byte.
		assertTrue(new String(java.nio.file.Files.readAllBytes(capture.toPath()), StandardCharsets.ISO_8859_1).contains(line + "\u001b"));
		// A largest write of exactly 20 shows that no chunk exceeds 20 bytes and that at least one
		// chunk is full.
		assertEquals(20, PrinterGatt.largestWrite);
	}

	@Test
	public void nullDeviceIsCode2AndASilentDeviceCode8InBoundedTime() throws Exception
	{
		CustomAndroidAPI api = new CustomAndroidAPI();
		try
		{
			api.getPrinterDriverBLE(null, RuntimeEnvironment.getApplication());
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(2, e.GetErrorCode());
		}
		long start = System.currentTimeMillis();
		try
		{
			// This device never gets a service or a connection report. The attempt must fail with
			// code 8 and give up within 8 seconds.
			api.getPrinterDriverBLE(ShadowBluetoothDevice.newInstance("00:00:00:00:00:0D"), RuntimeEnvironment.getApplication());
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(8, e.GetErrorCode());
		}
		assertTrue(System.currentTimeMillis() - start < 8000);
	}
}
