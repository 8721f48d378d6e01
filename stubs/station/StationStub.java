/*
 * Stand-in for the radio station's stream server, the iTunes Search API and the Facebook Graph
 * server, which these machines can't reach. One small HTTP server on 127.0.0.1:
 *   /live      a live stream that never ends: 16-bit PCM WAV (8 kHz, mono), sent at SPEED times real
 *              time (Robolectric's audio output takes samples at once), with ICY metadata
 *              (StreamTitle='Artist - Title') every METAINT bytes when the client sends Icy-MetaData: 1;
 *              the title moves through SONGS, one every SONG_SECONDS seconds;
 *   /live.m3u  the station's playlist, an extended M3U file: its header, an #EXTINF line and the live
 *              stream's address;
 *   /search    an answer shaped like the iTunes Search API's for the songs that match ?term=;
 *   /art/N.png the artwork of song N, a solid-colour PNG;
 *   /graph/    the Facebook Graph server's answers for the pages in PAGES: /graph/ID (name, username),
 *              /graph/ID/picture (data.url) and /graph/ID/?fields=cover (cover.source), whose
 *              addresses are /graph/picture.png and /graph/cover.png, solid-colour PNGs; an unknown
 *              ID gets the Graph server's error answer (HTTP 404 with an error object).
 * Start it with: java stubs/station/StationStub.java [port]  (default 8000)
 */
package station;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

public class StationStub {
    public static final String[] SONGS = {"Blue Harbour - Night Drive", "The Lanterns - Paper Moon", "Kora Vale - Open Road"};
    static final int[] COLOURS = {0x1565C0, 0xC62828, 0x2E7D32};
    /** The Graph pages: id, name, username. */
    static final String[][] PAGES = {{"examplestation", "Radio X", "examplestation"}};
    public static final int PICTURE = 0xF9A825, COVER = 0x6A1B9A;
    static final int SONG_SECONDS = 20;
    static final int METAINT = 16000;
    static final int RATE = 8000;
    static final int SPEED = 4;

    private final ServerSocket server;

    public StationStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread client = new Thread(() -> serve(socket));
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        StationStub stub = new StationStub(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Station stand-in on " + stub.base());
        Thread.currentThread().join();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public static String title() {
        return SONGS[(int) (System.currentTimeMillis() / 1000 / SONG_SECONDS % SONGS.length)];
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String target = in.readLine().split(" ")[1];
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = socket.getOutputStream();
            String path = target.split("\\?")[0];
            if (path.equals("/live")) {
                stream(out, icy);
            } else if (path.equals("/live.m3u")) {
                reply(out, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Radio X\n" + base() + "/live\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/search")) {
                String term = target.contains("term=") ? URLDecoder.decode(target.split("term=")[1].split("&")[0], StandardCharsets.UTF_8) : "";
                StringBuilder results = new StringBuilder();
                int count = 0;
                for (int i = 0; i < SONGS.length; i++) {
                    if (!term.isEmpty() && SONGS[i].toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) {
                        String[] parts = SONGS[i].split(" - ");
                        results.append(count++ > 0 ? "," : "").append(String.format(
                                "{\"artistName\":\"%s\",\"trackName\":\"%s\",\"artworkUrl100\":\"%s/art/%d.png\"}",
                                parts[0], parts[1], base(), i));
                    }
                }
                reply(out, "application/json", ("{\"resultCount\":" + count + ",\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/art/\\d+\\.png") && Integer.parseInt(path.replaceAll("\\D", "")) < SONGS.length) {
                png(out, COLOURS[Integer.parseInt(path.replaceAll("\\D", ""))]);
            } else if (path.equals("/graph/picture.png") || path.equals("/graph/cover.png")) {
                png(out, path.contains("picture") ? PICTURE : COVER);
            } else if (path.startsWith("/graph/")) {
                graph(out, path.substring("/graph/".length()).split("/", -1), target.contains("fields=cover"));
            } else {
                out.write("HTTP/1.0 404 Not Found\r\ncontent-length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent no request
        }
    }

    private static void reply(OutputStream out, String type, byte[] body) throws IOException {
        reply(out, "200 OK", type, body);
    }

    private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\ncontent-type: " + type + "\r\ncontent-length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static void png(OutputStream out, int colour) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int p = 0; p < 100 * 100; p++) {
            image.setRGB(p % 100, p / 100, colour);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(out, "image/png", png.toByteArray());
    }

    /** Answers /graph/ID, /graph/ID/picture and /graph/ID/?fields=cover for a page in PAGES. */
    private void graph(OutputStream out, String[] parts, boolean cover) throws IOException {
        String json = null;
        for (String[] page : PAGES) {
            if (!page[0].equals(parts[0])) {
                continue;
            }
            if (parts.length == 1) {
                json = String.format("{\"id\":\"%s\",\"name\":\"%s\",\"username\":\"%s\"}", page[0], page[1], page[2]);
            } else if (parts[1].equals("picture")) {
                json = "{\"data\":{\"url\":\"" + base() + "/graph/picture.png\"}}";
            } else if (parts[1].isEmpty() && cover) {
                json = "{\"id\":\"" + page[0] + "\",\"cover\":{\"source\":\"" + base() + "/graph/cover.png\"}}";
            }
        }
        if (json != null) {
            reply(out, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else {
            reply(out, "404 Not Found", "application/json", ("{\"error\":{\"message\":\"Object with ID '" + parts[0]
                    + "' does not exist\",\"type\":\"GraphMethodException\",\"code\":100}}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes the WAV header, then a 440 Hz tone at SPEED times real time: Robolectric's audio
     * output takes samples at once, and ExoPlayer plays again only once it holds seconds of audio.
     */
    private static void stream(OutputStream out, boolean icy) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/wav\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        byte[] chunk = {'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                (byte) (RATE & 0xff), (byte) (RATE >> 8), 0, 0, (byte) (RATE * 2 & 0xff), (byte) (RATE * 2 >> 8), 0, 0, 2, 0, 16, 0,
                'd', 'a', 't', 'a', -1, -1, -1, -1};
        int untilMeta = METAINT;
        long start = System.currentTimeMillis();
        for (long sample = 0; ; ) {
            for (int off = 0; off < chunk.length; ) {
                int n = icy ? Math.min(untilMeta, chunk.length - off) : chunk.length - off;
                out.write(chunk, off, n);
                off += n;
                untilMeta -= n;
                if (icy && untilMeta == 0) {
                    byte[] text = ("StreamTitle='" + title() + "';").getBytes(StandardCharsets.UTF_8);
                    byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
                    meta[0] = (byte) ((text.length + 15) / 16);
                    System.arraycopy(text, 0, meta, 1, text.length);
                    out.write(meta);
                    untilMeta = METAINT;
                }
            }
            out.flush();
            try {
                Thread.sleep(Math.max(0, start + sample * 1000 / RATE / SPEED - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
            chunk = new byte[RATE / 5];
            for (int b = 0; b < chunk.length; b += 2, sample++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / RATE));
                chunk[b] = (byte) value;
                chunk[b + 1] = (byte) (value >> 8);
            }
        }
    }
}
