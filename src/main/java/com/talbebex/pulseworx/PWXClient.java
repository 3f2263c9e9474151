package com.talbebex.pulseworx;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Connection to the Gateway: TCP session with a text handshake, then framed binary packets
 * collected in buf, plus UDP discovery on the local Wi-Fi.
 */
@SuppressWarnings("FieldCanBeLocal")
public class PWXClient {
    enum ConnectStatus {
        OK,
        FAILED,
        AUTH_REQUIRED
    }

    PWXApplication app;
    int clientNumber;
    /**
     * Receive buffer. It holds cur_idx bytes, which may be part of a packet or several packets.
     */
    byte[] buf = new byte[8192];
    int cur_idx = 0;
    OutputStream out;
    InputStream is;
    InputStreamReader in;
    BufferedReader reader;
    private boolean connected = false;
    Socket PWXSocket = null;
    private GatewayLibrary pwxLib;

    public GatewayLibrary getPwxLib() {
        return pwxLib;
    }

    public PWXClient(PWXApplication clientApp) {
        this.app = clientApp;
        if (PWXApplication.devMode) Log.d("PWX", "Loading PWX Gateway JNI library");
        pwxLib = new GatewayLibrary();
        getPwxLib().initLibrary();
    }

    void openClient() {
        // Any partial packet left from a previous session is dropped.
        cur_idx = 0;
        try {
            PWXApplication.mErrorText = "";
            connected = false;
            String username = PWXApplication.mRemoteUsername;
            String password = PWXApplication.mRemotePassword;
            InetAddress addr;
            InetSocketAddress saddr;

            // A non-numeric mode throws NumberFormatException, an IllegalArgumentException, which
            // is reported as "Invalid Gateway Parameters".
            int connMode = Integer.parseInt(PWXApplication.mConnectMode);
            switch (connMode) {
                // Discovery overwrites mIPAddress and mIPPort, so the connect below uses the
                // address found.
                case 0: /* discover the gateway on the local network */
                    if (!discoverGateway())
                        return;
                    addr = InetAddress.getByName(PWXApplication.mIPAddress);
                    saddr = new InetSocketAddress(addr, Integer.parseInt(PWXApplication.mIPPort));
                    break;
                // Mode 1, mode 2 and any other value use the primary address. Mode 1 also falls
                // back to the secondary address below.
                case 1:
                case 2:
                default:
                    addr = InetAddress.getByName(PWXApplication.mIPAddress);
                    saddr = new InetSocketAddress(addr, Integer.parseInt(PWXApplication.mIPPort));
                    break;
                // Mode 3 uses only the secondary address and its own credentials.
                case 3: /* secondary address */
                    addr = InetAddress.getByName(PWXApplication.mIPAddressSecondary);
                    saddr = new InetSocketAddress(addr, Integer.parseInt(PWXApplication.mIPPortSecondary));
                    username = PWXApplication.mRemoteUsernameSecondary;
                    password = PWXApplication.mRemotePasswordSecondary;
                    break;
            }

            String buffer;
            ConnectStatus status;

            try {
                Log.d("PWX", String.format("Connecting to %s", addr.getHostAddress()));

                PWXSocket = new Socket();
                // mIPTimeout is the connect timeout in milliseconds. Later reads use
                // socketReadTimeout.
                PWXSocket.connect(saddr, Integer.parseInt(PWXApplication.mIPTimeout));
                PWXSocket.setSoTimeout(PWXApplication.socketReadTimeout);
                PWXSocket.setKeepAlive(true);
                connected = true;
            } catch (Exception e) {
                // A failed connect only clears connected, so mode 1 can still try the secondary
                // address.
                connected = false;
            }

            /* if we aren't connected in mode 1, try the secondary address */

            if (!connected && (connMode == 1)) {
                // The credentials are switched before the attempt, so a session on the secondary
                // address logs in with the secondary username and password.
                username = PWXApplication.mRemoteUsernameSecondary;
                password = PWXApplication.mRemotePasswordSecondary;
                try {
                    addr = InetAddress.getByName(PWXApplication.mIPAddressSecondary);
                    saddr = new InetSocketAddress(addr,Integer.parseInt(PWXApplication.mIPPortSecondary));

                    Log.d("PWX", String.format("Connecting to %s", addr.getHostAddress()));

                    PWXSocket = new Socket();
                    PWXSocket.connect(saddr, Integer.parseInt(PWXApplication.mIPTimeout));
                    PWXSocket.setSoTimeout(PWXApplication.socketReadTimeout);
                    PWXSocket.setKeepAlive(true);
                    connected = true;
                } catch (Exception e) {
                    connected = false;
                }
            }


            /* if we are connected, try to login. */
            if (connected) {
                out = PWXSocket.getOutputStream();
                out.flush();
                is = PWXSocket.getInputStream();
                in = new InputStreamReader(is);
                reader = new BufferedReader(in);

                // During the text handshake, reads wait up to mIPTimeout. The finally block
                // restores socketReadTimeout on every path.
                PWXSocket.setSoTimeout(Integer.parseInt(PWXApplication.mIPTimeout));

                // With version 3.1.7 this sends "PWXAND/3.1.7/1".
                buffer = String.format("PWXAND/%s.%s.%s/1",
                        PWXApplication.versionmajor,
                        PWXApplication.versionminor,
                        PWXApplication.versionbuild);

                if (PWXApplication.devMode)
                    Log.d("PWX", "Sending Gateway connect [" + buffer + "]");

                sendMessage(buffer);
                status = getConnectResponse();
                switch (status) {
                    case OK:
                        /* success */
                        break;
                    case FAILED:
                        connected = false;
                        break;
                    case AUTH_REQUIRED:
                        /* send back username/password/key response */
                        if (!loginToGatewayUsingKey(username, password, PWXApplication.mAuthKey)) {
                            PWXApplication.mErrorText = "Username/Password were incorrect. Please check settings.";
                            connected = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (IllegalArgumentException e) {
            // Also covers a port outside 0..65535, which InetSocketAddress rejects.
            PWXApplication.mErrorText = "Invalid Gateway Parameters";
            connected = false;
        } catch (UnknownHostException e) {
            // UnknownHostException is an IOException, so this handler has to come before the
            // IOException one.
            PWXApplication.mErrorText = "Unknown Gateway IP Address";
            connected = false;
        } catch (IOException e) {
            PWXApplication.mErrorText = "Correct IP Address? Is WiFi correct?";
            connected = false;
        } finally {
            // This also runs after the early return when discovery fails. If no socket exists yet,
            // the exception is swallowed.
            try {
                PWXSocket.setSoTimeout(PWXApplication.socketReadTimeout);
            } catch (Exception ignored) {
            }
        }
    }

    void closeClient() {
        try {
            if (PWXSocket != null) {
                if (PWXSocket.isConnected()) {
                    // The streams are closed only if the socket ever connected. The socket itself
                    // is closed in any case.
                    reader.close();
                    out.close();
                }
                if (!PWXSocket.isClosed())
                    PWXSocket.close();
            }
            connected = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 *  Gets the broadcast address of your LAN at the moment
	 *	@return The broadcast address of the LAN at the moment
	 */
    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // The low byte is taken first so the octets come out in network order.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * auto discover PIM Gateway. Sets PWXApplication.mIPAddress/mIPPort appropriately
     * @return boolean indicating success/failure.
     */
    boolean discoverGateway() {
        WifiManager.MulticastLock multicastLock = null;
        DatagramSocket discoverySocket = null;
        try {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Without this lock, Wi-Fi may filter out the broadcast reply.
            multicastLock =  wm.createMulticastLock("lock");

            multicastLock.acquire();

            discoverySocket = new DatagramSocket();
            discoverySocket.setBroadcast(true);
            // Waits up to 10 s for a reply. A timeout throws and makes discovery return false.
            discoverySocket.setSoTimeout(10000);

            InetAddress broadcastAddress = getBroadcastAddress();
            String query = "PIM-IP QUERY";
            byte[] qdata = query.getBytes();
            DatagramPacket pak = new DatagramPacket(qdata, qdata.length, broadcastAddress,2362);
            // The query is broadcast to UDP port 2362, and only the first reply is read.
            discoverySocket.send(pak);
            byte[] buffer = new byte[150];
            DatagramPacket dpa = new DatagramPacket(buffer, buffer.length);
            discoverySocket.receive(dpa);

            // Accepted replies are exactly 25 bytes and start with "PCS PIM-IP" in any case. Any
            // other reply still returns true and leaves the stored address unchanged.
            if (dpa.getLength() == 25) {
                String pimmod = new String(buffer,0,10);
                if (pimmod.equalsIgnoreCase("PCS PIM-IP")) {
                    byte[] ipbytes = new byte[4];
                    // Bytes 17..20 hold the IPv4 address, and bytes 21..22 hold the port, high
                    // byte first.
                    System.arraycopy(buffer,17,ipbytes,0,4);
                    InetAddress addr = InetAddress.getByAddress(ipbytes);
                    PWXApplication.mIPAddress = addr.getHostAddress();
                    // Masking after the shift removes byte sign extension. 0x1F 0x90 gives 8080.
                    PWXApplication.mIPPort = String.valueOf(((buffer[21]<<8)&0xff00) | (buffer[22]&0xff));
                }
            }
        } catch (Exception e) {
            PWXApplication.mErrorText = "Failed to discover Gateway";
            Log.d("PWX", String.format("discovery failed: %s", e.getMessage()));
            return false;
        } finally {
            // A reply that never comes must not keep the socket open or the lock held.
            if (discoverySocket != null) discoverySocket.close();
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        }
        return true;
    }

    /**
     * Sends a message to the Gateway
     * @param command command to send.
     */
    void sendGatewayCommand(PWXCommand command) {
        try {
            // Write failures are only printed, so the caller is not told.
            out.write(command.getData());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void sendUPBCommand(String message) {
        final PWXCommand pwxCmd = new PWXCommand(this);

        // UPB commands go out to the gateway's serial port
        pwxCmd.packageCommand(PWX.GatewayCmdSendToSerial,message.getBytes());

        // The write runs on its own thread, so the caller never blocks on the socket.
        new Thread(new Runnable() {
            public void run() {
                try {
                    sendGatewayCommand(pwxCmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends a message to the Gateway
     * @param outmsg String message to send
     */
    void sendMessage(String outmsg) {
        try {
            if (PWXApplication.devMode)
                Log.d("PWX","sendMessage [" + outmsg + "] len " + outmsg.length());

            out.write(outmsg.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param blocking if true, wait until packet received.
     * @return the command result from the Gateway
     */
    synchronized PWXCommandResult waitForPacket(boolean blocking) throws Exception, IOException {
        // At most 4096 bytes are read per call.
        int blen = 4096;
        // In blocking mode, up to 5 read timeouts are allowed before returning null.
        int retries = 5;

        PWXCommandResult cr;

        // A previous read may have delivered more than one packet, so any leftover bytes are
        // parsed before reading again.
        if (cur_idx > 0) {
            // packet left over from last read - process
            cr = getPwxCommandResult();
            if (cr != null) {
                return cr;
            }
        }

        while (retries > 0) {
            try {
                int room = Math.min(blen, buf.length - cur_idx);
                // The buffer is full and still holds no complete packet, so everything is
                // discarded.
                if (room <= 0) {
                    cur_idx = 0;
                    throw new IOException("Gateway packet exceeds receive buffer");
                }
                int bytes = is.read(buf, cur_idx, room);
                // read returns -1 when the stream has ended.
                if (bytes <= 0) {
                    throw new IOException("Connection to Gateway was lost");
                }

                // add received bytes to cur_idx count and see if we have at least one complete packet.

                cur_idx += bytes;

                cr = getPwxCommandResult();

                if (cr != null) {
                    return cr;
                }

            } catch (SocketTimeoutException tox) {
                // In non-blocking mode, a timeout returns null and keeps the partial bytes for the
                // next call.
                if (!blocking) {
                    return null;
                }
                retries--;
                if (PWXApplication.devMode && cur_idx > 0) {
                    Log.d("PWX", "waitForPacket: TMO1 idx " + cur_idx + " len " + blen);
                }
                continue;
            } catch (IOException iox) {
                // In non-blocking mode, even a lost connection returns null instead of throwing.
                if (!blocking) {
                    return null;
                }
                if (PWXApplication.devMode) {
                    Log.d("PWX", "waitForPacket: IOEX idx " + cur_idx + " len " + blen + ": " + iox.getMessage());
                }
                throw iox;
            } catch (Exception ex) {
                if (PWXApplication.devMode && cur_idx > 0) {
                    Log.d("PWX", "waitForPacket: exception " + ex.getMessage());
                }

                ex.printStackTrace();
                throw ex;
            }
        }
        return null;
    }

    /**
     * processes the received data in buf and returns Command Result object, or null if waiting for data.
     * @return the command result from the Gateway
     */
    private PWXCommandResult getPwxCommandResult() {

        // Parses from the start of buf. A complete packet is consumed even with a checksum error,
        // which the caller then drops, so it cannot hold up the packets behind it.
        PWXCommandResult cr = new PWXCommandResult();

        // initialize command result. This will only be valid if we have one complete packet.
        int cmdlen = cr.initWithGatewayResponse(buf,cur_idx);

        if (cr.isValid()) {
            /* we have at least one packet. See if we have any fragments left over */
            int remains = cur_idx - cmdlen;
            if (remains > 0) {
                // Trailing bytes move to the front. With cur_idx 20 and a 12-byte packet, 8 bytes
                // move and cur_idx becomes 8.
                System.arraycopy(buf,cmdlen,buf,0,remains);
                cur_idx = remains;
            } else {
                cur_idx = 0;
            }

            return cr;
        }

        // we don't have a complete packet yet.
        return null;
    }

    /**
     * Gets the gateway's response to the connect message
     * @return OK if connected, AUTH_REQUIRED if connected but auth required, FAILED if not connected.
     *         sets PWXApplication.svrversion, and PWXApplication.mAuthKey if auth required
     */
    ConnectStatus getConnectResponse() {
        int len = 256, dataRead;
        char[] cbuf = new char[len];
        String svrResp;

        try {
            // A single read of up to 256 chars is taken as the whole reply.
            dataRead = reader.read(cbuf, 0, len);
            if (dataRead <= 0) {
                PWXApplication.mErrorText = "No Response from Gateway";
                return ConnectStatus.FAILED;
            }

            // Only the chars read count, so no NUL padding trails the last field.
            svrResp = String.valueOf(cbuf, 0, dataRead);
            String[] args = svrResp.split("/");

            // The expected reply is "PCS PIM-IP2/version/x/AUTH NOT NEEDED" or ".../AUTH
            // REQUIRED/key". Fewer than four fields throws, and the catch below reports FAILED.
            if (args.length > 1) {
                /* check for valid response */
                if (args[0].compareTo("PCS PIM-IP2") != 0) {
                    PWXApplication.mErrorText = "Invalid Connection Response";
                    return ConnectStatus.FAILED;
                }

                PWXApplication.svrversion = args[1];

                if (args[3].compareTo("AUTH NOT NEEDED") == 0) {
                    return ConnectStatus.OK;
                }
                if (args[3].compareTo("AUTH REQUIRED") == 0) {
                    PWXApplication.mAuthKey = args[4];
                    return ConnectStatus.AUTH_REQUIRED;
                }
                PWXApplication.mErrorText = "Invalid Connection Response: " + args[3];
                return ConnectStatus.FAILED;
            }

            /* Gateway refused the connection; map its reason to an error message. */
            String errText = svrResp.substring(0,dataRead-1);
            // dataRead is reused here as a reason code for the message switch below.
            switch (errText) {
                case "PULSE MODE ACTIVE":
                    dataRead = 2;
                    break;
                case "FIRMWARE CORRUPT":
                    dataRead = 3;
                    break;
                case "MAX CONNECTIONS REACHED":
                    dataRead = 1;
                    break;
                case "PIM NOT INITIALIZED":
                    dataRead = 0;
                    break;
                default:
                    dataRead = -1;
                    break;
            }

            switch (dataRead) {
                case 0: PWXApplication.mErrorText = "The Gateway is not ready.\nPlease wait a few seconds and reconnect."; break;
                case 1: PWXApplication.mErrorText = "Too many connections to the Gateway."; break;
                case 2: PWXApplication.mErrorText = "Can’t connect while UPStart is connected."; break;
                case 3: PWXApplication.mErrorText = "Gateway firmware failure.\nContact technical support."; break;
                default: PWXApplication.mErrorText = "Connection error.\nConnect technical support."; break;
            }
            return ConnectStatus.FAILED;

        } catch (Exception e) {
            if (PWXApplication.devMode)
                Log.d("PWX", "getConnectResponse: exception " + e.getMessage());

            e.printStackTrace();
            PWXApplication.mErrorText = "Unexpected Connection Response: " + e.getMessage();
            return ConnectStatus.FAILED;
        }
    }

    /**
     * converts a string of hex chars to a byte array
     * @param hstr hex string
     * @param count number of bytes
     * @return byte array containing binary data from the hex string
     */
    byte[] hexToBytes(String hstr, int count) {
        // An odd byte count returns null. count is the number of output bytes, so 2*count hex
        // chars are read.
        if ((count&1) != 0) return null;

        byte[] bout = new byte[count];
        byte bin;

        try {
            byte[] buf = hstr.toUpperCase().getBytes("UTF-8");

            int cidx = 0;
            for (int i = 0; i < count*2; i+=2) {
                // Only 0-9 and A-F are expected. There is no validation, and a string that is too
                // short makes the method return null.
                bin = (buf[i] >= 'A') ? (byte)(10 + buf[i] - 'A') : (byte)(buf[i] - '0');
                // Byte arithmetic wraps. "FF" gives 15*16 = 240, stored as -16, then -16+15 = -1,
                // which is 0xFF.
                bin *= 16;
                bin += (buf[i+1] >= 'A') ? (byte)(10 + buf[i+1] - 'A') : (byte)(buf[i+1] - '0');
                bout[cidx++] = bin;
            }
        } catch (Exception e) {
            bout = null;
        }
        return bout;
    }

    /**
     * converts a byte array into a hex string
     * @param bArray array of bytes to convert
     * @param ndx number of bytes to convert
     * @return hex string
     */
    String bytesToHex(byte[] bArray, int ndx) {
        String hstr = "";
        // Each byte becomes two uppercase chars, so 0x0A gives "0A". ndx must not exceed
        // bArray.length.
        for (int i = 0; i < ndx; i++) {
            char hi = "0123456789ABCDEF".charAt((bArray[i] & 0xf0) >> 4);
            char lo = "0123456789ABCDEF".charAt((bArray[i] & 0xf));
            hstr += String.format("%c%c", hi,lo);
        }
        return hstr;
    }

    /**
     * logs into Gateway that has already responded to connection request. Sends the username
     * and the MD5 challenge response computed from the password and challenge key.
     * @param username - string containing username
     * @param password - string containing password
     * @param key - challenge key
     * @return true if success, false if failed.
     */
    boolean loginToGatewayUsingKey(String username, String password, String key) {
        // The challenge key is 128 hex chars, giving 64 bytes.
        byte[] keybytes = hexToBytes(key,64);
        byte[] md5Hash = getPwxLib().MD5PIMIP2Challange(keybytes, password);
        // Sends "username/" followed by the 16-byte hash as 32 hex chars.
        sendMessage(String.format("%s/%s",username,bytesToHex(md5Hash,16)));
        return processServerLogin();
    }

    boolean processServerLogin() {
        int len = 100, dataRead;
        String svrResp;
        char[] cbuf = new char[len];
        String[] args;

        try {
            // One read of up to 100 chars. Success is exactly two '/' fields with "AUTH SUCCEEDED"
            // first.
            dataRead = reader.read(cbuf, 0, len);

            if (dataRead <= 0) {
                PWXApplication.mErrorText = "No response from Gateway";
                return false;
            }

            svrResp = String.valueOf(cbuf);
            args = svrResp.split("/");

            if (args.length != 2) {
                if (svrResp.startsWith("AUTHENTICATION FAILED")) {
                    PWXApplication.mErrorText = "Login Failed. Please check username/password in settings.";
                } else {
                    PWXApplication.mErrorText = "Login Failed: " + svrResp;
                }
                return false;
            }

            if (args[0].compareTo("AUTH SUCCEEDED") == 0) {
                return true;
            }

            PWXApplication.mErrorText = "Unexpected login failure: " + args[0];

        } catch (Exception e) {
            PWXApplication.mErrorText = "Unexpected login failure: " + e.getMessage();
        }
        return false;
    }

    boolean getConnected() { return connected; }
}
