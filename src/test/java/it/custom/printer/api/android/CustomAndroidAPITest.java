/*
 * Checks the API's global settings, its logging and its model factory. The settings live in static
 * fields of util.Config shared by every connection, so restore puts all of them, and logging, back
 * after each test. The factory test walks the compiled model classes and checks each declared id
 * against PrinterFactory.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import it.custom.printer.api.android.models.PrinterFactory;
import it.custom.printer.api.android.network.Connection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterLink.PrinterSocket.class)
public class CustomAndroidAPITest
{
	@After
	public void restore() throws Exception
	{
		CustomAndroidAPI api = new CustomAndroidAPI();
		api.SetVariable("PRINT_IMAGE_SYNC", false);
		api.SetVariable("PRINT_BARCODE_SYNC", false);
		api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 0);
		CustomAndroidAPI.EnableLogAPI(false);
	}

	@Test
	public void settingsReachTheFieldsThatTheConnectionsRead() throws Exception
	{
		CustomAndroidAPI api = new CustomAndroidAPI();
		assertEquals("2.97", CustomAndroidAPI.getAPIVersion());
		assertTrue(api.SetVariable("PRINT_IMAGE_SYNC", true));
		assertTrue(api.SetVariable("PRINT_BARCODE_SYNC", true));
		assertTrue(api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 250));
		assertTrue(it.custom.printer.api.android.util.Config.printImageSync);
		assertTrue(it.custom.printer.api.android.util.Config.printBarcodeSync);

		PrinterLink link = new PrinterLink("--id", "0xA7");
		long start = System.currentTimeMillis();
		link.connect();
		// With SLEEP_MS_AFTER_OPEN_PORT at 250, connect must take at least 250 ms.
		assertTrue(System.currentTimeMillis() - start >= 250);

		// The wrong cases are an unknown name, a string given for a boolean and, through the cast
		// below, Boolean.TRUE given for the int sleep. Each must give code 2.
		String[][] wrong = {{"NO_SUCH_VARIABLE", "true"}, {"PRINT_IMAGE_SYNC", "yes"}, {"SLEEP_MS_AFTER_OPEN_PORT", "1"}};
		for (String[] w : wrong)
		{
			try
			{
				// Casting to Object makes both arms of the conditional Object, so every case calls
				// the same overload and the value keeps its runtime type.
				api.SetVariable(w[0], w[0].startsWith("SLEEP") ? (Object) Boolean.TRUE : w[1]);
				fail(w[0]);
			}
			catch (CustomException e)
			{
				assertEquals(2, e.GetErrorCode());
			}
		}
		try
		{
			// Reading a variable back is refused with code 2, even for a known name.
			api.GetVariable("PRINT_IMAGE_SYNC");
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(2, e.GetErrorCode());
		}
	}

	@Test
	public void logWritesOnlyWhenEnabled()
	{
		CustomAndroidAPI.EnableLogAPI(false);
		it.custom.printer.api.android.log.Logger.log("silent");
		// Messages reach the tag CustomAndroidAPI only while logging is enabled.
		assertTrue(ShadowLog.getLogsForTag("CustomAndroidAPI").isEmpty());
		CustomAndroidAPI.EnableLogAPI(true);
		it.custom.printer.api.android.log.Logger.logError("heard");
		assertEquals("heard", ShadowLog.getLogsForTag("CustomAndroidAPI").get(0).msg);
	}

	@Test
	public void factoryGivesTheModelOfEveryIdAndRefusesAnUnknownOne() throws Exception
	{
		PrinterLink link = new PrinterLink("--id", "0xA7");
		link.connect();
		Connection connection = ReflectionHelpers.getField(link.api, "printerConnection");
		File dir = new File("target/classes/it/custom/printer/api/android/models");
		int models = 0;
		// This loop reads class files from the build output, so the main classes must be compiled
		// first.
		for (String name : dir.list())
		{
			// A name containing $ belongs to a nested or anonymous class, and those are skipped.
			if (name.contains("$")) continue;
			Class<?> model = Class.forName("it.custom.printer.api.android.models." + name.replace(".class", ""));
			Field field;
			try
			{
				field = model.getField("modelIds");
			}
			catch (NoSuchFieldException e)
			{
				continue;
			}
			// getField also finds inherited public fields. A class counts as a model only when it
			// declares its own static modelIds, so a subclass that reuses its parent's ids is
			// skipped.
			if (!Modifier.isStatic(field.getModifiers()) || field.getDeclaringClass() != model) continue;
			models++;
			for (int id : (int[]) field.get(null))
			{
				assertEquals("id " + id, model, PrinterFactory.create(id, connection).getClass());
			}
		}
		// Exactly 37 classes declare their own modelIds.
		assertEquals(37, models);
		try
		{
			// An id that no model claims is refused with code 9.
			PrinterFactory.create(4242, connection);
			fail();
		}
		catch (CustomException e)
		{
			assertEquals(9, e.GetErrorCode());
		}
	}
}
