/*
 * Stand-in for the PC bell system, the host program that the app remote-controls. It is not that
 * program: it answers only what the app asks, over HTTP, so that every screen of the app can run here
 * against a real server. Run it as
 *     java stubs/BellServer.java <port> <folder>
 * Built-in bells are the entries of <folder>/bells (a sub-folder is a "dir" bell); uploaded files are
 * kept in <folder>/upload. One account, user admin, first password 1234, held in memory. Each request
 * and each change is printed. The tests start the same class in-process.
 * HTTP is written by hand on a ServerSocket: the JDK's HttpServer sends "Set-cookie" and
 * "Content-length", and the JVM's HttpURLConnection, which the app uses under Robolectric, finds
 * header names only as the app writes them.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BellServer {
    static final Charset GB2312 = Charset.forName("GB2312");
    static final String TIMEOUT = "您的登陆已经超时，请重新登陆！";
    final ServerSocket serverSocket;
    final File bells;
    final File upload;
    public String password = "1234";
    int wrongTries = 0;
    long lockedUntil = 0;
    public final Set<String> sessions = new HashSet<>();
    /** The one-off bells added, one text each: start, bell, stop and volume. */
    public final List<String> oneOffBells = new ArrayList<>();
    /** What the bell system plays now, or "". */
    public volatile String playing = "";
    public int volume = 50;
    public DatagramSocket micChannel;
    int micSlice;
    /** Counts of the microphone channel that is open or was open last. */
    public volatile int micDatagrams, micWrongSize;
    public volatile long micBytes;

    public BellServer(int port, File folder) throws IOException {
        bells = new File(folder, "bells");
        upload = new File(folder, "upload");
        upload.mkdirs();
        serverSocket = new ServerSocket(port);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        }).start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
        if (micChannel != null) micChannel.close();
    }

    public static void main(String[] args) throws IOException {
        BellServer server = new BellServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("打铃系统替身已运行，端口 " + server.port() + "，铃声在 " + server.bells + "，上传文件在 " + server.upload);
    }

    void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = readBody(in, headers);
            String uri = request[1];
            String path = uri.split("\\?")[0];
            Map<String, String> query = new HashMap<>();
            if (uri.contains("?")) {
                for (String pair : uri.substring(uri.indexOf('?') + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], GB2312) : "");
                }
            }
            System.out.println(request[0] + " " + path + " " + query);
            String cookie = headers.getOrDefault("cookie", "");
            Object reply;
            String setCookie = null;
            synchronized (this) {
                if (path.equals("/userlogin.html")) {
                    setCookie = "ETSESSION=" + UUID.randomUUID();
                    reply = login(query, setCookie);
                } else if (path.equals("/changepass.html")) {
                    reply = changePass(query, cookie);
                } else if (!sessions.contains(cookie)) {
                    reply = TIMEOUT;
                } else {
                    reply = answer(path, query, headers, body, socket.getLocalAddress());
                }
            }
            byte[] bytes = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply == null ? "" : reply).getBytes(GB2312);
            String head = "HTTP/1.1 " + (reply == null ? "404 Not Found" : "200 OK") + "\r\nServer: ethomewsv-20-\r\n"
                    + (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n")
                    + "Content-Type: " + (reply instanceof byte[] ? "application/octet-stream" : "text/html; charset=gb2312")
                    + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            System.out.println("请求出错：" + e);
        }
    }

    String login(Map<String, String> q, String newSession) {
        if (System.currentTimeMillis() < lockedUntil) return "4";
        if ("admin".equals(q.get("str1")) && password.equals(q.get("str2"))) {
            wrongTries = 0;
            sessions.add(newSession);
            System.out.println("登陆成功：" + newSession);
            return password.equals("1234") ? "3" : "1";
        }
        if (++wrongTries < 3) return "2";
        wrongTries = 0;
        lockedUntil = System.currentTimeMillis() + 5 * 60 * 1000;
        System.out.println("连续三次密码错误，限制登陆五分钟");
        return "4";
    }

    String changePass(Map<String, String> q, String cookie) {
        String newPass = q.getOrDefault("str2", "");
        if (!sessions.contains(cookie)) return "0";
        if (!password.equals(q.get("str1"))) return "2";
        if (newPass.length() < 6 || !newPass.matches(".*[A-Za-z].*") || !newPass.matches(".*[0-9].*")) return "3";
        password = newPass;
        System.out.println("密码已修改");
        return "1";
    }

    Object answer(String path, Map<String, String> q, Map<String, String> headers, byte[] body, InetAddress local)
            throws IOException {
        File[] bellFiles = bells.listFiles();
        bellFiles = bellFiles == null ? new File[0] : bellFiles;
        Arrays.sort(bellFiles);
        switch (path) {
            case "/getbf.html":
                List<String> names = new ArrayList<>(), types = new ArrayList<>();
                for (File bell : bellFiles) {
                    int dot = bell.getName().lastIndexOf('.');
                    boolean plain = bell.isDirectory() || dot < 0;
                    names.add(plain ? bell.getName() : bell.getName().substring(0, dot));
                    types.add(bell.isDirectory() ? "dir" : plain ? "" : bell.getName().substring(dot));
                }
                String[] uploaded = upload.list();
                Arrays.sort(uploaded);
                return String.join("|", uploaded) + "||" + String.join("|", names) + "||" + String.join("|", types);
            case "/etmusic.html":
                int n = Integer.parseInt(q.get("str1"));
                File music = n == 0 ? new File(upload, q.get("str2")) : n <= bellFiles.length ? bellFiles[n - 1] : null;
                return music != null && music.isFile() ? Files.readAllBytes(music.toPath()) : null;
            case "/upfileapp.html":
            case "/upfileapp2.html":
                String name = saveUpload(headers.getOrDefault("content-type", ""), body);
                if (path.equals("/upfileapp2.html")) {
                    playing = name;
                    System.out.println("立即播放：" + name);
                }
                return "OK";
            case "/addls.html":
                return addOneOff(q, bellFiles);
            case "/setbell.html":
                if (!"9".equals(q.get("str1"))) return null;
                playing = "";
                System.out.println("停止播放");
                return "OK";
            case "/getinfo.html":
                return "||||||||||" + volume;
            case "/setbellvol.html":
                volume = Math.max(0, Math.min(100, volume + ("5".equals(q.get("str1")) ? 10 : -10)));
                System.out.println("音量：" + volume);
                return "OK";
            case "/wifimic89sjathabbqpbn234nab8anbala8abbaosdblzmlasbtwf.html":
                return wifiMic(Integer.parseInt(q.get("buf")), local);
            default:
                return null;
        }
    }

    String saveUpload(String contentType, byte[] body) throws IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf(boundary);
        while (text.charAt(end - 1) == '-') end--;
        Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(body, 0, start, GB2312));
        filename.find();
        String name = filename.group(1);
        Files.write(new File(upload, name).toPath(), Arrays.copyOfRange(body, start, end - 2));
        System.out.println("已上传：" + name + "，" + (end - 2 - start) + " 字节");
        return name;
    }

    String addOneOff(Map<String, String> q, File[] bellFiles) {
        int[] t = new int[6];
        String[] keys = {"str1", "str2", "str3", "str6", "str7", "str8"};
        try {
            for (int i = 0; i < 6; i++) t[i] = Integer.parseInt(q.get(keys[i]));
        } catch (RuntimeException e) {
            return "时间格式错误";
        }
        boolean timedStop = "1".equals(q.get("str5"));
        String bell = q.getOrDefault("str4", "");
        if (bell.matches("[0-9]+")) {
            int n = Integer.parseInt(bell);
            if (n < 1 || n > bellFiles.length) return "铃声不存在";
            bell = bellFiles[n - 1].getName();
        } else if (!new File(upload, bell).isFile()) {
            return "文件不存在";
        }
        if (!validTime(t, 0) || timedStop && !validTime(t, 3)) return "时间格式错误";
        if (timedStop && t[0] * 3600 + t[1] * 60 + t[2] >= t[3] * 3600 + t[4] * 60 + t[5]) return "停止时间早于开始时间";
        String added = String.format("%02d:%02d:%02d %s 停止:%s 音量:%s", t[0], t[1], t[2], bell,
                timedStop ? String.format("%02d:%02d:%02d", t[3], t[4], t[5]) : "无", q.get("str9"));
        oneOffBells.add(added);
        System.out.println("已添加临时铃点：" + added);
        return "OK";
    }

    static boolean validTime(int[] t, int from) {
        return t[from] >= 0 && t[from] <= 23 && t[from + 1] >= 0 && t[from + 1] <= 59 && t[from + 2] >= 0 && t[from + 2] <= 59;
    }

    String wifiMic(int slice, InetAddress local) throws IOException {
        if (slice == 0) {
            if (micChannel != null) micChannel.close();
            micChannel = null;
            System.out.println("话筒通道已关闭：" + micDatagrams + " 个数据包，" + micBytes + " 字节，" + micWrongSize + " 个大小不对");
            return "OK";
        }
        if (micChannel != null) return "1";
        DatagramSocket channel = new DatagramSocket(0, local);
        micChannel = channel;
        micSlice = slice;
        micDatagrams = 0;
        micBytes = 0;
        micWrongSize = 0;
        new Thread(() -> {
            byte[] buffer = new byte[65536];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    channel.receive(packet);
                    micDatagrams++;
                    micBytes += packet.getLength();
                    if (packet.getLength() != micSlice) micWrongSize++;
                }
            } catch (IOException closed) {
                // the channel was closed
            }
        }).start();
        System.out.println("话筒通道已打开：UDP 端口 " + channel.getLocalPort() + "，每包 " + slice + " 字节");
        return "3|" + channel.getLocalPort();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if (!"chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            body.write(in.readNBytes(size));
        }
        readLine(in);
        return body.toByteArray();
    }
}
