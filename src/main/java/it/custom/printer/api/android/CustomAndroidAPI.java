/*
 * Turns a USB, BLE, classic Bluetooth, Ethernet or serial target into a CustomPrinter driver
 * object. Static methods list candidate devices for each transport and set process-wide switches
 * (logging, the second-interface flag, Config values). Instance methods open a Connection, read a
 * printer type back from it and pass both to PrinterFactory, which builds the driver. Each
 * instance keeps at most one Connection in printerConnection: every getPrinterDriver call closes
 * the current one before opening another. A type of -1 means the printer did not answer, so the
 * connection is closed and cleared and CustomException(8) is thrown.
 */
package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import it.custom.printer.api.android.network.BleConnection;
import it.custom.printer.api.android.network.BluetoothConnection;
import it.custom.printer.api.android.network.Connection;
import it.custom.printer.api.android.network.EthernetConnection;
import it.custom.printer.api.android.network.UsbConnection;
import it.custom.printer.api.android.network.SerialConnection;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.Config;
import it.custom.printer.api.android.models.PrinterFactory;

public class CustomAndroidAPI
{
	private static final String apiVersion = "2.97";
	/**
	 * The one link owned by this instance; it is the same object handed to the last printer
	 * returned, and the next driver request closes it.
	 */
	private Connection printerConnection = null;
	/**
	 * Only used to resolve variable names, because SetVariable writes the values into static
	 * Config fields.
	 */
	private Config settings = null;
	
	//constructor
	public CustomAndroidAPI()
	{
		settings = new Config();
	}

	/********************************************************************************************
	 ******* public static method
	 *******************************************************************************************/

	public static String getAPIVersion()
	{
		return apiVersion;
	}

	public static void EnableLogAPI(boolean value)
	{
		// Logger.setEnabled is reached statically, so the switch applies to every instance and
		// connection.
		Logger.setEnabled(value);
	}

	public static void ForceCheck2ndInterfaceAvailable(boolean value)
	{
		// A static field of Connection, shared by all connection objects rather than set per
		// connection.
		Connection.secondInterfaceAvailable = value;
	}

	/********************************************************************************************
	 ******* public  method
	 *******************************************************************************************/

	public Boolean SetVariable(String nomeVariable, Object valueVariable)
			throws CustomException
	{
		// Maps the caller's name onto a Config.Variable constant that selects the switch case
		// below.
		Config.Variable	variable = settings.findVariable(nomeVariable);

		// Any exception in the switch becomes CustomException(2). For example, passing Integer 500
		// for PRINT_IMAGE_SYNC fails the Boolean cast and ends here.
		try
		{
			switch(variable)
			{
				case PRINT_IMAGE_SYNC:
                    // Config fields are static, so the new value is seen by every instance, not
                    // just this one.
                    Config.printImageSync = (Boolean)valueVariable;
					Logger.log(nomeVariable + " Set OK!");
					break;

				case PRINT_BARCODE_SYNC:
                    Config.printBarcodeSync = (Boolean)valueVariable;
					Logger.log(nomeVariable + " Set OK!");
					break;
				case SLEEP_MS_AFTER_OPEN_PORT:
					Config.sleepMsAfterOpenPort = (Integer)valueVariable;
					Logger.log(nomeVariable + " Set OK!");
					break;
				// Recognised variables without a case here return false instead of throwing.
				default:
					return false;
			}
		}
		catch(Exception excptnVariable)
		{
			Logger.logError("Parameter not ok Error");
			throw (new CustomException(2L));
		}

		return true;
	}

	public Object GetVariable(String nomeVariable)
			throws CustomException
	{
		// Not implemented
		Logger.logError("Parameter not ok Error");
		// Values can't be read back through this method; every name, valid or not, gets code 2.
		throw (new CustomException(2L));
	}

	/********************************************************************************************
	 ******* Driver Management - by USB Port
	 *******************************************************************************************/
    public static UsbDevice[] EnumUsbDevices(Context con)
            throws CustomException
	{
        return UsbConnection.listDevices(con);
	}
    
    public CustomPrinter getPrinterDriverUSB(UsbDevice device, Context con)
            throws CustomException
	{
		CustomPrinter	printer = null;
		// Closing first keeps one live link per instance, so a printer returned earlier loses its
		// connection.
		if(printerConnection != null)
		{
			printerConnection.close();
			printerConnection = null;
		}

		printerConnection = new UsbConnection();
		// Opens the USB printer-class interface; the returned int is the printer type later given
		// to PrinterFactory, with -1 meaning no answer.
		int printerType = printerConnection.open(UsbConstants.USB_CLASS_PRINTER, device, con);
        
		if(printerType == -1)
		{
			Logger.logError("No printer Answer");
			if(printerConnection != null)
			{
				printerConnection.close();
				printerConnection = null;
			}
			throw (new CustomException(8L));
		}

		// The factory picks the driver from the type, and SetMainClass gives the driver a
		// reference back to this instance.
		printer = PrinterFactory.create(printerType, printerConnection);
		printer.SetMainClass(this);
		return printer;
	}
    
    /********************************************************************************************
	 ******* Driver Management - BLE 
	 *******************************************************************************************/
    public static BluetoothDevice[] EnumBluetoothLeDevices(int scanTime)
            throws CustomException
	{
        return BleConnection.scanDevices(scanTime);
	}
    
    public CustomPrinter getPrinterDriverBLE(BluetoothDevice remoteDevice, Context con)
            throws CustomException
	{
		CustomPrinter	printer = null;
        
		// Checked before anything is closed, so a null device throws code 2 and leaves any current
		// connection open.
		if(remoteDevice == null)
		{
			throw (new CustomException(2L));
		}
                
		if(printerConnection != null)
		{
			printerConnection.close();
			printerConnection = null;
		}
        
        try
        {
            printerConnection = new BleConnection();
            // The Context is passed with the device because the BLE connect overload takes both.
            int printerType = printerConnection.connect(remoteDevice, con);

            if(printerType == -1)
            {
                Logger.logError("No printer Answer");

                	if(printerConnection != null)
                	{
                		printerConnection.close();
                		printerConnection = null;
                		// Thrown inside the try, so the catch below cleans up and throws its own
                		// CustomException(8) in its place.
                		throw (new CustomException(8L));
                	}
            }

            printer = PrinterFactory.create(printerType, printerConnection);
            printer.SetMainClass(this);
        }
        catch(Exception excptn)
        {
    		// Any failure from connect, the factory or SetMainClass closes and clears the link,
    		// waits 30 ms, then throws code 8. The original exception's type and message are not
    		// passed on.
    		if(printerConnection != null)
    		{
    			printerConnection.close();
    			printerConnection = null;
    		}
			try 
			{
				// Exceptions from the sleep are ignored so that the code 8 exception is still
				// thrown.
				Thread.sleep(30);
			}
			catch (Exception ex) 
			{
				
			}
    		if(printerConnection != null)
    		{
    			printerConnection.close();
    			printerConnection = null;
    		}
        	throw (new CustomException(8L));
        }
		return printer;
	}
    
    

	/********************************************************************************************
	 ******* Driver Management - by Bluetooth Port
	 *******************************************************************************************/

	public static BluetoothDevice[] EnumBluetoothDevices()
            throws CustomException
	{
		return (BluetoothConnection.listPairedDevices());
	}

	/**
	 * Same flow as getPrinterDriverBLE, including the catch-all that turns every failure into code
	 * 8, but the connect call takes no Context.
	 */
	public CustomPrinter getPrinterDriverBT(BluetoothDevice remoteDevice)
            throws CustomException
	{
		CustomPrinter	printer = null;

		if(remoteDevice == null){
			throw (new CustomException(2L));
		}
		
		if(printerConnection != null){
			printerConnection.close();
			printerConnection = null;
		}
		
        try
        {
        		printerConnection = new BluetoothConnection();
        		int printerType = printerConnection.connect(remoteDevice);

        		if(printerType == -1)
        		{
        			Logger.logError("No printer Answer");
        			if(printerConnection != null)
        			{
        				printerConnection.close();
        				printerConnection = null;
        				throw (new CustomException(8L));
        			}
        		}

        		printer = PrinterFactory.create(printerType, printerConnection);
        		printer.SetMainClass(this);
        }
        catch(Exception excptn)
        {
    		if(printerConnection != null)
    		{
    			printerConnection.close();
    			printerConnection = null;
    		}
			try 
			{
				Thread.sleep(30);
			}
			catch (Exception ex) 
			{
				
			}
    		if(printerConnection != null)
    		{
    			printerConnection.close();
    			printerConnection = null;
    		}
        	throw (new CustomException(8L));
        }
		
		return printer;
	}

	/********************************************************************************************
	 ******* Driver Management - by Ethernet Port
	 *******************************************************************************************/

	public static String[] EnumEthernetDevices(int searchTimeSpan, Context cobj)
            throws CustomException 
	{
		// The search time span and Context are passed through unchanged, and the result is a list
		// of address strings rather than device objects.
		return (EthernetConnection.discoverDevices(searchTimeSpan, cobj));
	}

	public CustomPrinter getPrinterDriverETH(String printerIpAddr)
            throws CustomException {
		// Uses the port constant defined by EthernetConnection when the caller gives none.
		return (getPrinterDriverETH(printerIpAddr, EthernetConnection.DEFAULT_PORT));
	}

	public CustomPrinter getPrinterDriverETH(String printerIpAddr, int printerIpPort)
			throws CustomException {
		CustomPrinter	printer = null;

		if (printerConnection != null) {
			printerConnection.close();
			printerConnection = null;
		}

		printerConnection = new EthernetConnection();
		// There is no try here, so an exception from connect reaches the caller unchanged and the
		// new object remains in printerConnection.
		int printerType = printerConnection.connect(printerIpAddr, printerIpPort);

		if (printerType == -1) 
		{
			Logger.logError("No printer Answer");
			if (printerConnection != null) 
			{
				printerConnection.close();
				printerConnection = null;
			}
			throw (new CustomException(8L));
		}
		
		printer = PrinterFactory.create(printerType, printerConnection);
		printer.SetMainClass(this);
		return printer;
	}

	/********************************************************************************************
	 ******* Driver Management - by Serial Port
	 *******************************************************************************************/


	public CustomPrinter getPrinterDriverCOM(String devPort) throws CustomException 
	{
		CustomPrinter	printer = null;

		if (printerConnection != null)
		{
			printerConnection.close();
			printerConnection = null;
		}

		printerConnection = new SerialConnection();
		// The port string goes straight to SerialConnection; as with Ethernet, only a -1 type is
		// turned into code 8 here.
		int printerType = printerConnection.connect(devPort);

		if (printerType == -1) 
		{
			Logger.logError("No printer Answer");
			if (printerConnection != null) 
			{
				printerConnection.close();
				printerConnection = null;
			}
			throw (new CustomException(8L));
		}
		printer = PrinterFactory.create(printerType, printerConnection);
		printer.SetMainClass(this);
		return printer;
	}
}
