package livestream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the live stream server (the CDN's edge) that the player plays from, on this
 * machine's loopback.
 *
 * Signalling: POST an SDP offer to http://127.0.0.1:PORT/live/NAME. The answer (201,
 * application/sdp) picks the first codec of each offered section and carries an ice-ufrag of its
 * own and a tcp host candidate on the media port. 404 when stubs/streams has no file NAME, 400
 * when the body is no offer.
 *
 * Media: a TCP connection that gives a known ufrag as its first line gets that stream's file
 * played from the top, and again, until it goes away: "V seq width height" per video frame,
 * "A seq" per audio packet, "S text" per SEI, and "PONG nanos" for each "PING nanos" it sends.
 *
 * A stream file has one step a line: "video WIDTH HEIGHT FPS MS" (an audio packet beside each
 * frame), "audio MS" (a packet each 20 ms), "pause MS" (nothing sent), "sei TEXT".
 *
 * Run: java -cp target/classes livestream.LiveStreamServer PORT STREAMS_DIR
 */
public class LiveStreamServer {
    private static final String PATH = "/live/";

    private final File streams;
    private final HttpServer http;
    private final ServerSocket media;
    private final Map<String, File> streamsByUfrag = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    /** Port 0 takes a free one. */
    public LiveStreamServer(int port, File streams) throws IOException {
        this.streams = streams;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext(PATH, this::offer);
        http.setExecutor(Executors.newCachedThreadPool());
        media = new ServerSocket(0, 50, loopback);
    }

    public static void main(String[] args) throws IOException {
        LiveStreamServer server = new LiveStreamServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("live stream server on http://127.0.0.1:" + server.getPort() + PATH + "NAME, streams in " + args[1]);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
        Thread acceptor = new Thread(this::accept, "LiveStreamServer-media");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        http.stop(0);
        close(media);
        for (Socket client : clients) {
            close(client);
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void offer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        String offer = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        File stream = new File(streams, name);
        int status;
        String body;
        if (name.isEmpty() || !stream.isFile()) {
            status = 404;
            body = "no stream " + name + "\n";
        } else {
            String ufrag = Long.toHexString(random.nextLong());
            body = answer(offer, exchange.getLocalAddress().getAddress().getHostAddress(), ufrag);
            if (body == null) {
                status = 400;
                body = "not an SDP offer\n";
            } else {
                status = 201;
                streamsByUfrag.put(ufrag, stream);
                exchange.getResponseHeaders().set("Content-Type", "application/sdp");
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to an offer, or null when it offers no media section with a codec. */
    private String answer(String offer, String host, String ufrag) {
        StringBuilder sections = new StringBuilder();
        String kind = null;
        String mid = null;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
                mid = null;
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring("a=mid:".length());
            } else if (line.startsWith("a=rtpmap:") && kind != null) {
                String payloadType = line.substring("a=rtpmap:".length()).split(" ")[0];
                sections.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloadType).append("\r\n")
                        .append("c=IN IP4 ").append(host).append("\r\n")
                        .append(mid == null ? "" : "a=mid:" + mid + "\r\n")
                        .append("a=sendonly\r\na=ice-ufrag:").append(ufrag).append("\r\n")
                        .append(line).append("\r\n")
                        .append("a=candidate:1 1 tcp 2130706431 ").append(host).append(' ')
                        .append(media.getLocalPort()).append(" typ host\r\n");
                kind = null;
            }
        }
        if (sections.length() == 0) {
            return null;
        }
        return "v=0\r\no=- " + ufrag.hashCode() + " 2 IN IP4 " + host + "\r\ns=-\r\nt=0 0\r\n" + sections;
    }

    private void accept() {
        while (!media.isClosed()) {
            try {
                Socket client = media.accept();
                clients.add(client);
                new Thread(() -> play(client), "LiveStreamServer-play").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void play(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String ufrag = in.readLine();
            File stream = ufrag == null ? null : streamsByUfrag.remove(ufrag);
            if (stream == null) {
                return;
            }
            List<String> steps = Files.readAllLines(stream.toPath());
            OutputStream out = client.getOutputStream();
            Thread pongs = new Thread(() -> answerPings(in, out), "LiveStreamServer-pong");
            pongs.setDaemon(true);
            pongs.start();
            long[] seq = new long[2];
            while (true) {
                for (String step : steps) {
                    playStep(step.trim().split("\\s+", 2), out, seq);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            clients.remove(client);
            close(client);
        }
    }

    private static void playStep(String[] step, OutputStream out, long[] seq) throws IOException, InterruptedException {
        String[] args = step.length > 1 ? step[1].split("\\s+") : new String[0];
        switch (step[0]) {
            case "video": {
                int fps = Integer.parseInt(args[2]);
                int frames = Integer.parseInt(args[3]) * fps / 1000;
                for (int i = 0; i < frames; i++) {
                    send(out, "V " + seq[0]++ + " " + args[0] + " " + args[1]);
                    send(out, "A " + seq[1]++);
                    Thread.sleep(1000 / fps);
                }
                break;
            }
            case "audio":
                for (int i = 0; i < Integer.parseInt(args[0]) / 20; i++) {
                    send(out, "A " + seq[1]++);
                    Thread.sleep(20);
                }
                break;
            case "pause":
                Thread.sleep(Long.parseLong(args[0]));
                break;
            case "sei":
                send(out, "S " + step[1]);
                break;
            default:
                // a blank line or a comment
        }
    }

    private static void answerPings(BufferedReader in, OutputStream out) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("PING ")) {
                    send(out, "PONG " + line.substring("PING ".length()));
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
