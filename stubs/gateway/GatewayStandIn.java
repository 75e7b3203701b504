/*
 * STAND-IN for the home-automation gateway, which is a device and is not rebuilt here. It speaks
 * the protocol as the app speaks it, on loopback, so that the app's code can run against it:
 * the text handshake (with the optional password challenge), file reads and writes on a data
 * folder, the current schedule, UPB packets that switch its simulated devices (with 0xE2 state
 * reports back), and the UDP discovery answer.
 *
 * Run: java stubs/gateway/GatewayStandIn.java <port> <data folder> [<user> <password>]
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts loopback connections on a daemon thread and serves each client on its own thread: it
 * reads the greeting, and if a user is set it requires the user name and the hex MD5 of the random
 * key followed by the password, then reads length-prefixed frames until the stream ends. Each
 * frame with a valid checksum is handled under the instance lock, so device states, the schedule
 * and the read and write handles, which share one counter, are shared by all clients. The reply
 * carries the request id plus one and is followed by one 0xE2 report for each device whose nine
 * state bytes changed; all of these are written while holding that client's output stream. States
 * start from devstate.dat when that file exists, but reading that name returns the live states,
 * not the file.
 */
public class GatewayStandIn implements Closeable {

    public static final int DISCOVERY_PORT = 2362;
    static final String VERSION = "2.1";
    static final int STATUS_OK = 0, STATUS_NO_FILE = 0x11, STATUS_BAD_HANDLE = 0x13, STATUS_WRITE_FAILED = 0x14, STATUS_EOF = 0x15;

    final Path data;
    final String user, password;
    final ServerSocket server;
    DatagramSocket discovery;
    final List<Socket> clients = new CopyOnWriteArrayList<>();

    /** 9 state bytes per device id: byte 0 the level (or channel 1's), channel c at c-1, button i at 1+i. */
    final byte[][] states = new byte[256][9];
    int currentSchedule = 0;
    /** Per link: the presets {device, channel from 0, level} and the keypad buttons {device, button}. */
    final Map<Integer, List<int[]>> presets = new HashMap<>(), buttons = new HashMap<>();
    /** Per device id: true for a keypad (its state bytes after 0 are buttons). */
    final boolean[] keypad = new boolean[256];

    final Map<Integer, byte[]> reading = new HashMap<>();
    final Map<Integer, Integer> readPos = new HashMap<>();
    final Map<Integer, ByteArrayOutputStream> writing = new HashMap<>();
    final Map<Integer, String> writeNames = new HashMap<>();
    int nextHandle = 1;

    public GatewayStandIn(int port, Path data, String user, String password) throws IOException {
        this.data = data;
        this.user = user;
        this.password = password;
        loadDesign();
        Path devstate = data.resolve("devstate.dat");
        if (Files.exists(devstate)) {
            byte[] saved = Files.readAllBytes(devstate);
            for (int id = 0; id < 256 && id * 9 + 9 <= saved.length; id++)
                System.arraycopy(saved, id * 9, states[id], 0, 9);
        }
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread(this::acceptLoop);
        try {
            discovery = new DatagramSocket(null);
            discovery.setReuseAddress(true);
            discovery.bind(new InetSocketAddress(DISCOVERY_PORT));
            thread(this::discoveryLoop);
        } catch (IOException ex) {
            System.err.println("stand-in: no discovery answers: " + ex.getMessage());
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Level of a device's channel (0 for a device without channels), or a keypad button's byte. */
    public synchronized int state(int id, int index) {
        return states[id][index] & 0xff;
    }

    public synchronized int currentSchedule() {
        return currentSchedule;
    }

    /** Drops every client connection, as a gateway that goes away does. */
    public void dropClients() throws IOException {
        for (Socket s : clients) s.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (discovery != null) discovery.close();
        dropClients();
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r, "gateway-stand-in");
        t.setDaemon(true);
        t.start();
    }

    void loadDesign() throws IOException {
        Path design = data.resolve("export.upe");
        if (!Files.exists(design)) return;
        for (String line : Files.readAllLines(design, StandardCharsets.ISO_8859_1)) {
            String[] f = line.trim().split(",");
            try {
                switch (f[0]) {
                case "3":
                    keypad[Integer.parseInt(f[1])] = f[7].equals("1");
                    break;
                case "4": // channel, component, device, link, level, rate
                    presets.computeIfAbsent(Integer.parseInt(f[4]), k -> new ArrayList<>()).add(new int[] {
                        Integer.parseInt(f[3]), Integer.parseInt(f[1]), Integer.parseInt(f[5]) });
                    break;
                case "6": // channel, component (button), device, link, command, command while lit
                    buttons.computeIfAbsent(Integer.parseInt(f[4]), k -> new ArrayList<>()).add(new int[] {
                        Integer.parseInt(f[3]), Integer.parseInt(f[2]) });
                    break;
                }
            } catch (RuntimeException ex) {
                // a record this stand-in does not read
            }
        }
    }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                thread(() -> serve(s));
            } catch (IOException ex) {
                return;
            }
        }
    }

    void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buf = new byte[512];
            if (in.read(buf) <= 0) return;           // the greeting
            if (user == null) {
                send(out, "PCS PIM-IP2/" + VERSION + "/1/AUTH NOT NEEDED/");
            } else {
                byte[] key = new byte[64];
                new SecureRandom().nextBytes(key);
                send(out, "PCS PIM-IP2/" + VERSION + "/1/AUTH REQUIRED/" + hex(key) + "/");
                int n = in.read(buf);
                String answer = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "";
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(key);
                md5.update(password.getBytes(StandardCharsets.UTF_8));
                if (!answer.equalsIgnoreCase(user + "/" + hex(md5.digest()))) {
                    send(out, "AUTHENTICATION FAILED\r\n");
                    return;
                }
                send(out, "AUTH SUCCEEDED/");
            }
            while (true) {
                byte[] frame = readFrame(in);
                if (frame == null) return;
                handle(frame, out);
            }
        } catch (Exception ex) {
            // the client went away
        } finally {
            clients.remove(s);
        }
    }

    static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** id, length high, length low, payload, checksum; null at the end of the stream. */
    static byte[] readFrame(InputStream in) throws IOException {
        byte[] head = in.readNBytes(3);
        if (head.length < 3) return null;
        int len = ((head[1] & 0xff) << 8) | (head[2] & 0xff);
        byte[] rest = in.readNBytes(len + 1);
        if (rest.length < len + 1) return null;
        byte[] frame = new byte[len + 4];
        System.arraycopy(head, 0, frame, 0, 3);
        System.arraycopy(rest, 0, frame, 3, len + 1);
        return frame;
    }

    static byte[] frame(int id, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) id;
        f[1] = (byte) (payload.length >> 8);
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) sum += f[i];
        f[f.length - 1] = (byte) ~sum;
        return f;
    }

    static byte[] status(int status, int handle) {
        return new byte[] { (byte) status, (byte) (handle >> 24), (byte) (handle >> 16), (byte) (handle >> 8), (byte) handle };
    }

    static int handleAt(byte[] payload) {
        return ((payload[0] & 0xff) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
    }

    void handle(byte[] frame, OutputStream out) throws IOException {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i];
        if ((byte) ~sum != frame[frame.length - 1]) return;    // checksum error: dropped
        int id = frame[0] & 0xff;
        byte[] payload = new byte[frame.length - 4];
        System.arraycopy(frame, 3, payload, 0, payload.length);
        byte[] reply;
        List<byte[]> reports = new ArrayList<>();
        synchronized (this) {
            switch (id) {
            case 0x60: reply = openRead(new String(payload, StandardCharsets.UTF_8)); break;
            case 0x62: reply = read(handleAt(payload)); break;
            case 0x66: reply = new byte[] { (byte) (reading.remove(handleAt(payload)) == null ? STATUS_BAD_HANDLE : STATUS_OK) }; break;
            case 0x50: {
                int h = nextHandle++;
                writing.put(h, new ByteArrayOutputStream());
                writeNames.put(h, new String(payload, StandardCharsets.UTF_8));
                reply = status(STATUS_OK, h);
                break;
            }
            case 0x52: {
                ByteArrayOutputStream file = writing.get(handleAt(payload));
                if (file != null) file.write(payload, 4, payload.length - 4);
                reply = new byte[] { (byte) (file == null ? STATUS_BAD_HANDLE : STATUS_OK) };
                break;
            }
            case 0x56: {
                int h = handleAt(payload);
                ByteArrayOutputStream file = writing.remove(h);
                int status = file == null ? STATUS_BAD_HANDLE : STATUS_OK;
                try {
                    if (file != null) Files.write(data.resolve(writeNames.remove(h)), file.toByteArray());
                } catch (IOException ex) {
                    status = STATUS_WRITE_FAILED;
                }
                reply = new byte[] { (byte) status };
                break;
            }
            case 0x2A: reply = new byte[] { STATUS_OK, (byte) currentSchedule }; break;
            case 0x28: currentSchedule = payload[0] & 0xff; reply = new byte[] { STATUS_OK }; break;
            case 0x30: reply = null; upb(new String(payload, StandardCharsets.US_ASCII), reports); break;
            default: reply = null; break;
            }
        }
        synchronized (out) {
            if (reply != null) out.write(frame(id + 1, reply));
            for (byte[] report : reports) out.write(frame(0xE2, report));
            out.flush();
        }
    }

    byte[] openRead(String name) throws IOException {
        byte[] content;
        if (name.equals("devstate.dat")) {
            content = new byte[256 * 9];
            for (int id = 0; id < 256; id++) System.arraycopy(states[id], 0, content, id * 9, 9);
        } else {
            Path file = data.resolve(name);
            if (!file.normalize().startsWith(data.normalize()) || !Files.isRegularFile(file))
                return status(STATUS_NO_FILE, 0);
            content = Files.readAllBytes(file);
        }
        int h = nextHandle++;
        reading.put(h, content);
        readPos.put(h, 0);
        return status(STATUS_OK, h);
    }

    byte[] read(int h) {
        byte[] content = reading.get(h);
        if (content == null) return new byte[] { STATUS_BAD_HANDLE };
        int pos = readPos.get(h);
        if (pos >= content.length) return new byte[] { STATUS_EOF };
        int n = Math.min(1024, content.length - pos);
        byte[] chunk = new byte[n + 1];
        System.arraycopy(content, pos, chunk, 1, n);
        readPos.put(h, pos + n);
        return chunk;
    }

    /**
     * A UPB packet: CTRL-T, hex of ctrl1 ctrl2 network destination source message... checksum, CR.
     * A report is added for each device whose state changed.
     */
    void upb(String packet, List<byte[]> reports) {
        String hex = packet.replace("\u0014", "").replace("\r", "").trim();
        if (hex.length() < 14 || hex.length() % 2 != 0) return;
        byte[] p = new byte[hex.length() / 2];
        for (int i = 0; i < p.length; i++) p[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        int sum = 0;
        for (byte b : p) sum += b & 0xff;
        if ((sum & 0xff) != 0) return;                         // bad checksum
        boolean link = (p[0] & 0x80) != 0;
        int target = p[3] & 0xff;
        int message = p[5] & 0xff;
        int[] args = new int[p.length - 7];
        for (int i = 0; i < args.length; i++) args[i] = p[6 + i] & 0xff;
        byte[][] before = new byte[256][];
        for (int id = 0; id < 256; id++) before[id] = states[id].clone();

        if (!link) {
            if (message == 0x22 && args.length >= 1) {           // goto level [rate [channel]]
                int index = args.length >= 3 ? Math.max(args[2] - 1, 0) : 0;
                if (index < 9) states[target][index] = (byte) Math.min(args[0], 100);
            }
        } else {
            int level = args.length >= 1 ? Math.min(args[0], 100) : 0;
            switch (message) {
            case 0x20: linkPresets(target, -1); lightButtons(target, true); break;  // activate
            case 0x21: linkPresets(target, 0); lightButtons(target, false); break;  // deactivate
            case 0x22: case 0x23:                                                   // goto, fade start
                linkPresets(target, level); lightButtons(target, level > 0); break;
            case 0x26: lightButtons(target, level > 0); break;                      // indicate
            default: break;                                                         // fade stop, blink
            }
        }
        for (int id = 0; id < 256; id++) {
            if (!java.util.Arrays.equals(before[id], states[id])) {
                byte[] report = new byte[10];
                report[0] = (byte) id;
                System.arraycopy(states[id], 0, report, 1, 9);
                reports.add(report);
            }
        }
    }

    /** Sets the devices with a preset on the link: to their preset level (-1) or to level. */
    void linkPresets(int link, int level) {
        for (int[] preset : presets.getOrDefault(link, List.of())) {
            if (!keypad[preset[0]] && preset[1] < 9)
                states[preset[0]][preset[1]] = (byte) (level < 0 ? preset[2] : level);
        }
    }

    void lightButtons(int link, boolean lit) {
        for (int[] button : buttons.getOrDefault(link, List.of())) {
            if (button[1] + 1 < 9) states[button[0]][button[1] + 1] = (byte) (lit ? 100 : 0);
        }
    }

    void discoveryLoop() {
        byte[] buf = new byte[64];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                discovery.receive(query);
                String text = new String(buf, 0, query.getLength(), StandardCharsets.US_ASCII);
                if (!query.getAddress().isLoopbackAddress() || !text.startsWith("PIM-IP QUERY")) continue;
                byte[] answer = new byte[25];
                byte[] head = "PCS PIM-IP".getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(head, 0, answer, 0, head.length);
                System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, answer, 17, 4);
                answer[21] = (byte) (port() >> 8);
                answer[22] = (byte) port();
                discovery.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            } catch (IOException ex) {
                // closed, or a datagram that could not be answered
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java stubs/gateway/GatewayStandIn.java <port> <data folder> [<user> <password>]");
            System.exit(2);
        }
        GatewayStandIn gateway = new GatewayStandIn(Integer.parseInt(args[0]), Paths.get(args[1]),
            args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
        System.out.println("gateway stand-in listening on 127.0.0.1:" + gateway.port());
        Thread.currentThread().join();
    }
}
