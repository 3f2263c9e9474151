/*
 * Gateway stand-in: a plain replacement for the lighting network's gateway device, which is not
 * here. It speaks the protocol that the app's PWXClient, PWXCommand, PWXFileReader,
 * PWXFileWriter and PWXCurrentSchedule imply, on 127.0.0.1 only:
 *   - the text handshake, with or without a login (MD5 of the 64 key bytes and the password);
 *   - framed binary packets (opcode, length high, length low, payload, checksum): file read and
 *     write of export.upe, schedule.dat and devstate.dat, get and set of the current schedule,
 *     and UPB messages that switch the devices of the sample export, whose changed states are
 *     pushed back as 0xE2 packets;
 *   - discovery on UDP port 2362, bound to 127.255.255.255 so nothing leaves this machine.
 * Files come from the folder given at start; writes are kept in memory for the run.
 *
 * Usage: java stubs/gateway/Gateway.java [--port N] [--user NAME --password PASS] [--read-only] FOLDER
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gateway {
    public static final String VERSION = "2.1.0";

    private final File folder;
    private final int port;
    private final String user, password;
    private final boolean readOnly;
    private final byte[][] state = new byte[256][9];
    private final Map<String, byte[]> written = new HashMap<>();
    private final List<int[]> members = new ArrayList<>();   // {unit, channel, link, level}
    private final List<int[]> buttons = new ArrayList<>();   // {unit, button, link}
    private final Map<Integer, OpenFile> handles = new HashMap<>();
    private int nextHandle = 1;
    private int currentSchedule = 0;
    private ServerSocket server;
    private DatagramSocket discovery;
    private Socket client;
    private OutputStream clientOut;

    public Gateway(File folder, int port, String user, String password, boolean readOnly) throws IOException {
        this.folder = folder;
        this.port = port;
        this.user = user;
        this.password = password;
        this.readOnly = readOnly;
        File devstate = new File(folder, "devstate.dat");
        if (devstate.exists()) {
            byte[] d = Files.readAllBytes(devstate.toPath());
            for (int u = 0; u < 256 && (u + 1) * 9 <= d.length; u++) System.arraycopy(d, u * 9, state[u], 0, 9);
        }
        File export = new File(folder, "export.upe");
        if (export.exists()) {
            for (String line : Files.readAllLines(export.toPath(), StandardCharsets.ISO_8859_1)) {
                String[] f = line.trim().split(",");
                if (f[0].equals("4") && f.length > 5)
                    members.add(new int[] {num(f[3]), num(f[1]), num(f[4]), num(f[5])});
                else if (f[0].equals("5") && f.length > 6)
                    buttons.add(new int[] {num(f[3]), num(f[1]), num(f[4])});
            }
        }
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    /** Listens on 127.0.0.1 and answers discovery; returns the TCP port. */
    public int start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread(this::acceptLoop);
        try {
            discovery = new DatagramSocket(null);
            discovery.setReuseAddress(true);
            discovery.bind(new InetSocketAddress(InetAddress.getByName("127.255.255.255"), 2362));
            thread(this::discoveryLoop);
        } catch (IOException e) {
            System.err.println("gateway: no discovery: " + e.getMessage());
        }
        return server.getLocalPort();
    }

    public void stop() {
        close(server);
        close(discovery);
        close(client);
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "gateway");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    // An app that reconnects opens its new socket as soon as it closes the old
                    // one, so the earlier session gets up to two seconds to see its end.
                    long end = System.currentTimeMillis() + 2000;
                    while (client != null && !client.isClosed() && System.currentTimeMillis() < end)
                        wait(Math.max(1, end - System.currentTimeMillis()));
                    if (client != null && !client.isClosed()) {
                        s.getOutputStream().write("MAX CONNECTIONS REACHED\n".getBytes(StandardCharsets.US_ASCII));
                        s.close();
                        continue;
                    }
                    client = s;
                }
                thread(() -> serve(s));
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void discoveryLoop() {
        byte[] buf = new byte[64];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                if (!new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).startsWith("PIM-IP QUERY")) continue;
                byte[] reply = new byte[25];
                System.arraycopy("PCS PIM-IP".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 10);
                System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, reply, 17, 4);
                reply[21] = (byte) (server.getLocalPort() >> 8);
                reply[22] = (byte) server.getLocalPort();
                // A socket bound to the broadcast address cannot send, so the answer leaves from loopback.
                try (DatagramSocket answer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                    answer.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] text = new byte[256];
            if (in.read(text) <= 0) return;
            if (user == null) {
                send(out, "PCS PIM-IP2/" + VERSION + "/1/AUTH NOT NEEDED");
            } else {
                byte[] key = new byte[64];
                new SecureRandom().nextBytes(key);
                send(out, "PCS PIM-IP2/" + VERSION + "/1/AUTH REQUIRED/" + hex(key));
                int n = in.read(text);
                String[] login = new String(text, 0, Math.max(n, 0), StandardCharsets.US_ASCII).trim().split("/");
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(key);
                md.update(password.getBytes(StandardCharsets.US_ASCII));
                if (login.length != 2 || !login[0].equals(user) || !login[1].equalsIgnoreCase(hex(md.digest()))) {
                    send(out, "AUTHENTICATION FAILED");
                    return;
                }
                send(out, "AUTH SUCCEEDED/");
            }
            synchronized (this) {
                clientOut = out;
            }
            DataInputStream din = new DataInputStream(in);
            while (true) {
                int op = din.readUnsignedByte();
                byte[] payload = new byte[din.readUnsignedShort()];
                din.readFully(payload);
                din.readUnsignedByte();   // checksum
                handle(op, payload);
            }
        } catch (Exception e) {
            // the app went away
        } finally {
            synchronized (this) {
                clientOut = null;
                close(s);
                notifyAll();
            }
        }
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    private synchronized void packet(int op, byte... payload) throws IOException {
        byte[] p = new byte[payload.length + 4];
        p[0] = (byte) op;
        p[1] = (byte) (payload.length >> 8);
        p[2] = (byte) payload.length;
        System.arraycopy(payload, 0, p, 3, payload.length);
        int sum = 0;
        for (int i = 0; i < p.length - 1; i++) sum += p[i] & 0xFF;
        p[p.length - 1] = (byte) ~sum;
        if (clientOut != null) {
            clientOut.write(p);
            clientOut.flush();
        }
    }

    private static class OpenFile {
        String name;
        byte[] data;            // a file open for reading
        int pos;
        ByteArrayOutputStream out;  // a file open for writing
    }

    private static byte[] withHandle(int status, int h) {
        return new byte[] {(byte) status, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h};
    }

    private static int handleOf(byte[] p) {
        return ((p[0] & 0xFF) << 24) | ((p[1] & 0xFF) << 16) | ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
    }

    private byte[] file(String name) throws IOException {
        if (written.containsKey(name)) return written.get(name);
        if (name.equals("devstate.dat")) {
            byte[] d = new byte[256 * 9];
            for (int u = 0; u < 256; u++) System.arraycopy(state[u], 0, d, u * 9, 9);
            return d;
        }
        File f = new File(folder, name);
        return (f.isFile() && f.getParentFile().equals(folder)) ? Files.readAllBytes(f.toPath()) : null;
    }

    private void handle(int op, byte[] p) throws IOException {
        switch (op) {
            case 0x60: {    // open for reading
                byte[] data = file(new String(p, StandardCharsets.UTF_8));
                if (data == null) { packet(0x61, (byte) 0x11); break; }
                OpenFile f = new OpenFile();
                f.data = data;
                handles.put(nextHandle, f);
                packet(0x61, withHandle(0, nextHandle++));
                break;
            }
            case 0x50: {    // open for writing
                OpenFile f = new OpenFile();
                f.name = new String(p, StandardCharsets.UTF_8);
                f.out = new ByteArrayOutputStream();
                handles.put(nextHandle, f);
                packet(0x51, withHandle(0, nextHandle++));
                break;
            }
            case 0x62: {    // read the next chunk
                OpenFile f = handles.get(handleOf(p));
                if (f == null || f.data == null) { packet(0x63, (byte) 0x13); break; }
                if (f.pos >= f.data.length) { packet(0x63, (byte) 0x15); break; }
                int n = Math.min(512, f.data.length - f.pos);
                byte[] reply = new byte[n + 1];
                System.arraycopy(f.data, f.pos, reply, 1, n);
                f.pos += n;
                packet(0x63, reply);
                break;
            }
            case 0x52: {    // write a chunk
                OpenFile f = handles.get(handleOf(p));
                if (readOnly) { packet(0x53, (byte) 0x1D); break; }
                if (f == null || f.out == null) { packet(0x53, (byte) 0x13); break; }
                f.out.write(p, 4, p.length - 4);
                packet(0x53, (byte) 0);
                break;
            }
            case 0x66:      // close after reading
            case 0x56: {    // close after writing: the file is kept in memory for the run
                OpenFile f = handles.remove(handleOf(p));
                if (f == null) { packet(op + 1, (byte) 0x13); break; }
                if (f.out != null) written.put(f.name, f.out.toByteArray());
                packet(op + 1, (byte) 0);
                break;
            }
            case 0x2A:
                packet(0x2B, (byte) 0, (byte) currentSchedule);
                break;
            case 0x28:
                if (p.length < 1 || p[0] < 0 || p[0] > 3) { packet(0x29, (byte) 0x21); break; }
                currentSchedule = p[0];
                packet(0x29, (byte) 0);
                break;
            case 0x30:
                packet(0x31, (byte) 0);
                upb(new String(p, StandardCharsets.US_ASCII).trim());
                break;
            default:
                packet(0xFF, (byte) 0x03);
        }
    }

    /** A UPB message as text hex: control 1, control 2, network, destination, source, data, checksum. */
    private void upb(String hexText) throws IOException {
        byte[] b = new byte[hexText.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);
        if (b.length < 7) return;
        boolean link = (b[0] & 0x80) != 0;
        int did = b[3] & 0xFF, cmd = b[5] & 0xFF;
        int dataLen = b.length - 6;
        int level = dataLen > 1 ? Math.min(b[6] & 0xFF, 100) : 0;
        boolean[] changed = new boolean[256];
        if (!link) {
            if (cmd != 0x22) return;
            int channel = dataLen > 3 ? b[8] & 0xFF : 1;
            set(did, channel - 1, level, changed);
        } else {
            if (cmd != 0x20 && cmd != 0x21 && cmd != 0x22) return;
            for (int[] m : members)
                if (m[2] == did) set(m[0], m[1] - 1, cmd == 0x20 ? m[3] : cmd == 0x21 ? 0 : level, changed);
            boolean lit = cmd == 0x20 || (cmd == 0x22 && level > 0);
            for (int[] k : buttons)
                if (k[2] == did) set(k[0], k[1] + 1, lit ? 1 : 0, changed);
        }
        for (int u = 0; u < 256; u++) {
            if (!changed[u]) continue;
            byte[] payload = new byte[10];
            payload[0] = (byte) u;
            System.arraycopy(state[u], 0, payload, 1, 9);
            packet(0xE2, payload);
        }
    }

    private void set(int unit, int index, int value, boolean[] changed) {
        if (unit < 0 || unit > 255 || index < 0 || index > 8) return;
        if (state[unit][index] != (byte) value) {
            state[unit][index] = (byte) value;
            changed[unit] = true;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 2101;
        String user = null, password = null;
        boolean readOnly = false;
        File folder = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--user": user = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--read-only": readOnly = true; break;
                default: folder = new File(args[i]);
            }
        }
        if (folder == null || (user == null) != (password == null)) {
            System.err.println("usage: java stubs/gateway/Gateway.java [--port N] [--user NAME --password PASS] [--read-only] FOLDER");
            System.exit(2);
        }
        Gateway g = new Gateway(folder.getAbsoluteFile(), port, user, password, readOnly);
        System.out.println("gateway stand-in on 127.0.0.1:" + g.start() + " serving " + folder);
        Thread.currentThread().join();
    }
}
