/*
 * AudioStubServer - a stand-in HTTP server written for this project's tests and start command.
 * It is NOT a real streaming server: it replaces the remote tracks and the Shoutcast radio the
 * app talks to, so tests and local runs need no network. Plain Java 17, no dependencies.
 *
 * Routes (GET and HEAD, one request per connection, Connection: close):
 *   /<name>        a regular file from the folder (404 with a short HTML body if missing)
 *   /playlist.m3u  an M3U of the folder's audio files, built at request time
 *   /live          an endless 8 kHz mono 8-bit WAV sine tone, paced in real time
 *   /7.html        Shoutcast-style status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG
 *
 * Run alone: java stubs/java/stubserver/AudioStubServer.java [port] [folder]
 * (port defaults to system property stub.port, else 8700; folder defaults to stubs/media).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AudioStubServer {
    private static final int RATE = 8000;          // samples per second, 8-bit mono
    private static final int CHUNK = RATE / 4;     // ~0.25 s of audio per write
    private static final double LIVE_HZ = 440.0;
    private static final String SONG = "Stub Radio - Test Tone, Live";

    private final ServerSocket server;
    private final File folder;
    private final int port;
    private final Thread acceptor;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueClients = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private AudioStubServer(ServerSocket server, File folder) {
        this.server = server;
        this.folder = folder;
        this.port = server.getLocalPort();
        this.acceptor = new Thread(this::acceptLoop, "stub-accept-" + port);
        acceptor.setDaemon(true);
    }

    /** Binds localhost:port and serves files from folder on background daemon threads. */
    public static AudioStubServer start(int port, File folder) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        try { ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)); }
        catch (IOException e) { ss.close(); throw e; }
        AudioStubServer s = new AudioStubServer(ss, folder);
        s.acceptor.start();
        return s;
    }

    /** Closes the listening socket and every open connection; returns once the acceptor ended. */
    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        try { acceptor.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        for (Socket s : open) closeQuietly(s);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8700);
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        try {
            AudioStubServer s = start(port, folder);
            System.out.println("AudioStubServer on http://localhost:" + s.port + "/ serving " + folder.getAbsolutePath());
            s.acceptor.join();
        } catch (IOException e) {
            System.err.println("AudioStubServer: " + e);
            System.exit(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                open.add(client);
                Thread t = new Thread(() -> handle(client), "stub-conn-" + port);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { /* closed by stop(), or a failed accept: loop re-checks */ }
        }
    }

    private void handle(Socket client) {
        try (client) {
            client.setSoTimeout(10_000);
            String[] request = readRequestLine(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (request == null) return;
            String method = request[0];
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) {
                respond(out, "405 Method Not Allowed", "text/html", html("405 Method Not Allowed"), false);
                return;
            }
            String path = request[1];
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
            switch (path) {
                case "/7.html" -> respond(out, "200 OK", "text/html", status().getBytes(StandardCharsets.UTF_8), head);
                case "/playlist.m3u" -> respond(out, "200 OK", "audio/x-mpegurl", playlist().getBytes(StandardCharsets.UTF_8), head);
                case "/live" -> live(client, out, head);
                default -> serveFile(out, path.substring(1), head);
            }
        } catch (IOException | RuntimeException ignored) {
            // client went away or sent garbage: nothing to do for a stub
        } finally {
            open.remove(client);
        }
    }

    /** Reads the request line and skips headers; returns {method, path} or null. */
    private static String[] readRequestLine(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null) return null;
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) { /* ignore headers */ }
        String[] parts = first.split(" ");
        // Every header is read and dropped, so a Range request still gets the whole file with 200
        // OK, whereas an HTTP server that supports ranges answers 206 with just the requested
        // part.
        return parts.length >= 2 ? new String[] {parts[0].toUpperCase(Locale.ROOT), parts[1]} : null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') buf.write(c);
        return c == -1 && buf.size() == 0 ? null : buf.toString(StandardCharsets.ISO_8859_1);
    }

    private void serveFile(OutputStream out, String name, boolean head) throws IOException {
        File f = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !f.isFile()) {
            respond(out, "404 Not Found", "text/html", html("404 Not Found"), head);
            return;
        }
        respond(out, "200 OK", contentType(name), Files.readAllBytes(f.toPath()), head);
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean head) throws IOException {
        String headers = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(body);
        out.flush();
    }

    private static byte[] html(String text) {
        return ("<html><body><h1>" + text + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "wav" -> "audio/wav";
            case "mp3" -> "audio/mpeg";
            case "ogg" -> "audio/ogg";
            case "m3u" -> "audio/x-mpegurl";
            default -> "application/octet-stream";
        };
    }

    private String playlist() {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        File[] files = folder.listFiles();
        if (files == null) return sb.toString();
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (!f.isFile() || !contentType(name).matches("audio/(wav|mpeg|ogg)")) continue;
            String title = name.substring(0, name.lastIndexOf('.')).replace('_', ' ');
            String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
            sb.append("#EXTINF:-1,").append(title).append('\n')
              .append("http://localhost:").append(port).append('/').append(encoded).append('\n');
        }
        return sb.toString();
    }

    /**
     * STATUS, MAX and BITRATE are always 1, 32 and 64 here, whereas a Shoutcast server reports its
     * real stream state, listener limit and bitrate.
     */
    private synchronized String status() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + ",32," + uniqueClients.size()
                + ",64," + SONG + "</body></html>";
    }

    private synchronized void listenerJoined(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueClients.add(address);
    }

    private synchronized void listenerLeft() { currentListeners--; }

    private void live(Socket client, OutputStream out, boolean head) throws IOException {
        // The stream opens with an HTTP/1.1 status line and carries WAV PCM, whereas a Shoutcast
        // v1 server answers with an ICY 200 OK status line and usually streams MP3 or AAC.
        String headers = "HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nicy-name: Stub Radio\r\nicy-br: 64\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (head) return;
        listenerJoined(client.getInetAddress().getHostAddress());
        try {
            out.write(wavHeader());
            long started = System.nanoTime();
            byte[] chunk = new byte[CHUNK];
            for (long n = 0; !client.isClosed(); n++) {
                for (int i = 0; i < CHUNK; i++) {
                    double t = (double) (n * CHUNK + i) / RATE;
                    chunk[i] = (byte) (128 + 90 * Math.sin(2 * Math.PI * LIVE_HZ * t));
                }
                out.write(chunk);
                out.flush();
                long due = started + (n + 1) * 250_000_000L;
                long wait = due - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally { listenerLeft(); }
    }

    /** 44-byte PCM WAV header: 8 kHz, mono, 8-bit, unknown (0xFFFFFFFF) data length. */
    private static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
        return b.array();
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }
}
