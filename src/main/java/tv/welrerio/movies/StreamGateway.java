package tv.welrerio.movies;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 集中完成播放地址校验、播放列表重写，并隐藏最终媒体直链。 */
public final class StreamGateway implements AutoCloseable {
    /**
     * Number of leading body bytes read ahead to classify content; it also sizes the pushback
     * buffer so all of them can be returned to the stream.
     */
    private static final int PREFLIGHT_BYTES = 128;
    /**
     * 8 MiB (8,388,608 bytes): the furthest start offset serve will discard locally when emulating
     * a Range that the upstream answered with 200.
     */
    private static final long RANGE_SKIP_LIMIT = 8L * 1024 * 1024;

    /**
     * Maps an already checked child URL to the local URL that replaces it; rewrite calls it once
     * per URI.
     */
    interface Route { String url(String url) throws Exception; }
    interface Fetcher { PinnedHttp.Response get(String url, String range) throws Exception; }

    private final Fetcher fetcher;
    private final String secret;
    private final ServerSocket server;
    /**
     * Four fixed threads with a queue of 32, so at most 4 connections are served and 32 wait;
     * further connections are rejected by the acceptor and closed.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32));
    private final Thread acceptor;
    // 本地资源ID到媒体地址的映射。
    private final ConcurrentMap<String, String> routes = new ConcurrentHashMap<>();
    /**
     * Open client sockets, tracked so close can break reads that are blocked in worker threads.
     */
    private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean closed;
    /**
     * Empty string means no current error; workers overwrite it, and a successful upstream
     * response clears it.
     */
    private volatile String lastError = "";
    /**
     * Guarded by the synchronized open and route methods, which are the only code that changes it.
     */
    private int sequence;
    private volatile int rangeRecoveries;

    public StreamGateway() throws IOException { this(PinnedHttp::media); }

    StreamGateway(Fetcher fetcher) throws IOException {
        this.fetcher = fetcher;
        // 24 random bytes become a 48-character lowercase hex path prefix, so only holders of a
        // URL from local can address a route.
        byte[] raw = new byte[24]; new SecureRandom().nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        secret = hex.toString();
        // Port 0 picks a free port and the socket binds to loopback only; local reads the chosen
        // port back.
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    // A 15-second read timeout keeps a silent client from holding one of the four
                    // workers indefinitely.
                    socket.setSoTimeout(15_000);
                    // The socket is added before it is queued, so close can reach it even while it
                    // waits in the queue.
                    clients.add(socket);
                    try { workers.execute(() -> serve(socket)); }
                    catch (RejectedExecutionException busy) { clients.remove(socket); socket.close(); }
                } catch (Exception ignored) { if (!closed) lastError = "本地播放连接失败"; }
            }
        }, "welrerio-video-gateway");
        acceptor.setDaemon(true); acceptor.start();
    }

    public String lastError() { return lastError; }
    public int rangeRecoveries() { return rangeRecoveries; }
    /**
     * Starts a new session: clearing routes makes local URLs from the previous session return 404,
     * and ids restart at "1".
     */
    public synchronized String open(String raw) throws Exception {
        routes.clear(); sequence = 0; lastError = "";
        return route(raw);
    }

    private synchronized String route(String raw) throws Exception {
        NetPolicy.https(raw);
        // A URL that is already registered reuses its id, so a playlist fetched again does not
        // grow the map.
        for (Map.Entry<String, String> old : routes.entrySet()) {
            if (old.getValue().equals(raw)) return local(old.getKey());
        }
        // The check runs before insertion, so new routes are refused once more than 12,000 exist.
        if (routes.size() > 12_000) throw new IOException("视频资源数量超过限制");
        // Ids are the sequence in base 36, so the 37th route is "11"; they only ever use [a-z0-9],
        // which is what the request check in serve accepts.
        String id = Integer.toString(++sequence, 36);
        routes.put(id, raw); return local(id);
    }

    /**
     * Builds the local address from the live port, the secret and the id.
     */
    private String local(String id) { return "http://127.0.0.1:" + server.getLocalPort() + "/" + secret + "/" + id; }

    static String rewrite(String text, URI base, Route route) throws Exception {
        // The size test counts chars, not bytes; serve applies its own 1 MiB byte cap before
        // decoding.
        if (text.length() > 1024 * 1024
                || !text.replace("\uFEFF", "").trim().startsWith("#EXTM3U")) {
            throw new IOException("播放列表无效");
        }
        StringBuilder out = new StringBuilder(); Pattern attr = Pattern.compile("URI=\"([^\"]+)\"");
        // The -1 limit keeps trailing empty strings, so "#EXTM3U\nseg.ts\n" yields three elements,
        // and the output ends with an extra blank line.
        String[] lines = text.replace("\uFEFF", "").split("\\r?\\n", -1);
        if (lines.length > 24_000) throw new IOException("播放列表过长");
        for (String line : lines) {
            String trim = line.trim();
            // 跳过播放器专用指令行。
            if (trim.startsWith("#EXTVLC") || trim.startsWith("#EXTHTTP")
                    || trim.startsWith("#KODIPROP")) continue;
            // Only quoted URI="..." attributes in tag lines are rewritten; the rest of the tag is
            // kept, trimmed.
            if (trim.startsWith("#")) {
                Matcher matcher = attr.matcher(trim); StringBuffer rewritten = new StringBuffer();
                while (matcher.find()) {
                    // Relative URIs resolve against the playlist's own URI, and each result goes
                    // through NetPolicy.https before route maps it to a local URL.
                    String child = NetPolicy.https(base.resolve(matcher.group(1)).toString()).toString();
                    matcher.appendReplacement(rewritten, Matcher.quoteReplacement("URI=\"" + route.url(child) + "\""));
                }
                matcher.appendTail(rewritten); out.append(rewritten);
            } else if (!trim.isEmpty()) {
                // Any other non-blank line is a media or child playlist URL and is replaced
                // entirely by its local URL.
                String child = NetPolicy.https(base.resolve(trim).toString()).toString();
                out.append(route.url(child));
            }
            // Skipped directive lines never reach this point, so they leave no empty line behind.
            out.append('\n');
        }
        return out.toString();
    }

    private void serve(Socket socket) {
        // 响应头发出后，传输失败不再记为错误。
        boolean sent = false;
        try (Socket done = socket) {
            InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream();
            // The request line must be "METHOD path version"; anything else, or a path without the
            // secret prefix, gets 403.
            String request = PinnedHttp.line(in);
            String[] parts = request.split(" ", 3);
            if (parts.length != 3 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))
                    || !(parts[2].equals("HTTP/1.1") || parts[2].equals("HTTP/1.0"))
                    || !parts[1].startsWith("/" + secret + "/")) { error(out, 403); return; }
            boolean head = parts[0].equals("HEAD");
            String id = parts[1].substring(("/" + secret + "/").length());
            // The id must be the whole remainder of the path, so "/secret/1a?x" yields 404.
            if (!id.matches("[a-z0-9]+")) { error(out, 404); return; }
            String url = routes.get(id);
            if (url == null) { error(out, 404); return; }
            String range = null; int headers = 0;
            while (true) { String h = PinnedHttp.line(in); if (h.isEmpty()) break;
                if (++headers > 64) throw new IOException("请求头过长");
                if (h.toLowerCase(Locale.ROOT).startsWith("range:")) range = h.substring(6).trim(); }
            if (!NetPolicy.range(range)) { error(out, 400); return; }
            String path = NetPolicy.https(url).getPath().toLowerCase(Locale.ROOT);
            boolean list = path.endsWith(".m3u8") || path.endsWith(".m3u");
            // 播放列表需要完整正文；只有媒体请求转发客户端的Range。
            PinnedHttp.Response response = fetcher.get(url, list ? null : range);
            // The upstream answered a media request with a partial playlist, so it is fetched
            // again without Range, letting the whole playlist be rewritten.
            if (!list && response.status == 206 && response.header("content-type")
                    .toLowerCase(Locale.ROOT).contains("mpegurl")) {
                // 部分内容响应实为播放列表时，重新完整取回。
                response.close();
                response = fetcher.get(url, null);
            }
            if (response.status == 416 && range != null) {
                String contentRange = response.header("content-range");
                if (contentRange.matches("bytes \\*/[0-9]{1,18}")
                        && ByteRange.resolve(range, Long.parseLong(contentRange.substring(8))) == null) {
                    response.close();
                    head(out, 416, "application/octet-stream", "0", contentRange); out.flush();
                    return;
                }
                // 上游无法满足可解析的Range时，改取完整文件。
                response.close();
                // Incremented under the instance lock so that concurrent workers do not lose
                // counts.
                synchronized (this) { rangeRecoveries++; }
                response = fetcher.get(url, null);
            }
            // The try block closes whichever response was finally chosen, including the full file
            // that replaced a failed range request.
            try (PinnedHttp.Response res = response) {
                if (res.status == 416) {
                    head(out, 416, "application/octet-stream", "0",
                            res.header("content-range").matches("bytes \\*/[0-9]{1,18}")
                                    ? res.header("content-range") : null);
                    out.flush(); return;
                }
                if (res.status != 200 && res.status != 206) {
                    lastError = "媒体源返回HTTP " + res.status; error(out, 502); return;
                }
                lastError = "";
                // 预读开头字节用于识别内容类型，随后退回流中。
                PushbackInputStream body = new PushbackInputStream(res.body, PREFLIGHT_BYTES);
                byte[] peek = new byte[PREFLIGHT_BYTES]; int n = 0;
                // read可能短读，循环读满预读缓冲。
                while (n < peek.length) {
                    int read = body.read(peek, n, peek.length - n); if (read == -1) break; n += read;
                }
                if (n > 0) body.unread(peek, 0, n);
                if (n > 0 && NetPolicy.playlist(Arrays.copyOf(peek, n))) {
                    // 播放列表需完整读取（有上限）后改写。
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = body.read(buffer)) != -1) {
                        // Checks before writing, so the buffer never holds more than 1 MiB
                        // (1,048,576 bytes).
                        if (raw.size() + read > 1024 * 1024) {
                            throw new IOException("播放列表超过容量限制");
                        }
                        raw.write(buffer, 0, read);
                    }
                    byte[] data = rewrite(new String(raw.toByteArray(), StandardCharsets.UTF_8),
                            res.uri, this::route).getBytes(StandardCharsets.UTF_8);
                    // The rewritten playlist always goes out as a full 200 response, even when the
                    // request carried a Range.
                    head(out, 200, "application/vnd.apple.mpegurl", Long.toString(data.length), null);
                    // From here on the client has headers, so a later failure is not reported
                    // through lastError.
                    sent = true;
                    if (!head) out.write(data); out.flush(); return;
                }
                String type = res.header("content-type").toLowerCase(Locale.ROOT);
                // Catches HTML or XML responses by declared type, or by a body whose first
                // non-blank character is "<".
                if (type.contains("text/html") || type.contains("xml")
                        || (n > 0 && new String(peek, 0, n, StandardCharsets.UTF_8)
                        .replace("\uFEFF", "").trim().startsWith("<"))) {
                    lastError = "此线路返回网页或未支持的XML播放列表，请切换m3u8或MP4线路";
                    error(out, 415); return;
                }
                String length = "";
                // Content-Length and Content-Range are forwarded only in strict numeric forms;
                // anything else is dropped.
                if (res.header("content-length").matches("[0-9]{1,18}")) length = res.header("content-length");
                String contentRange = res.header("content-range").matches("bytes [0-9]+-[0-9]+/(?:[0-9]+|\\*)") ? res.header("content-range") : null;
                int status = res.status;
                long remaining = -1;
                // The upstream ignored the Range and sent the whole body, so the requested span is
                // cut out locally.
                if (range != null && res.status == 200) {
                    if (length.isEmpty()) {
                        // 长度未知时只接受从头开始的Range。
                        if (!range.equals("bytes=0-")) {
                            head(out, 416, "application/octet-stream", "0", null); out.flush();
                            return;
                        }
                    } else {
                        long total = Long.parseLong(length);
                        ByteRange span = ByteRange.resolve(range, total);
                        // 起点过远时不在本地跳过，返回416。
                        if (span == null || span.start > RANGE_SKIP_LIMIT) {
                            head(out, 416, "application/octet-stream", "0", "bytes */" + total); out.flush();
                            return;
                        }
                        // For example, a span starting at 1000 of a 5000-byte body discards 1000
                        // bytes and forwards only the span's length, with status 206. A HEAD
                        // request skips nothing, since no body is sent.
                        if (!head) ByteRange.skip(body, span.start);
                        remaining = span.length();
                        length = Long.toString(remaining); contentRange = span.header(total);
                        status = 206;
                    }
                }
                // Content types outside a plain character set are replaced with
                // application/octet-stream.
                head(out, status, type.matches("[a-z0-9/+. ;=_-]{1,120}") ? type : "application/octet-stream", length, contentRange);
                sent = true;
                if (!head) {
                    byte[] buffer = new byte[65536];
                    // A remaining value of -1 means copy until end of stream; otherwise each read
                    // is capped at what is left. Setting closed stops the copy between chunks.
                    int read; while (!closed && remaining != 0
                            && (read = body.read(buffer, 0, remaining < 0 ? buffer.length : (int) Math.min(remaining, buffer.length))) != -1) {
                        out.write(buffer, 0, read); if (remaining > 0) remaining -= read;
                    }
                }
                out.flush();
            }
        } catch (Exception ignored) { if (!closed && !sent) lastError = "媒体连接或安全检查失败，请切换线路"; }
        finally { clients.remove(socket); }
    }

    private void head(OutputStream out, int status, String type, String length, String contentRange) throws IOException {
        // Only 206 and 416 get their own reason phrase; every other status is written with "OK".
        String reason = status == 206 ? "Partial Content" : status == 416 ? "Range Not Satisfiable" : "OK";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
                + "\r\nConnection: close\r\nCache-Control: no-store\r\nAccept-Ranges: bytes\r\n";
        if (!length.isEmpty()) head += "Content-Length: " + length + "\r\n";
        if (contentRange != null) head += "Content-Range: " + contentRange + "\r\n";
        out.write((head + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Sends a short fixed plain-text body with an exact Content-Length.
     */
    private void error(OutputStream out, int status) throws IOException {
        byte[] body = "Media unavailable".getBytes(StandardCharsets.US_ASCII);
        head(out, status, "text/plain", Integer.toString(body.length), null);
        out.write(body); out.flush();
    }

    /**
     * Sets closed first so the acceptor and workers treat the exceptions that follow as shutdown
     * rather than errors.
     */
    @Override public void close() {
        closed = true;
        // Closing the server socket unblocks accept, ending the acceptor loop.
        try { server.close(); } catch (IOException ignored) {}
        // Closing client sockets breaks reads blocked in workers; shutdownNow then interrupts the
        // pool and drops queued tasks.
        for (Socket socket : clients) try { socket.close(); } catch (IOException ignored) {}
        clients.clear(); workers.shutdownNow(); routes.clear();
    }
}
