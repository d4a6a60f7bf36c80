/*
 * Carries printer traffic over Android's USB host API. open checks the vendor id, picks the
 * interface with the requested class and its two endpoints, waits for user permission, then opens
 * and claims the device. It then sets state 1, starts the base class threads and runs the support
 * check and printer id query. The read loop copies incoming bulk data into receiveBuffer, while
 * writes go out through writeBulk in packet-sized chunks, and a keep-alive loop writes a byte when
 * idle. Status and id queries use vendor control reads when isNewProtocol holds and bulk
 * command/response otherwise; close sets state 2 so both loops stop.
 */
package it.custom.printer.api.android.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.Config;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Realize USB communication with the printer
 *
 */
public class UsbConnection extends Connection{

	/**
	 * Number of consecutive empty or failed bulk transfers writeBulk tolerates; the count restarts
	 * after any transfer that moves data.
	 */
	private final int RETRY_LIMIT = 5;

	/**
	 * Action of the permission PendingIntent; open polls hasPermission rather than listening for
	 * this broadcast.
	 */
	private static final String USB_PERMISSION_ACTION = "it.custom.printer.api.android.communication.USB_PERMISSION";

	/**
	 * statusLock serialises bulk command/reply exchanges so one query does not consume another's
	 * reply; interfaceLock serialises sequences of control reads.
	 */
	private String statusLock="lock";
	private String interfaceLock="lockI0";

	UsbManager usbManager = null;
	UsbInterface usbInterface = null;
	UsbEndpoint txEndpoint = null;
	UsbEndpoint rxEndpoint = null;
	UsbDeviceConnection usbConnection = null;
	/**
	 * Passed to claimInterface so Android may detach a kernel driver holding the interface.
	 */
	boolean forceClaim = true;

	/**
	 * Same value, 255, that the id queries treat as a request to fetch a two-byte id through
	 * readPrinterIdFF.
	 */
	public static final int STATUS_UNKNOWN = 0xFF;
	/**
	 * listDevices and open only accept devices with this vendor id.
	 */
	private static final int VENDOR_ID = 0x0DD4;


	/**
	 * Thrown by open for a foreign vendor id or when no interface has the requested class.
	 */
	public static final int ERROR_INVALID_DEVICE = 7; // error code

	/**
	 * UsbConnection Constructor
	 */
	public UsbConnection() {
		connected=false;
		supported=true;
		readLoop=new Runnable() {

			@Override
			public void run() {

				int bytesRead = 0;
				byte[] readBuffer = new byte[512];
				// Poll the IN endpoint until the connection is closed (state 2) or a later open
				// replaces this thread; state 0 pauses polling
				while (state!=2 && Thread.currentThread()==readThread) {
					if (state==0){
						try {
							Thread.sleep(50);
						}catch (Exception e) {}
						continue;
					}
					// Endpoints are assigned only by open, so polling waits until then.
					if (rxEndpoint==null){
						try {
							Thread.sleep(50);
						}catch (Exception e) {}
						continue;
					}
					try {
						// Waits at most readTimeout; a timeout or error gives a non-positive
						// count, so nothing is appended.
						bytesRead = usbConnection.bulkTransfer(rxEndpoint, readBuffer, readBuffer.length, readTimeout);
					} catch (Exception e) {// IOException
						bytesRead = 0;
					}
					if (bytesRead > 0) {
						// Locking receiveBuffer keeps each chunk whole relative to readers of the
						// same list.
						synchronized (receiveBuffer) {
							for (int i = 0; i < bytesRead; i++) {
								receiveBuffer.add(readBuffer[i]);
							}
						}
					}
				}
			}

		};

		keepAliveLoop=new Runnable() {
			@Override
			public void run() {
				byte[] cmd=new byte[1];
				cmd[0]=0x18;
				// The idle timer starts when the thread starts.
				lastActivityTime=System.currentTimeMillis();

				// Sends a keep-alive byte after 20 seconds without writes
				while (state!=2 && Thread.currentThread()==keepAliveThread) {
					if (state==0){
						try {
							Thread.sleep(100);
						}catch (Exception e) {}
						// While paused the timer is kept fresh, so the keep-alive does not fire
						// the moment polling resumes.
						lastActivityTime=System.currentTimeMillis();
						continue;
					}
					if (rxEndpoint==null){
						try {
							Thread.sleep(100);
						}catch (Exception e) {}
						lastActivityTime=System.currentTimeMillis();
						continue;
					}
					try {
						Thread.sleep(1000);
					}catch (Exception e) {}

					// Checked once a second, so with the last write at t=0 the byte is sent at the
					// first check after 20000 ms. writeBulk refreshes lastActivityTime on each
					// chunk, so real traffic postpones it; a failed write is ignored and the timer
					// resets anyway.
					if(lastActivityTime +20000 < System.currentTimeMillis()){
						try {
							write(cmd);
						} catch (Exception e) {}
						lastActivityTime=System.currentTimeMillis();
					}
				}
			}
		};
	}

	@Override
	public int getConnectionType() {
		return 2;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	@Override
	public void close() throws CustomException{
		// Setting state 2 first makes both loops exit on their next check even if an interrupt
		// misses them.
		state=2;
		connected=false;
		try {
			// If no device was opened, usbConnection is null; the exception is swallowed so the
			// rest of close still runs.
			usbConnection.releaseInterface(usbInterface);
		}catch (Exception e) {}

		try {
			// Interrupt wakes a sleeping loop; nulling the field also fails each loop's
			// thread-identity check.
			readThread.interrupt();
			readThread=null;
			keepAliveThread.interrupt();
			keepAliveThread=null;
		} catch (Exception e) {
		}

		connected = false;
		try {
			if (usbConnection != null) {
				usbConnection.close();
				usbConnection = null;
			}
			Logger.info("Connection closed");
		} catch (Exception e) {
			Logger.info("Connection closed ERROR");
		}
	}

	/**
	 * Returns the attached devices with VENDOR_ID, or null if there are none.
	 * @param context context used to get the USB service
	 * @return the matching devices, or null
	 * @throws CustomException
	 */
	public static UsbDevice[] listDevices(Context context) throws CustomException{
		// Two passes, count then fill, size the array exactly: with three devices of which two
		// match, its length is 2. No match gives null, not an empty array.
		UsbDevice[] retDev = null;
		int i = 0;

		UsbManager usbm = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devList = usbm.getDeviceList();

		for (UsbDevice dev : devList.values()) {
			if (dev.getVendorId() == VENDOR_ID) {
				++i;
			}
		}
		if(i==0)return null;
		retDev = new UsbDevice[i];
		i = 0;
		for (UsbDevice dev : devList.values()) {
			if (dev.getVendorId() == VENDOR_ID) {
				retDev[i++] = dev;
			}
		}
		return retDev;

	}
	@Override
	public int open(int iface,UsbDevice device, Context context) throws CustomException{
		if (device==null)throw new CustomException(6L);
		if(device.getVendorId() != VENDOR_ID) {
			throw new CustomException(ERROR_INVALID_DEVICE);
		}
		boolean interfaceFound = false;
		try {
			// A previous handle is closed so reopening the same object does not keep it.
			if (usbConnection != null) {
				usbConnection.close();
				usbConnection = null;
			}

			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

			if (device != null) {
				// The first interface whose class equals iface wins.
				for (int i = 0; i < device.getInterfaceCount(); i++) {
					usbInterface = device.getInterface(i);
					if (usbInterface.getInterfaceClass() == iface) {// face Class 7 (xx):Printer - XX (subcl) - 1 or 2 (protocol)
						interfaceFound=true;
						break;
					}
				}
				if (!interfaceFound) {
					Logger.info("Interface " + iface + " Not found");
					throw new CustomException(ERROR_INVALID_DEVICE);
				}
				// Endpoint 0's direction decides the roles: if it is OUT it transmits and endpoint
				// 1 receives, otherwise the two are swapped.
				txEndpoint=usbInterface.getEndpoint(0);
				if(txEndpoint.getDirection()==UsbConstants.USB_DIR_OUT) {
					rxEndpoint=usbInterface.getEndpoint(1);
				}else {
					rxEndpoint=txEndpoint;
					txEndpoint=usbInterface.getEndpoint(1);
				}

				// requestPermission returns at once and the user answers later, so open waits up
				// to 30 s for the permission before openDevice.
				if (!usbManager.hasPermission(device)) {
					PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
							USB_PERMISSION_ACTION), PendingIntent.FLAG_IMMUTABLE);
					usbManager.requestPermission(device, permissionIntent);
					for (int i = 0; i < 300 && !usbManager.hasPermission(device); i++) Thread.sleep(100);
				}

				// Without permission openDevice returns null, so the next call throws and the
				// outer catch turns it into a connection error.
				usbConnection = usbManager.openDevice(device);
				usbConnection.close();
				usbConnection = usbManager.openDevice(device);

				boolean claimed = false;
				try {
					claimed = usbConnection.claimInterface(usbInterface, forceClaim);
				}catch(Exception exc){
				}
				// A false result or an exception both end here; the outer catch closes and
				// rethrows.
				if (!claimed) throw new CustomException(3L, "Interface not claimed");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// Standard CLEAR_FEATURE(ENDPOINT_HALT) requests to each endpoint's address
					// clear any stall left on them.
					usbConnection.controlTransfer(2, 1, 0,
							txEndpoint.getAddress(), null, 0, 0);
					usbConnection.controlTransfer(2, 1, 0,
							rxEndpoint.getAddress(), null, 0, 0);
				}
				connected = true;

				Logger.info("Usb device SN:" + usbConnection.getSerial());
				Logger.info("Usb device TX Packet Size:" + txEndpoint.getMaxPacketSize());
				Logger.info("Usb device RX Packet Size:" + rxEndpoint.getMaxPacketSize());
				deviceInfo="VID:"+ ByteUtils.toHex(device.getVendorId())+" PID:"+ ByteUtils.toHex(device.getProductId())+" SN:"+usbConnection.getSerial();
				checkAndroidVersion();
			}
			// The read and keep-alive loops start once state is 1, so polling only starts once
			// endpoints and the connection are set.
			state=1;
			startThreads();
			if (Config.sleepMsAfterOpenPort>0) Thread.sleep(Config.sleepMsAfterOpenPort);
			// When secondInterfaceAvailable is false, the check is skipped and supported is forced
			// to false.
			if(secondInterfaceAvailable)supported=checkSupported();
			else{
				Logger.info("USB Interface 0 Forced UnSupported");
				supported=false;
			}
			return getPrinterId(true);
		} catch (Exception e) {
			Logger.logError("USBConnect Error " + e.getMessage());
			close();
			throw new CustomException(3L, "Connection Error");
		}
	}

	/**
	 * Runs three vendor control reads in order, each needing an exact reply length (4, 1, then 6
	 * bytes) and, for the first and third, fixed leading bytes. The first mismatch logs which
	 * check failed and returns false.
	 */
	public Boolean checkSupported() throws CustomException {
		if (usbConnection==null)throw new CustomException(3L);
		byte[] rbuffer;
		synchronized (interfaceLock) {
			// CHECK 1
			rbuffer = controlRead(CommandCodes.HEADER_CHECK);
			if (rbuffer != null && rbuffer.length == 4 ) {
				if (rbuffer[0]==0x43 && rbuffer[1]==0x2E && rbuffer[2]==0x45 && rbuffer[3]==0x2E) {
					// READY
				} else {
					Logger.logError("USB Interface 0 Check 1b Fails");
					return false;
				}
			} else {
				Logger.logError("USB Interface 0 Check 1a Fails");
				return false;
			}
			// CHECK 2
			rbuffer = controlRead(CommandCodes.STATUS_CHECK);
			if (rbuffer != null && rbuffer.length == 1) {
				// CHECK READY
			} else {
				Logger.logError("USB Interface 0 Check 2 Fails");
				return false;
			}
			// CHECK 3
			rbuffer = controlRead(CommandCodes.VERSION_CHECK);
			if (rbuffer != null && rbuffer.length==6) {
				if (rbuffer[0]==0x10 && rbuffer[1]==0x0F) {
					// CHECK READY
				} else {
					Logger.logError("USB Interface 0 Check 3b Fails");
					return false;
				}
			} else {
				Logger.logError("USB Interface 0 Check 3a Fails");
				return false;
			}
		}
		Logger.info("USB Interface 0 Supported");
		return true;
	}

	@Override
	public int getPrinterId() throws CustomException {
		return getPrinterId(true);
	}

	public int getPrinterId(Boolean bcheck) throws CustomException {
		int status=0;
		byte[] rbuffer= new byte[1024];//

		if (usbConnection==null)throw new CustomException(3L);
		if (isNewProtocol()){
			synchronized (interfaceLock) {
				// CHECK 1
				rbuffer = controlRead(CommandCodes.STATUS_CHECK);
				if (rbuffer != null && rbuffer.length>0) {
					if (rbuffer.length==1){
						status=ByteUtils.toUnsigned(rbuffer[0]);
						if (status!=255)return status;
						else return readPrinterIdFF();
					}else{
						status=-1;
					}
				} else {
					throw new CustomException(4L);
				}
			}
			return status;
		}else{
			synchronized(statusLock) {//commands
				try {
					// The value from read is then compared as a reply length: one byte is an id,
					// anything else becomes -1.
					write(ByteUtils.toBytes(CommandCodes.GET_ID_FIRST));
					write(ByteUtils.toBytes(CommandCodes.GET_ID_SECOND));

					status = read(rbuffer);
				} catch (Exception e) {
					Logger.logError("getPrinterId Error " + e.getMessage());
				}
				// If nothing came back and bcheck is set, ID_RESET is sent and the two-command
				// query repeated once.
				if (status == 0 && bcheck) {//retry for empty buffer
					try {
						write(ByteUtils.toBytes(CommandCodes.ID_RESET));
						write(ByteUtils.toBytes(CommandCodes.GET_ID_FIRST));
						write(ByteUtils.toBytes(CommandCodes.GET_ID_SECOND));
						status = read(rbuffer);
					} catch (Exception e) {
						Logger.logError("getPrinterId Error " + e.getMessage());
					}
				}

				if (rbuffer==null)throw new CustomException(4L);
				else if (status==1){
					status=ByteUtils.toUnsigned(rbuffer[0]);
					if (status!=255)return status;
					else return readPrinterIdFF();
				}else{
					status = -1;
				}
				return status;
			}
		}
	}

	private int readPrinterIdFF() throws CustomException {
		int status=0;
		byte[] rbuffer= new byte[1024];

		if (usbConnection==null)throw new CustomException(3L);
		if (isNewProtocol()){
			synchronized (interfaceLock) {
				byte pdb[];
				// CHECK 1
				pdb = controlRead(CommandCodes.ID_FF_READ);
				if (pdb != null && pdb.length>0) {
					if (pdb.length==2){
						// Big-endian: a reply of {0x01, 0x2C} gives 0x012C = 300. Any length other
						// than 2 returns -1.
						status=ByteUtils.toUnsigned(pdb[1])|(ByteUtils.toUnsigned(pdb[0]) << 8);
					}else{
						return -1;
					}
				} else {
					throw new CustomException(4L);
				}
			}
		}else{
			checkAndroidVersion();
			synchronized(statusLock) {//commands
				try {
					write(ByteUtils.toBytes(CommandCodes.GET_ID_FF));
					status = read(rbuffer);
				} catch (Exception e) {
					Logger.logError("getPrinterIdFF Error " + e.getMessage());
					// Unlike getPrinterId, a failed exchange here throws instead of returning -1.
					throw new CustomException(4L);
				}
				if (rbuffer==null || status!=2){
					status = -1;
				}else{
					status=ByteUtils.toUnsigned(rbuffer[1])|(ByteUtils.toUnsigned(rbuffer[0]) << 8);
				}
			}
		}
		return status;
	}

	@Override
	public int getPrinterStatus() throws CustomException {
		int status=0;
		byte[] rbuffer= new byte[1024];//

		if (usbConnection==null)throw new CustomException(3L);
		synchronized(statusLock) {//commands
			try {
				write(ByteUtils.toBytes(CommandCodes.GET_ID_FIRST));
				write(ByteUtils.toBytes(CommandCodes.STATUS_QUERY));

				status = read(rbuffer);
			} catch (Exception e) {
				Logger.logError("getPrinterId Error " + e.getMessage());
				throw new CustomException(4L);
			}
			// One reply byte gives 0..255; two bytes combine big-endian, so {0x00, 0x05} gives 5;
			// any other count gives -1.
			if (rbuffer==null)status=-1;
			else if (status==1)status=ByteUtils.toUnsigned(rbuffer[0]);
			else if (status==2)status=ByteUtils.toUnsigned(rbuffer[1])|(ByteUtils.toUnsigned(rbuffer[0]) << 8);
			else status = -1;
			return status;
		}
	}

	/**
	 * prms supplies request, value and index in that order. The method returns null on a failed
	 * transfer, an empty array on zero bytes, or the reply trimmed to its length. Being
	 * synchronized on this object, it also serialises with write.
	 */
	public synchronized byte[] controlRead(int[] prms){

		byte[] br = new byte[1024];
		// 193 = device-to-host, vendor request, interface recipient
		int resp = usbConnection.controlTransfer(193, prms[0], prms[1],prms[2],br, br.length, readTimeout);
		if (resp<0)return null;
		if (resp==0)return new byte[0];
		return Arrays.copyOf(br, resp);
	}

	@Override
	public synchronized void write(byte[] data) throws CustomException {
		writeBulk(data, data.length);
	}



	public synchronized void writeBulk(byte[] data, int len) throws CustomException {
		int transferred = 0;
		// Data goes out in chunks of the OUT endpoint's max packet size: len 150 with 64-byte
		// packets sends 64, 64, then 22. A short transfer advances written only by what was sent,
		// so the next chunk resumes there.
		int eps = txEndpoint.getMaxPacketSize();
		byte[] ba = new byte[eps];
		int written = 0;
		int s = 0;
		int cnt = 0;

		try {
			do {
				lastActivityTime=System.currentTimeMillis();
				if(written + eps > len) s = len - written;
				else s = eps;
				for(int i=0;i<s;i++)ba[i] = data[i+written];
				transferred = usbConnection.bulkTransfer(txEndpoint, ba, s, writeTimeout);
				if (transferred != -1 && transferred != 0) {
					written += transferred;
					cnt = 0;
				}else{
					// Five empty or failed transfers in a row abort; any exception, this one
					// included, surfaces as code 4.
					if(++cnt >= RETRY_LIMIT) {
						throw new CustomException(4L);
					}
				}
			} while(written<len);
		}catch(Exception e) {
			throw new CustomException(4L);
		}
	}

	@Override
	public byte[] writeAndRead(byte[] data, int len) throws CustomException {
		// The reply size must be 1 to 1024 bytes.
		if (len<1 || len>1024) throw new CustomException(2L,"Invalid readSize. It must be between 1-1024");
		byte[] res;
		int rb=0;
		checkAndroidVersion();
		write(data);
		byte[] d=read(len);
		if (d!=null)rb = d.length;
		// An empty or null read gives null rather than an empty array; otherwise the bytes are
		// copied into a new array of the same length.
		if (rb==0) return null;
		res=new byte[rb];
		for (int i=0;i<rb;i++){
			res[i]=d[i];
		}
		return res;
	}
}
