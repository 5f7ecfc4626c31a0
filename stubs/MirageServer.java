package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the monitoring server, which can't be had here. It is written from the client's
 * side of the protocol (MiragePacket, MirageService, MirageClient) and serves several crews at
 * once on 127.0.0.1 only, from its own data file (stubs/server-data.txt): users, objects, their
 * sensors and plan images, and the server version it reports. Its operator console (standard
 * input) pushes events to the connected crews:
 *   alarm OBJECT [SENSOR]           event 2/29
 *   cancel OBJECT COMMENT           event 2/45; the crews of that group get state 8
 *   event TYPE SUBTYPE OBJECT [COMMENT]
 *   crews                           connected crews with their state and last location
 * Every request that a crew sends is printed.
 *
 * Run: java stubs/MirageServer.java [port, 7010] [data file, stubs/server-data.txt]
 */
public class MirageServer {

    static final Charset CP1251 = Charset.forName("windows-1251");
    static final int PART = 8192;

    static class User {
        String login, password;
        long[] groups;
        int state;
        int objectId;
    }

    static class SiteObject {
        long id, group;
        String name, description, number, phone, address, lat, lon;
        List<long[]> sensors = new ArrayList<>();      // id, number, state
        List<String> sensorNames = new ArrayList<>();
        List<String> images = new ArrayList<>();
    }

    static class Pushed {
        long time, group;
        byte[] packet;
    }

    final Path dataFile;
    byte[] version = {5, 4, 1};
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Long, SiteObject> objects = new LinkedHashMap<>();
    final List<Crew> crews = new CopyOnWriteArrayList<>();
    final List<Pushed> history = new CopyOnWriteArrayList<>();
    final List<String> log = new CopyOnWriteArrayList<>();
    long nextEventId = 1;
    ServerSocket serverSocket;

    public MirageServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "version":
                    String[] v = f[1].split("\\.");
                    for (int i = 0; i < 3; i++) version[i] = Byte.parseByte(v[i]);
                    break;
                case "user":
                    User u = new User();
                    u.login = f[1];
                    u.password = f[2];
                    u.groups = Arrays.stream(f[3].split(",")).mapToLong(Long::parseLong).toArray();
                    if (f.length > 5) {
                        u.state = Integer.parseInt(f[4]);
                        u.objectId = Integer.parseInt(f[5]);
                    }
                    users.put(u.login, u);
                    break;
                case "object":
                    SiteObject o = new SiteObject();
                    o.id = Long.parseLong(f[1]);
                    o.name = f[2];
                    o.description = f[3];
                    o.number = f[4];
                    o.phone = f[5];
                    o.address = f[6];
                    o.lat = f[7];
                    o.lon = f[8];
                    o.group = Long.parseLong(f[9]);
                    objects.put(o.id, o);
                    break;
                case "sensor":
                    SiteObject so = objects.get(Long.parseLong(f[1]));
                    so.sensors.add(new long[]{Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[5])});
                    so.sensorNames.add(f[4]);
                    break;
                case "image":
                    objects.get(Long.parseLong(f[1])).images.add(f[2]);
                    break;
            }
        }
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public MirageServer start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Crew crew = new Crew(serverSocket.accept());
                    crews.add(crew);
                    new Thread(crew, "crew").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Crew c : crews) c.close();
    }

    public List<String> log() {
        return log;
    }

    void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    /** One console command, as typed at the operator's console. */
    public synchronized void command(String line) {
        String[] w = line.trim().split("\\s+", 5);
        try {
            switch (w[0]) {
                case "alarm":
                    push(2, 29, Long.parseLong(w[1]), w.length > 2 ? Long.parseLong(w[2]) : -1, "");
                    break;
                case "cancel": {
                    String[] c = line.trim().split("\\s+", 3);
                    SiteObject o = push(2, 45, Long.parseLong(c[1]), -1, c.length > 2 ? c[2] : "");
                    for (User u : users.values())
                        if (inGroup(u, o.group)) {
                            u.state = 8;
                            u.objectId = (int) o.id;
                        }
                    break;
                }
                case "event":
                    push(Long.parseLong(w[1]), Long.parseLong(w[2]), Long.parseLong(w[3]), -1, w.length > 4 ? w[4] : "");
                    break;
                case "crews":
                    for (Crew c : crews)
                        if (c.user != null)
                            print("crew " + c.user.login + " state=" + c.user.state + " object=" + c.user.objectId + " location=" + c.location);
                    break;
                default:
                    print("unknown command: " + line);
            }
        } catch (RuntimeException e) {
            print("bad command: " + line + " (" + e + ")");
        }
    }

    SiteObject push(long type, long subtype, long objectId, long sensorNumber, String comment) {
        SiteObject o = objects.get(objectId);
        if (o == null) throw new IllegalArgumentException("no object " + objectId);
        String sensorName = "";
        for (int i = 0; i < o.sensors.size(); i++)
            if (o.sensors.get(i)[1] == sensorNumber) sensorName = o.sensorNames.get(i);
        LocalDateTime now = LocalDateTime.now();
        String time = String.format("%02x%02x%02x%02x%02x%02x%02x", now.getSecond(), now.getMinute(), now.getHour(),
                now.getDayOfMonth(), now.getMonthValue(), now.getYear() & 0xff, now.getYear() >> 8);
        long number;
        try {
            number = Long.parseLong(o.number);
        } catch (NumberFormatException e) {
            number = 0x7FFFFFFF;
        }
        Packet p = new Packet(3, 0);
        p.putLong(nextEventId++).putString(time).putLong(o.id).putLong(o.group).putLong(type).putLong(subtype)
                .putLong(number).putString(o.name).putString("-1").putString(String.valueOf(sensorNumber))
                .putString(sensorName).putString(o.number).putString(comment);
        Pushed pushed = new Pushed();
        pushed.time = System.currentTimeMillis();
        pushed.group = o.group;
        pushed.packet = p.bytes();
        history.add(pushed);
        int sent = 0;
        for (Crew c : crews)
            if (c.user != null && inGroup(c.user, o.group)) {
                c.send(pushed.packet);
                sent++;
            }
        print("pushed " + type + "/" + subtype + " object=" + o.id + " to " + sent + " crew(s)");
        return o;
    }

    static boolean inGroup(User u, long group) {
        for (long g : u.groups) if (g == group) return true;
        return false;
    }

    /** A packet being written: 4-byte header (little-endian total length, code, answer flag). */
    static class Packet {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final int code, answer;

        Packet(int code, int answer) {
            this.code = code;
            this.answer = answer;
        }

        Packet put(ByteBuffer b) {
            body.write(b.array(), 0, b.position());
            return this;
        }

        Packet putByte(int v) {
            body.write(v);
            return this;
        }

        Packet putInt(int v) {
            return put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v));
        }

        Packet putLong(long v) {
            return put(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v));
        }

        Packet putBytes(byte[] b) {
            body.write(b, 0, b.length);
            return this;
        }

        /** A 2-byte byte count, then the windows-1251 bytes and a NUL. */
        Packet putString(String s) {
            byte[] b = s.getBytes(CP1251);
            put(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (b.length + 1)));
            putBytes(b);
            return putByte(0);
        }

        byte[] bytes() {
            ByteBuffer b = ByteBuffer.allocate(4 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
            b.putShort((short) (4 + body.size())).put((byte) code).put((byte) answer).put(body.toByteArray());
            return b.array();
        }
    }

    /** One connected crew. */
    class Crew implements Runnable {
        final Socket socket;
        User user;
        String location = "-";

        Crew(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(byte[] data) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            crews.remove(this);
        }

        String who() {
            return user == null ? "?" : user.login;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    int length = (head[0] & 0xff) | (head[1] & 0xff) << 8;
                    byte[] payload = new byte[Math.max(0, length - 4)];
                    in.readFully(payload);
                    handle(head[2], head[3], ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
                }
            } catch (IOException e) {
                // the crew went away
            }
            print("disconnected " + who());
            close();
        }

        String getString(ByteBuffer b) {
            int n = b.getShort();
            byte[] s = new byte[n];
            b.get(s);
            return new String(s, 0, n > 0 && s[n - 1] == 0 ? n - 1 : n, CP1251);
        }

        void handle(int code, int answer, ByteBuffer b) {
            switch (code) {
                case 0: {
                    String login = getString(b), password = getString(b), imei = getString(b);
                    User u = users.get(login);
                    Packet p = new Packet(0, 1);
                    if (u == null || !u.password.equals(password)) {
                        p.putByte(1).putString("Неверное имя пользователя или пароль");
                        print("connect " + login + " imei=" + imei + " refused");
                    } else {
                        user = u;
                        p.putByte(0).put(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) u.groups.length));
                        for (long g : u.groups) p.putLong(g);
                        p.putByte(u.state).putInt(u.objectId).putBytes(version).putByte(0);
                        print("connect " + login + " imei=" + imei + " ok state=" + u.state + " object=" + u.objectId);
                    }
                    send(p.bytes());
                    return;
                }
                case 7:
                    send(new Packet(7, 1).bytes());
                    return;
                case 4:
                    // The crew closes its side after a bye; the connection ends when it does.
                    print("bye " + who());
                    return;
                case 3:
                    print("ack " + who() + " event=" + b.getLong());
                    return;
                case 6: {
                    String lat = getString(b), lon = getString(b), speed = getString(b), angle = getString(b);
                    long time = b.getLong();
                    location = lat + "," + lon;
                    print("location " + who() + " lat=" + lat + " lon=" + lon + " speed=" + speed + " angle=" + angle
                            + " time=" + time + " satellites=" + b.get());
                    return;
                }
                case 11: {
                    long objectId = b.getLong();
                    int event = b.get();
                    String comment = getString(b);
                    print("event " + who() + " object=" + objectId + " code=" + event + " comment=" + comment
                            + (b.remaining() >= 8 ? " timed" : ""));
                    if (user != null) {
                        int[][] states = {{27, 1}, {30, 4}, {31, 5}, {32, 6}};
                        for (int[] s : states)
                            if (s[0] == event) {
                                user.state = s[1];
                                user.objectId = (int) objectId;
                            }
                    }
                    send(new Packet(11, 1).bytes());
                    return;
                }
                case 2:     // the object's card
                case 5:     // its sensors
                case 9: {   // its plan images: count and names
                    SiteObject o = objects.get(b.getLong());
                    Packet p = new Packet(code, 1);
                    if (o == null) {
                        p.putByte(1).putString("Объект не найден");
                    } else if (code == 2) {
                        p.putByte(0).putString(o.name).putString(o.description).putString(o.number)
                                .putString(o.phone).putString(o.address).putString(o.lat).putString(o.lon);
                    } else if (code == 5) {
                        p.putByte(0).putLong(o.sensors.size());
                        for (int i = 0; i < o.sensors.size(); i++) {
                            long[] s = o.sensors.get(i);
                            p.putLong(s[0]).putLong(s[1]).putString(o.sensorNames.get(i)).putLong(s[2]);
                        }
                    } else {
                        p.putByte(0).putLong(o.images.size());
                        for (String name : o.images) p.putString(name);
                    }
                    send(p.bytes());
                    return;
                }
                case 8: {
                    long index = b.getLong();
                    SiteObject o = objects.get(b.getLong());
                    print("image " + who() + " index=" + index + " object=" + (o == null ? "?" : o.id));
                    byte[] image = null;
                    try {
                        if (o != null && index >= 0 && index < o.images.size())
                            image = Files.readAllBytes(dataFile.resolveSibling(o.images.get((int) index)));
                    } catch (IOException e) {
                        image = null;
                    }
                    if (image == null) {
                        send(new Packet(8, 1).putByte(1).putString("Изображение не найдено").bytes());
                        return;
                    }
                    for (int offs = 0; offs < image.length; offs += PART) {
                        int len = Math.min(PART, image.length - offs);
                        send(new Packet(8, 1).putByte(0).putLong(image.length).putLong(offs).putLong(len)
                                .putBytes(Arrays.copyOfRange(image, offs, offs + len)).bytes());
                    }
                    return;
                }
                case 10: {
                    int minutes = b.get() & 0xff;
                    send(new Packet(10, 1).bytes());
                    long since = System.currentTimeMillis() - minutes * 60000L;
                    int count = 0;
                    for (Pushed p : history)
                        if (p.time >= since && user != null && inGroup(user, p.group)) {
                            send(p.packet);
                            count++;
                        }
                    print("alarms " + who() + " minutes=" + minutes + " sent=" + count);
                    return;
                }
                default:
                    print("unknown request " + code + " from " + who());
                    return;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7010;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server-data.txt");
        MirageServer server = new MirageServer(data).start(port);
        server.print("listening on 127.0.0.1:" + server.port() + ", server version "
                + server.version[0] + "." + server.version[1] + "." + server.version[2]);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null)
            if (!line.isBlank()) server.command(line);
        // With no console left, keep serving until the process is stopped.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
