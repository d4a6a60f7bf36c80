/*
 * Builds the model object that matches the numeric id a printer reports, on the connection that
 * asked for it. MODELS pairs each model class's id array with its constructor. create scans the
 * rows in table order, and the ids within each row in order, and returns the first match, so an id
 * listed under two models goes to the earlier row. The transport's connection type is handed to
 * the model as its port type.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.network.Connection;

/**
 * Makes the model class for the id that the printer answers, from the id arrays of the models.
 */
public class PrinterFactory
{
	/**
	 * The constructor shape of each listed model, so that one table can hold them all as method
	 * references.
	 */
	private interface Maker
	{
		BasePrinter make(int portType, Connection connection);
	}

	/**
	 * Each row is {int[] ids, Maker}. create casts model[0] and model[1] to these types, so a row
	 * of any other shape fails with a ClassCastException only when the scan reaches it.
	 */
	private static final Object[][] MODELS =
	{
		{CustomP3.modelIds, (Maker) CustomP3::new},
		{CustomPlus2.modelIds, (Maker) CustomPlus2::new},
		{CustomPlus4.modelIds, (Maker) CustomPlus4::new},
		{CustomQ1Q3.modelIds, (Maker) CustomQ1Q3::new},
		{CustomSPrint.modelIds, (Maker) CustomSPrint::new},
		{CustomTG02H.modelIds, (Maker) CustomTG02H::new},
		{CustomTG1260H.modelIds, (Maker) CustomTG1260H::new},
		{CustomTG2460H.modelIds, (Maker) CustomTG2460H::new},
		{CustomTG2460HEJ.modelIds, (Maker) CustomTG2460HEJ::new},
		{CustomTG2480H.modelIds, (Maker) CustomTG2480H::new},
		{CustomTL60.modelIds, (Maker) CustomTL60::new},
		{DOneModel.modelIds, (Maker) DOneModel::new},
		{EcrTouchModel.modelIds, (Maker) EcrTouchModel::new},
		{FlexTtModel.modelIds, (Maker) FlexTtModel::new},
		{FusionModel.modelIds, (Maker) FusionModel::new},
		{GeniusModel.modelIds, (Maker) GeniusModel::new},
		{GlpFlexModel.modelIds, (Maker) GlpFlexModel::new},
		{K3LotteryModel.modelIds, (Maker) K3LotteryModel::new},
		{K3Model.modelIds, (Maker) K3Model::new},
		{K80Model.modelIds, (Maker) K80Model::new},
		{Km216hc200Model.modelIds, (Maker) Km216hc200Model::new},
		{Km216hc300Model.modelIds, (Maker) Km216hc300Model::new},
		{Kpm150hB202hModel.modelIds, (Maker) Kpm150hB202hModel::new},
		{Kpm180hTk180Model.modelIds, (Maker) Kpm180hTk180Model::new},
		{Kpm216h200Model.modelIds, (Maker) Kpm216h200Model::new},
		{Kpm216hPrinter.modelIds, (Maker) Kpm216hPrinter::new},
		{Kpm216hiiEth200Model.modelIds, (Maker) Kpm216hiiEth200Model::new},
		{Kpm216hiiEth300Model.modelIds, (Maker) Kpm216hiiEth300Model::new},
		{Kpm302Tk302Model.modelIds, (Maker) Kpm302Tk302Model::new},
		{Kpm862Model.modelIds, (Maker) Kpm862Model::new},
		{KubePrinter.modelIds, (Maker) KubePrinter::new},
		{KubeScannerPrinter.modelIds, (Maker) KubeScannerPrinter::new},
		{Modus3Printer.modelIds, (Maker) Modus3Printer::new},
		{Modus3xPrinter.modelIds, (Maker) Modus3xPrinter::new},
		{MpRangerPrinter.modelIds, (Maker) MpRangerPrinter::new},
		{My3Printer.modelIds, (Maker) My3Printer::new},
		{MyPrinter.modelIds, (Maker) MyPrinter::new}
	};

	/** The model for id, built on connection; an unknown id is code 9. */
	public static CustomPrinter create(int id, Connection connection) throws CustomException
	{
		for (Object[] model : MODELS)
		{
			for (int modelId : (int[]) model[0])
			{
				// The connection's getConnectionType value becomes portType: for example, 4 from a
				// BleConnection or 3 from a BluetoothConnection.
				if (modelId == id) return ((Maker) model[1]).make(connection.getConnectionType(), connection);
			}
		}
		// Reached only when no row lists the id, so the caller gets code 9 and never a null
		// printer.
		throw new CustomException(9L, "Printer id " + id + " not supported");
	}
}
