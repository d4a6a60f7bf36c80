package it.custom.printer.api.android.network;

import android.content.Context;
import android.os.Build;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * This class extends {@link Connection} class.<br>
 * <p>
 * This class is used to establish a TCP communication between the android
 * device and the printer using an Ethernet interface.<br>
 * In the printer side, it expects a WiFi interface connected to the same
 * network of the android device.<br>
 * In the printer side the IP port used is the <b>9100</b>.<br>
 *
 */
@SuppressWarnings("JavadocReference")
public class EthernetConnection extends Connection {
    private static final int DISCOVERY_SEND_PORT = 15000;
    private static final int DISCOVERY_RECEIVE_PORT = 15001;
    private static final int COMMAND_PORT = 15002;
    private static final String DISCOVERY_REQUEST_TAG = "<CE>";
    private static final String DISCOVERY_ID_TAG = "<0000>";
    private static final String MAC_TAG = "<MAC>";


    /**
     * IP port used for the connection
     */
    public static final int DEFAULT_PORT = 9100;

    /**
     * Maximum number of retry to send discovery packets
     */
    private static final int MAX_SEND_TRIES = 5;
    private static final int CONNECT_TIMEOUT = 3000;

    /**
     * String literals are interned, so every EthernetConnection instance synchronizes on these
     * same two objects.
     */
    private String tcpLock = "lock";
    private String udpLock = "lockUDP";

    /**
     * These statics are shared between discoverDevices and DiscoveryThread.
     */
    static String[] discoveredAddresses = null;
    static int discoveryTimeout = 0;

    Socket socket = null;
    DataOutputStream output;
    DataInputStream input;

    String host = null;
    int port = DEFAULT_PORT;

    /**
     * Creates and initializes default class attributes for Ethernet
     * connection.
     */
    public EthernetConnection() {
        connected = false;
        udpSupported = true;

        readLoop = new Runnable() {
            public void run() {
                byte[] readBuffer = new byte[1024];
                int readBytes;
                Boolean timeoutSet = true;

                // connect starts both worker threads once state is 1, and they run until
                // disconnect sets state to 2 or a later connect replaces them. While state is 0
                // they only sleep.
                while (state != 2 && Thread.currentThread() == readThread) {

                    if (state == 0) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception ex) {
                            //
                        }
                        continue;
                    }

                    if (socket == null) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception ex) {
                            //
                        }
                        continue;
                    }

                    // The read timeout is applied only once, on the first socket this thread sees;
                    // a connect after a disconnect starts a new thread, which sets it again.
                    if (timeoutSet) {
                        try {
                            socket.setSoTimeout(readTimeout);
                        } catch (Exception ex) {
                            //
                        }
                        timeoutSet = false;
                    }

                    readBytes = 0;
                    try {
                        // Reading only what available() reports keeps read from blocking, so the
                        // loop keeps seeing changes to state.
                        if (input.available() > 0) {
                            readBytes = input.read(readBuffer);
                        }
                    } catch (Exception ex) {
                        //
                    }
                    if (readBytes > 0) {
                        // The buffer is locked while a chunk is appended, so other code locking
                        // receiveBuffer never sees a partial chunk.
                        synchronized (receiveBuffer) {
                            for (int i = 0; i < readBytes; i++) {
                                receiveBuffer.add(readBuffer[i]);
                            }
                        }
                    }
                }
            }
        };

        keepAliveLoop = new Runnable() {
            public void run() {
                // sent after 20 seconds without activity to keep the connection alive
                byte[] noOp = new byte[]{24};
                lastActivityTime = System.currentTimeMillis();

                while (state != 2 && Thread.currentThread() == keepAliveThread) {
                    if (state == 0) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            //
                        }
                        // While idle, the activity time keeps being reset so the first keep-alive
                        // is not sent straight after the connection starts.
                        lastActivityTime = System.currentTimeMillis();
                        continue;
                    }

                    if (input == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            //
                        }
                        lastActivityTime = System.currentTimeMillis();
                        continue;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        //
                    }

                    // After 20000 ms with no write, a single no-op byte is sent. Write failures
                    // are ignored and the timer restarts either way.
                    if (lastActivityTime + 20000 < System.currentTimeMillis()) {
                        try {
                            write(noOp);
                        } catch (Exception ex) {
                            //
                        }
                        lastActivityTime = System.currentTimeMillis();
                    }
                }
            }
        };
    }

    /**
     * Returns the connection type.<br>
     * Possible return values are:
     * <ul>
     * <li>{@linkplain #CONNECTION_BLUETOOTH Bluetooth}</li>
     * <li>{@linkplain #CONNECTION_ETHERNET Ethernet}</li>
     * <li>{@linkplain #CONNECTION_WIFI Wi-Fi}</li>
     * <li>{@linkplain #CONNECTION_USB USB}</li>
     * </ul>
     */
    @Override
    public int getConnectionType() {
        return 1;
    }

    /**
     * Clears all data which may still be in the input buffer.
     *
     * @throws CustomException
     */
    @Override
    public void clearInput() throws CustomException {
        super.clearInput();
    }

    /**
     * Closes the connection if it has not yet been closed.
     */
    @Override
    protected void finalize() throws Throwable {
        disconnect();
        super.finalize();
    }

    /**
     * Close the connection.
     *
     * @throws CustomException
     */
    @Override
    public void disconnect() throws CustomException {
        host = null;
        port = DEFAULT_PORT;

        // State 2 ends both worker loops, and the interrupts cut any sleep in progress short.
        state = 2;
        try {
            readThread.interrupt();
            readThread = null;

            keepAliveThread.interrupt();
            keepAliveThread = null;

            connected = false;
        } catch (Exception ex) {
            //
        }

        try {
            connected = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    //
                }
                socket = null;
                input = null;
                output = null;
            }
            Logger.info("Connection closed");
        } catch (Exception ex) {
            Logger.info("Connection closed ERROR");
        } finally {
            // The socket and streams are cleared even when closing fails.
            socket = null;
            input = null;
            output = null;
        }
    }

    /**
     * This is a static method to discover all the devices in the same Wi-Fi network.
     * <p>
     * A devices is considered in the same network when the sent <code>UDP broadcast</code> packets are received by it.
     * <p>
     * <code>UDP broadcast</code> packets are sent to the IP address <code>255.255.255.255</code> and to the broadcast address returned by <code>NetworkInterface.getBroadcast()</code>.
     *
     * @param discoveryTimeout the timeout in milliseconds to stop devices discovery.
     * @param context          the context (Activity, Service,...) which is active during discover process.
     * @return an array of device's IP addresses.
     * @throws CustomException
     */
    public static String[] discoverDevices(int discoveryTimeout, Context context) throws CustomException {
        DiscoveryThread discoveryThread;

        // The result is passed back through static fields, so concurrent discoveries overwrite
        // each other's timeout and addresses.
        discoveredAddresses = null;
        EthernetConnection.discoveryTimeout = discoveryTimeout;

        discoveryThread = new DiscoveryThread();
        discoveryThread.start();

        try {
            // The caller blocks here for at least the discovery timeout, and longer if sends fail
            // and restart the window.
            discoveryThread.join();
        } catch (Exception ex) {
            //
        }

        CustomException error = discoveryThread.getError();
        if (error != null) {
            throw error;
        }

        // The result is null when no device answered.
        return discoveredAddresses;
    }

    /**
     * Establishes a connection with the printer.
     *
     * @param host IP Address of the printer
     * @param port IP port of the printer (use {@linkplain #DEFAULT_PORT DEFAULT_PORT}).
     * @return The printer's ID.
     * @throws CustomException
     */
    @Override
    public int connect(String host, int port) throws CustomException {
        this.host = host;
        this.port = port;

        Logger.info("Start Connect...");
        try {
            // A socket left from an earlier connect is shut down and closed before a new one is
            // opened.
            if (socket != null) {
                if (socket.isConnected()) {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                }
                socket = null;
            }

            // The socket is assigned before the streams, and state becomes 1 only after both
            // streams exist. This way the worker threads never use a stream that is still null.
            socket = new Socket();
            // The connect attempt gives up after CONNECT_TIMEOUT, 3000 ms.
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            connected = true;
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());

            deviceInfo = "IP:" + host + " PORT:" + port;
            state = 1;
            startThreads();
            if (Config.sleepMsAfterOpenPort > 0) {
                Thread.sleep(Config.sleepMsAfterOpenPort);
            }

            //check the UDP support for the device

            if(secondInterfaceAvailable) {
                udpSupported = checkUdpSupport();
            } else {
                Logger.info("UDP communication Interface Forced UnSupported");
                udpSupported = false;
            }

            // Any failure during connect, including the ID query, disconnects, which also stops
            // both worker threads until the next connect, and is reported as error code 3.
            return getPrinterId();
        } catch (Exception ex) {
            Logger.logError("ETHConnect Error " + ex.getMessage());
            disconnect();
            throw new CustomException(3L,
                    "Connection Error");
        }
    }

    /**
     * Sends a UDP echo request to the printer to see if the UDP output service is enabled
     * @return true if the UDP is enabled, false otherwise
     * @throws CustomException
     */
    public Boolean checkUdpSupport() throws CustomException {
        byte[] respUDP;
        Boolean result;

        if (socket == null) {
            throw new CustomException(3L);
        } else if (!socket.isConnected()) {
            throw new CustomException(3L);
        }

        result = true;

        // The lock is held across all three probes so no other UDP request made under udpLock runs
        // between them.
        synchronized (udpLock) {

            // The do/while(false) lets each failed check break to the single result report below;
            // the first failing probe sets result to false.
            do {
                //test the service response
                respUDP = sendUdpRequest(CommandCodes.UDP_CHECK_PROBE);
                if (respUDP == null) {
                    Logger.logError("UDP communication Interface Check 1a Fails");
                    result = false;
                    break;
                }

                // The probe reply must be exactly four bytes with the fixed pattern checked below;
                // anything else marks UDP unsupported.
                if (respUDP.length != 4) {
                    Logger.logError("UDP communication Interface Check 1a Fails");
                    result = false;
                    break;
                }

                //check the response for the header
                if ((respUDP[0] != 0x43) || (respUDP[1] != 0x2e) ||
                        (respUDP[2] != 0x45) || (respUDP[3] != 0x2e)) {
                    Logger.logError("UDP communication Interface Check 1b Fails");
                    result = false;
                    break;
                }

                //test id
                respUDP = sendUdpRequest(CommandCodes.UDP_ID_CODE);
                if (respUDP == null) {
                    Logger.logError("UDP communication Interface Check 2 Fails");
                    result = false;
                    break;
                }
                if (respUDP.length != 1) {
                    Logger.logError("UDP communication Interface Check 2 Fails");
                    result = false;
                    break;
                }

                //test the alternate UDP probe
                respUDP = sendUdpRequest(CommandCodes.UDP_PROBE_ALT);
                if (respUDP == null) {
                    Logger.logError("UDP communication Interface Check 3a Fails");
                    result = false;
                    break;
                }

                if (respUDP.length != 6) {
                    Logger.logError("UDP communication Interface Check 3a Fails");
                    result = false;
                    break;
                }

                //check the response
                if ((respUDP[0] != 0x10) || (respUDP[1] != 0x0f)) {
                    Logger.logError("UDP communication Interface Check 3b Fails");
                    result = false;
                    break;
                }



            } while (false);
        }

        if (result) {
            Logger.info("UDP communication Interface Supported");
        }

        return result;
    }


    /**
     * return the the printer ID of the connected printer
     *
     * @return printer ID number or -1 if can not obtain ID
     * @throws CustomException
     * @see #getPrinterIdFf()
     * @see #getPrinterIdAlt()
     */
    @Override
    public int getPrinterId() throws CustomException {
        int retval, readBytes;
        byte[] readBuffer = new byte[1024];

        retval = -1;
        readBytes = 0;

        if (socket == null) {
            throw new CustomException(3L);
        } else if (!socket.isConnected()) {
            throw new CustomException(3L);
        }

        do {

            // When UDP is used, its answer decides the result. A null or empty UDP reply is error
            // code 4 and does not fall back to TCP.
            if (useUdp()) {
                synchronized (udpLock) {
                    byte[] resp = sendUdpRequest(CommandCodes.UDP_ID_CODE);

                    if (resp == null) {
                        throw new CustomException(4L);
                    }

                    if (resp.length > 0) {

                        if (resp.length != 1) {
                            break;
                        }

                        // An ID of 255 means the one-byte query was not enough, so the two-byte
                        // wide query is made instead.
                        retval = ByteUtils.toUnsigned(resp[0]);
                        if (retval != 255) {
                            break;
                        }

                        retval = getPrinterIdFf();
                        break;
                    } else {
                        throw new CustomException(4L);
                    }

                }
            }


            // Stale bytes are cleared first so they are not read as the reply to the ID command.
            clearInput();
            synchronized (tcpLock) {
                try {
                    write(ByteUtils.toBytes(CommandCodes.GET_ID_FIRST));
                    write(ByteUtils.toBytes(CommandCodes.GET_ID_SECOND));

                    readBytes = read(readBuffer);
                } catch (Exception ex) {
                    Logger.logError("getPrinterId Error " + ex.getMessage());
                    throw new CustomException(4L);
                }

                if (readBuffer == null) {
                    break;
                }

                // A TCP reply of any length other than one byte leaves the ID at -1.
                if (readBytes != 1) {
                    break;
                }

                retval = ByteUtils.toUnsigned(readBuffer[0]);
                if (retval != 255) {
                    break;
                }

                retval = getPrinterIdFf();
            }

        } while (false);

        return retval;
    }

    /**
     * <p>
     * Returns the printer ID of the connected printer as a two bytes value,
     * allowing up to 65535 different ID.
     * </p>
     * <p>
     * If the printer does not answer with two bytes this method return -1.
     * </p>
     *
     * @return Printer ID or -1.
     */
    private int getPrinterIdFf() throws CustomException {
        int readBytes, retval;
        byte[] readBuffer = new byte[1024];

        retval = -1;
        readBytes = 0;

        if (socket == null) {
            throw new CustomException(3L);
        } else if (!socket.isConnected()) {
            throw new CustomException(3L);
        }

        do {

            if (useUdp()) {
                synchronized (udpLock) {
                    byte[] resp = sendUdpRequest(CommandCodes.UDP_ID_WIDE_CODE);

                    if (resp == null) {
                        throw new CustomException(4L);
                    }

                    if (resp.length > 0) {

                        if (resp.length != 2) {
                            break;
                        }

                        // The two reply bytes form a big-endian value; for example, 0x01 then 0x2C
                        // gives 256 + 44 = 300.
                        retval = ByteUtils.toUnsigned(resp[0]) << 8 | ByteUtils.toUnsigned(resp[1]);
                        break;
                    } else {
                        throw new CustomException(4L);
                    }

                }
            }

            clearInput();

            synchronized (tcpLock) {

                try {
                    write(ByteUtils.toBytes(CommandCodes.GET_ID_FF));
                    readBytes = read(readBuffer);
                } catch (Exception ex) {
                    Logger.logError("getPrinterIdFF Error " + ex.getMessage());
                    throw new CustomException(4L);
                }

                if (readBuffer == null) {
                    break;
                }
                if (readBytes != 2) {
                    break;
                }
                retval = ByteUtils.toUnsigned(readBuffer[0]) << 8 | ByteUtils.toUnsigned(readBuffer[1]);
            }

        } while (false);

        return retval;
    }

    /**
     * <p>
     * Returns the printer ID of the connected printer setted with the
     * alternative algorithm (reading 2 characters) and allowing up to 65535
     * different ID.
     * </p>
     * <p>
     * If the printer answers with a single character this function return
     * its value.
     * </p>
     *
     * @return Printer ID or -1.
     */
    @Override
    public int getPrinterIdAlt() throws CustomException {
        int readBytes, retval;
        byte[] readBuffer = new byte[1024];

        retval = -1;
        readBytes = 0;

        if (socket == null) {
            throw new CustomException(3L);
        } else if (!socket.isConnected()) {
            throw new CustomException(3L);
        }
        clearInput();

        synchronized (tcpLock) {
            try {
                write(ByteUtils.toBytes(CommandCodes.GET_ID_FIRST));
                write(ByteUtils.toBytes(CommandCodes.GET_ID_ALT_SECOND));

                readBytes = read(readBuffer);
            } catch (Exception ex) {
                Logger.logError("getPrinterId Error " + ex.getMessage());
                throw new CustomException(4L);
            }

            // Older printers answer with one byte. Newer ones answer with two big-endian bytes;
            // for example, 0x00 then 0x05 gives 5.
            if (readBuffer != null) {
                if (readBytes == 1) {
                    // old printers
                    retval = ByteUtils.toUnsigned(readBuffer[0]);
                } else if (readBytes == 2) {
                    // new printers
                    retval = ByteUtils.toUnsigned(readBuffer[1])
                            | (ByteUtils.toUnsigned(readBuffer[0]) << 8);
                }
            }
        }

        return retval;
    }


    /**
     * sends and retrieves a UDP packet to the printer
     *
     * @param commandID the command code to send in the UDP packet.
     * @return response in a byte array, null if error in sending or receiving
     */
    public synchronized byte[] sendUdpRequest(int[] commandID) {
        int[] udpRequest;

        udpRequest = new int[]{0x3c, 0x43, 0x45, 0x3e, 0x3c, 0x53, 0x54, 0x53,
                0x4d, 0x4f, 0x51, 0x3e, 0x3c, 0x43, 0x4d, 0x44, 0x3e,
                0x3c, commandID[0], 0x3e};

        byte[] respHdr = {0x3c, 0x43, 0x45, 0x3e, 0x3c, 0x53, 0x54, 0x53, 0x4d,
                0x4f, 0x41, 0x3e, 0x3c, 0x43, 0x4d, 0x44, 0x3e, 0x3c};

        byte[] respUDP, retval;
        DatagramSocket clientSocket = null;
        String hostIP;
        int rcvResp;

        respUDP = new byte[1024];
        retval = null;

        try {
            // The local socket binds the same fixed port the request is sent to, and the reply is
            // read on it. A second socket on this port cannot bind while one is open, so this
            // method is synchronized and each socket is closed on every exit path.
            clientSocket = new DatagramSocket(COMMAND_PORT);
            clientSocket.setReuseAddress(true);
            // The same timeout used for TCP reads limits the wait for the single reply datagram; a
            // timeout returns null.
            clientSocket.setSoTimeout(readTimeout);
        } catch (Exception ex) {
            return null;
        }

        // transmit the UDP request
        try {
            hostIP = this.host;

            DatagramPacket sendPacket = new DatagramPacket(ByteUtils.toBytes(udpRequest),
                    udpRequest.length,
                    InetAddress.getByName(hostIP),
                    COMMAND_PORT);
            clientSocket.send(sendPacket);
        } catch (Exception ex) {
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
            return null;
        }

        // wait for the response until the socket time out
        try {

            DatagramPacket receivePacket = new DatagramPacket(respUDP, respUDP.length);
            clientSocket.receive(receivePacket);
            rcvResp = receivePacket.getLength();

        } catch (Exception ex) {
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
            return null;
        }

        if (clientSocket != null) {
            clientSocket.close();
            clientSocket = null;
        }

        // check received data
        if (rcvResp == 0) {
            return null;
        }

        // check received UDP response header
        if (rcvResp <= respHdr.length + 1) {
            return null;
        }

        String dString = ByteUtils.bytesToString(respUDP, rcvResp);
        String hdr = ByteUtils.bytesToString(respHdr, respHdr.length);
        // The reply counts only if it starts with the expected header; a header found anywhere
        // else is rejected.
        if (dString.indexOf(hdr) != 0) {
            return null;
        }

        // extract retval
        retval = Arrays.copyOfRange(respUDP, respHdr.length, rcvResp - 1);

        // The payload is everything after the 18-byte reply header except the final byte. For
        // example, a 23-byte reply yields bytes 18 to 21, a 4-byte payload.
        return retval;
    }

    /**
     * Sends byte data to the printer
     *
     * @throws CustomException
     */
    @Override
    public synchronized void write(byte[] data) throws CustomException {
        try {
            // The activity time is updated before writing, so a failed write still delays the next
            // keep-alive. A write error is thrown as code 3.
            lastActivityTime = System.currentTimeMillis();
            output.write(data);
            output.flush();
        } catch (Exception ex) {
            Logger.logError("Write Error " + ex.getMessage());
            throw new CustomException(3L, "Write Error");
        }
    }

    /**
     * Write data to the printer then read the printer response
     *
     * @param data     A byte array of data to be sent to the printer
     * @param readSize Size of the expected response. Must be between 1-1024
     * @return A byte array with the data read or <b>null</b>.
     * @throws CustomException
     */
    @Override
    public byte[] writeAndRead(byte[] data, int readSize) throws CustomException {
        int i, readLength;
        byte[] readBuffer;

        // readSize must be between 1 and 1024, matching the documented range.
        if ((readSize < 1) || (readSize > 1024)) {
            throw new CustomException(2L,
                    "Invalid readSize. It must be between 1-1024");
        }

        readBuffer = new byte[readSize];

        clearInput();
        write(data);
        readBuffer = read(readSize);

        readLength = 0;
        if (readBuffer != null) {
            readLength = readBuffer.length;
        }

        // An empty or missing reply is returned as null, never as an empty array.
        if (readLength == 0) {
            return null;
        }

        byte[] result = new byte[readLength];
        for (i = 0; i < readLength; i++) {
            result[i] = readBuffer[i];
        }

        return result;
    }

    /**
     * The thread reads the timeout from, and writes its result into, the static fields of
     * EthernetConnection, and keeps any error for the caller to throw.
     */
    static class DiscoveryThread extends Thread {
        int deviceCount;
        CustomException error;

        DiscoveryThread() {
            this.deviceCount = 0;
            this.error = null;
        }

        @Override
        public void run() {
            try {
                discover();
            } catch (CustomException ex) {
                this.error = ex;
            }
        }

        CustomException getError() {
            return this.error;
        }

        private InetAddress findBroadcastAddress() {
            InetAddress address = null;
            // InterfaceAddress and its broadcast address exist only from API level 9; on older
            // systems only the limited broadcast is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                try {
                    Enumeration<NetworkInterface> interfaces =
                            NetworkInterface.getNetworkInterfaces();
                    while (address == null &&
                            interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();
                        String networkInterfaceName = networkInterface.getName();
                        // Only interfaces whose name contains wlan0 or eth0 are searched, and the
                        // first non-null broadcast address found is used.
                        if (networkInterfaceName.contains("wlan0")) {
                            // Wi-Fi interface
                        } else if (networkInterfaceName.contains("eth0")) {
                            // Ethernet interface
                        } else {
                            continue;
                        }
                        for (InterfaceAddress interfaceAddress :
                                networkInterface.getInterfaceAddresses()) {
                            address = interfaceAddress.getBroadcast();
                            if (address != null) {
                                break;
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            } else {
                address = null;
            }
            return address;
        }

        void discover() throws CustomException {
            String deviceAddr, dataString, sentInfo;
            String[] addresses;
            int repeats, j;
            DatagramSocket udpSenderSocket = null, udpReceiverSocket = null;

            // At most 128 distinct addresses fit. A 129th raises an index error, which the receive
            // loop's catch treats like a timeout, ending that round.
            addresses = new String[128];
            repeats = 0;
            dataString = null;

            // prepare send and receive packet
            sentInfo = DISCOVERY_REQUEST_TAG + DISCOVERY_ID_TAG;

            byte[] sendData = sentInfo.getBytes();
            byte[] receiveData = new byte[1024];

            // create the UDP sender and receiver sockets
            try {
                // A failure to open either port is stored as error code 8, and no addresses are
                // produced.
                udpSenderSocket = new DatagramSocket(DISCOVERY_SEND_PORT);
                udpSenderSocket.setReuseAddress(true);
                udpSenderSocket.setBroadcast(true);

                udpReceiverSocket = new DatagramSocket(DISCOVERY_RECEIVE_PORT);
                // The 200 ms receive timeout is what ends each receive round.
                udpReceiverSocket.setSoTimeout(200);
            } catch (Exception e) {
                if (udpSenderSocket != null) udpSenderSocket.close();
                this.error = new CustomException(8L, "Socket Creation Error");
                return;
            }

            // delta marks the start of the discovery window.
            long delta = System.currentTimeMillis();
            InetAddress broadcastAddress = null;
            InetAddress limitedBroadCast;


            // send and receive loop
            while (true) {
                // When the window has passed, both sockets are closed and the addresses found are
                // copied into an array of exactly deviceCount entries.
                if (delta + discoveryTimeout < System.currentTimeMillis()) {
                    // close socket
                    // DatagramSocket close must be call also for receivePacket

                    if (udpReceiverSocket != null) {
                        udpReceiverSocket.close();
                        udpReceiverSocket = null;
                    }

                    if (udpSenderSocket != null) {
                        udpSenderSocket.close();
                        udpSenderSocket = null;
                    }

                    // no devices found
                    if (this.deviceCount == 0) {
                        EthernetConnection.discoveredAddresses = null;
                        return;
                    }

                    EthernetConnection.discoveredAddresses = new String[this.deviceCount];
                    for (j = 0; j < this.deviceCount; j++) {
                        EthernetConnection.discoveredAddresses[j] = addresses[j];
                    }
                    return;
                }

                try {
                    // send to the limited broadcast and to the interface broadcast address
                    limitedBroadCast = InetAddress.getByName("255.255.255.255");
                    try {
                        broadcastAddress = findBroadcastAddress();
                    } catch (Exception ex) {
                        broadcastAddress = null;
                    }

                    if (limitedBroadCast != null) {
                        // Requests go to the printers' send port, and their answers arrive on the
                        // separate receive socket.
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, limitedBroadCast, DISCOVERY_SEND_PORT);
                        udpSenderSocket.send(sendPacket);
                    }

                    if (broadcastAddress != null) {
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAddress, DISCOVERY_SEND_PORT);
                        udpSenderSocket.send(sendPacket);
                    }

                } catch (Exception ex) {
                    // Failures are counted over the whole discovery and never reset by a
                    // successful send, so the fifth failed send ends discovery with error code 8.
                    repeats++;
                    Logger.logError("Send UDP error: Try " + repeats + " of " + MAX_SEND_TRIES + " Error:" + ex.toString());

                    if (repeats >= MAX_SEND_TRIES) {
                        // close socket
                        // DatagramSocket close must be call also for receivePacket

                        if (udpReceiverSocket != null) {
                            udpReceiverSocket.close();
                            udpReceiverSocket = null;
                        }

                        if (udpSenderSocket != null) {
                            udpSenderSocket.close();
                            udpSenderSocket = null;
                        }

                        this.error = new CustomException(8L, "Send UDP message Error");
                        return;
                    }
                    try {
                        Thread.sleep(1200);
                    } catch (Exception Tex) {
                        // nothing
                    }

                    // After a failed send, the discovery window restarts from now.
                    delta = System.currentTimeMillis();
                }

                // receive answers until the receive socket times out
                while (true) {
                    try {
                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        udpReceiverSocket.receive(receivePacket);

                        dataString = ByteUtils.bytesToString(receiveData, receivePacket.getLength());

                        // Only replies containing both the request tag and the MAC tag count as
                        // devices; other datagrams, including this host's own broadcast if it
                        // arrives, are skipped.
                        if (dataString.indexOf(DISCOVERY_REQUEST_TAG) == -1) {
                            continue;
                        } else if (dataString.indexOf(MAC_TAG) == -1) {
                            continue;
                        }

                        deviceAddr = receivePacket.getAddress().toString();
                        // A received packet's address has no host name, so its text form has a
                        // leading slash, removed here.
                        deviceAddr = deviceAddr.replace("/", "");

                        // Each device is stored once even though it answers on every round.
                        int match = 0;
                        for (j = 0; j < this.deviceCount; j++) {
                            if (deviceAddr.compareTo(addresses[j]) == 0) {
                                match = 1;
                                break;
                            }
                        }

                        if (match == 0) {
                            addresses[this.deviceCount++] = deviceAddr;
                        }

                    } catch (Exception ex) {
                        break;
                    }
                }

                try {
                    // Each round sends, collects answers until 200 ms of silence, then pauses 300
                    // ms before broadcasting again.
                    Thread.sleep(300);
                } catch (Exception Tex) {
                    // nothing
                }
            }
        }
    }

}
