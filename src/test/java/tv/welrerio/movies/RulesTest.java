/*
 * Tests the rules under playback and catalogue loading: playlist rewriting and the local stream
 * gateway, byte ranges, HLS variant parsing, the disk cache, the in-memory catalogue cache, the
 * home filter and danmu receipts. The gateway test runs a real StreamGateway on a socket. Its
 * upstream is a lambda that returns canned PinnedHttp responses from reply(), and raw requests are
 * sent with get(). The other tests call each class directly with small inputs.
 */
package tv.welrerio.movies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the playback and catalogue jobs rest on. */
public class RulesTest {
    /**
     * This builds a canned upstream reply with content-type, a content-length taken from the body,
     * and an optional content-range. The URI is fixed and the socket is unconnected.
     */
    private static PinnedHttp.Response reply(int status, String type, byte[] body, String contentRange) {
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", type);
        headers.put("content-length", Integer.toString(body.length));
        if (contentRange != null) headers.put("content-range", contentRange);
        return new PinnedHttp.Response(status, URI.create("https://media-site.example/v/index.m3u8"), headers, new ByteArrayInputStream(body), new Socket());
    }
    /** Sends one raw request to the gateway and returns status line, headers and body as text. */
    private static String get(String url, String range) throws Exception {
        URI uri = URI.create(url);
        try (Socket socket = new Socket("127.0.0.1", uri.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + uri.getRawPath() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + (range == null ? "" : "Range: " + range + "\r\n") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // The loop reads until the gateway closes the connection, so a kept-alive connection
            // would block here.
            for (int n; (n = in.read()) != -1; ) all.write(n);
            // ISO-8859-1 maps each byte to one char, so the body can be compared with the media
            // bytes as text.
            return all.toString("ISO-8859-1");
        }
    }

    @Test public void gatewayRewritesPlaylistsToLocalRoutes() throws Exception {
        List<String> routed = new ArrayList<>();
        // The input has a byte order mark, CRLF line ends, a VLC option line, a key URI, a
        // relative segment and a protocol-relative segment.
        String out = StreamGateway.rewrite("\uFEFF#EXTM3U\r\n#EXTVLCOPT:http-user-agent=x\r\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\r\n#EXTINF:4,\r\nseg0.ts\r\n//cdn.example/seg1.ts\r\n",
                URI.create("https://media-site.example/v/index.m3u8"), url -> { routed.add(url); return "local/" + routed.size(); });
        // The router is called in document order, with each URI resolved against the playlist's
        // URL.
        assertEquals(Arrays.asList("https://media-site.example/v/key.bin", "https://media-site.example/v/seg0.ts", "https://cdn.example/seg1.ts"), routed);
        // The output drops the byte order mark and the #EXTVLCOPT line, ends lines with LF, and
        // puts the router's results in place.
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"local/1\"\n#EXTINF:4,\nlocal/2\nlocal/3\n\n", out);
        // An http segment, a file URL and a non-playlist all throw.
        for (String bad : new String[] {"#EXTM3U\nhttp://media-site.example/a.ts", "#EXTM3U\nfile:///etc/passwd", "<html></html>"}) {
            try { StreamGateway.rewrite(bad, URI.create("https://media-site.example/v/index.m3u8"), url -> url); fail(bad); } catch (Exception expected) { }
        }
    }

    @Test public void gatewayServesRangesRefusesStrangersAndReportsUpstreamErrors() throws Exception {
        byte[] media = new byte[1000];
        // Byte i holds the letter 'a' plus i mod 26, so bytes 10 to 19 read "klmnopqrst" and the
        // last five read 995 to 999.
        for (int i = 0; i < media.length; i++) media[i] = (byte) ('a' + i % 26);
        Map<String, PinnedHttp.Response> upstream = new HashMap<>();
        // gone.mp4 answers 404. ranged.mp4 answers 200 when no range is sent and 416 when one is.
        // Everything else answers 200 with the whole body.
        try (StreamGateway gateway = new StreamGateway((url, range) -> {
            if (url.endsWith("gone.mp4")) return reply(404, "text/html", new byte[0], null);
            if (url.endsWith("ranged.mp4")) return range == null ? reply(200, "video/mp4", media, null) : reply(416, "video/mp4", new byte[0], "bytes */1000");
            return reply(200, "video/mp4", media, null);
        })) {
            String local = gateway.open("https://media-site.example/full.mp4");
            String whole = get(local, null);
            assertTrue(whole, whole.startsWith("HTTP/1.1 200") && whole.endsWith(new String(media, StandardCharsets.ISO_8859_1)));
            String part = get(local, "bytes=10-19");
            assertTrue(part, part.startsWith("HTTP/1.1 206") && part.contains("Content-Range: bytes 10-19/1000") && part.endsWith("klmnopqrst"));
            assertTrue(get(local, "bytes=-5").endsWith(new String(media, 995, 5, StandardCharsets.ISO_8859_1)));
            // A start past the 1000 bytes gives 416, and a list of ranges gives 400.
            assertTrue(get(local, "bytes=2000-").startsWith("HTTP/1.1 416"));
            assertTrue(get(local, "bytes=0-1,4-5").startsWith("HTTP/1.1 400"));
            // A changed last path segment gives 404. Replacing the 48-hex-digit segment gives 403.
            assertTrue(get(local.replaceAll("/[a-z0-9]+$", "/zz"), null).startsWith("HTTP/1.1 404"));
            assertTrue(get(local.replaceAll("/[0-9a-f]{48}/", "/" + "0".repeat(48) + "/"), null).startsWith("HTTP/1.1 403"));
            // Upstream refuses the range with 416. The gateway refetches without a range, serves
            // bytes 5 to 9 ("fghij") and counts one recovery.
            String recovered = get(gateway.open("https://media-site.example/ranged.mp4"), "bytes=5-9");
            assertTrue(recovered, recovered.startsWith("HTTP/1.1 206") && recovered.endsWith("fghij"));
            assertEquals(1, gateway.rangeRecoveries());
            String first = gateway.open("https://media-site.example/gone.mp4");
            // An upstream 404 reaches the player as 502, and the upstream status is kept as the
            // error text.
            assertTrue(get(first, null).startsWith("HTTP/1.1 502"));
            assertEquals("媒体源返回HTTP 404", gateway.lastError());
            // open refuses an http URL.
            try { gateway.open("http://media-site.example/a.mp4"); fail(); } catch (Exception expected) { }
        }
    }

    @Test public void byteRangeSkipStopsAtTheEnd() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[10]);
        ByteRange.skip(in, 4);
        assertEquals(6, in.available());
        // Only 6 bytes remain, so skipping 7 throws EOFException rather than stopping short.
        try { ByteRange.skip(in, 7); fail(); } catch (EOFException expected) { }
        // An empty suffix range and a start after the end both resolve to null.
        assertNull(ByteRange.resolve("bytes=-0", 100));
        assertNull(ByteRange.resolve("bytes=20-10", 100));
        // "90-" over 100 bytes gives the header "bytes 90-99/100".
        assertEquals("bytes 90-99/100", ByteRange.resolve("bytes=90-", 100).header(100));
    }

    @Test public void hlsVariantsAreLabelledSortedAndChecked() throws Exception {
        URI base = URI.create("https://media-site.example/hls/1/master.m3u8");
        // The input has four variants: a 0.8 Mbps one with codecs, a 1080p one with both a peak
        // and an average bandwidth, a second entry with the same hd URL, and one with an
        // unreadable resolution.
        List<HlsVariants.Variant> variants = HlsVariants.parse("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1,mp4a\"\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,AVERAGE-BANDWIDTH=4000000,RESOLUTION=1920x1080\nhd/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=9000000\nhd/index.m3u8\n#EXT-X-STREAM-INF:RESOLUTION=abc\nodd/index.m3u8\n", base);
        // The repeated hd URL is collapsed into one variant.
        assertEquals(3, variants.size());
        assertEquals("1080p", variants.get(0).label);
        // The kept hd variant reports its AVERAGE-BANDWIDTH of 4000000, not BANDWIDTH, and sorts
        // first.
        assertEquals(4000000, variants.get(0).bandwidth);
        assertEquals("https://media-site.example/hls/1/hd/index.m3u8", variants.get(0).url);
        // Without a resolution, the label falls back to kbps. With neither a resolution nor a
        // bandwidth, it falls back to a numbered name.
        assertEquals("800 kbps", variants.get(1).label);
        assertEquals("视频版本 3", variants.get(2).label);
        // An http variant URL and a non-playlist both throw.
        try { HlsVariants.parse("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhttp://media-site.example/a.m3u8\n", base); fail(); } catch (Exception expected) { }
        try { HlsVariants.parse("not a playlist", base); fail(); } catch (Exception expected) { }
    }

    @Test public void diskCacheReadsBackOnlyWholeFreshEntries() throws Exception {
        File dir = Files.createTempDirectory("disk-cache").toFile();
        // The cache allows 300 bytes in total and 100 per entry; the 101-byte write below is not
        // kept. The second argument of read is the maximum age in milliseconds, so -1 always
        // misses.
        DiskCache cache = new DiskCache(dir, 300, 100);
        cache.write("a", "alpha".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals("alpha".getBytes(StandardCharsets.UTF_8), cache.read("a", 60000));
        assertNull(cache.read("a", -1));
        assertNull(cache.read("b", 60000));
        cache.write("big", new byte[101]);
        assertNull(cache.read("big", 60000));
        File[] files = dir.listFiles();
        // Only "a" was kept, and it sits in one file holding both its data and what read checks
        // against.
        assertEquals(1, files.length);
        // Changing the file's last byte makes read return null instead of bad data.
        try (RandomAccessFile raw = new RandomAccessFile(files[0], "rw")) { raw.seek(raw.length() - 1); raw.write('X'); }
        assertNull("a changed payload fails its digest", cache.read("a", 60000));
        // Five 90-byte entries cannot all fit in 300 bytes, so older ones are removed and the
        // newest, k4, stays.
        for (int i = 0; i < 5; i++) cache.write("k" + i, new byte[90]);
        long total = 0;
        for (File file : dir.listFiles()) total += file.length();
        assertTrue(total <= 300);
        assertNotNull(cache.read("k4", 60000));
        cache.remove("k4");
        assertNull(cache.read("k4", 60000));
        cache.clear();
        assertEquals(0, dir.listFiles().length);
    }

    @Test public void catalogMemoryEvictsLeastRecentlyUsedWithinItsBudgets() {
        // The budget is 10000 bytes and 2 entries. Reading "a" makes it the most recent, so "b" is
        // evicted when "c" arrives.
        CatalogMemory memory = new CatalogMemory(10_000, 2);
        memory.put("a", "1", 1);
        memory.put("b", "2", 2);
        memory.get("a");
        memory.put("c", "3", 3);
        assertNotNull(memory.get("a"));
        assertNull(memory.get("b"));
        assertEquals(2, memory.count());
        // A value over the byte budget is not stored, and the old "a" is removed too, leaving only
        // "c".
        memory.put("a", "x".repeat(6000), 4);
        assertNull("larger than the budget: dropped, and the old entry is gone", memory.get("a"));
        assertEquals(1, memory.count());
        // Three 100-char values do not fit together in 600 bytes, so the oldest, k1, is evicted.
        CatalogMemory small = new CatalogMemory(600, 10);
        small.put("k1", "y".repeat(100), 1);
        small.put("k2", "y".repeat(100), 2);
        small.put("k3", "y".repeat(100), 3);
        assertNull(small.get("k1"));
        assertTrue(small.bytes() <= 600);
        small.clear();
        assertEquals(0, small.bytes());
    }

    @Test public void homeFilterDropsBlockedCategoriesTheirChildrenAndUnknownTypes() throws Exception {
        // Type 2 is a child of 1, type 3 a child of 2, and type 5 is listed in
        // home_excluded_type_ids. The assertions show that type 2 and its child 3 count as blocked
        // while their parent 1 does not.
        JSONObject home = new JSONObject()
                .put("types", new JSONArray()
                        .put(new JSONObject().put("type_id", 1).put("type_pid", 0).put("type_name", "电影"))
                        .put(new JSONObject().put("type_id", 2).put("type_pid", 1).put("type_name", "午 夜·场"))
                        .put(new JSONObject().put("type_id", 3).put("type_pid", 2).put("type_name", "子类"))
                        .put(new JSONObject().put("type_id", 4).put("type_pid", 0).put("type_name", "剧集"))
                        .put(new JSONObject().put("type_id", 5).put("type_pid", 0).put("type_name", "综艺")))
                .put("home_excluded_type_ids", new JSONArray().put(5))
                .put("latest", new JSONArray().put(new JSONObject().put("vod_id", 1).put("type_id", 1)).put(new JSONObject().put("vod_id", 2).put("type_id", 3))
                        .put(new JSONObject().put("vod_id", 3).put("type_id", 99)).put(new JSONObject().put("vod_id", 4).put("type_id", 5)))
                .put("sections", new JSONArray().put(new JSONObject().put("type_id", 4).put("name", "剧集").put("list", new JSONArray()))
                        .put(new JSONObject().put("type_id", 2).put("name", "x")).put(new JSONObject().put("type_id", 8).put("name", "福利合集")));
        // latest keeps only movie 1. Type 3 is dropped as a child of a blocked type, 99 as
        // unknown, and 5 as excluded.
        JSONObject clean = HomeFilter.clean(home);
        assertEquals(1, clean.getJSONArray("latest").length());
        // Of the sections, only type 4 is left. Types 2 and 8 are dropped.
        assertEquals(1, clean.getJSONArray("sections").length());
        assertEquals(4, clean.getJSONArray("sections").getJSONObject(0).getInt("type_id"));
        // The remaining home types are 1 and 4.
        assertEquals(2, HomeFilter.homeTypes(home).length());
        // Without a type list, no row passes.
        assertEquals(0, HomeFilter.rows(null, home.getJSONArray("latest")).length());
        // clean leaves the input's latest array unchanged.
        assertEquals(4, home.getJSONArray("latest").length());
    }

    @Test public void danmuReceiptsIgnoreInvalidIdsAndForgetTheOldest() {
        DanmuReceipts receipts = new DanmuReceipts();
        // Ids of zero or below are never accepted, and a repeated id returns false.
        assertFalse(receipts.acknowledge(0));
        assertFalse(receipts.acknowledge(-3));
        assertTrue(receipts.acknowledge(1));
        assertFalse(receipts.acknowledge(1));
        // With ids 1 to 501 acknowledged, 1 is forgotten while 2 and 501 remain, which fits
        // keeping the newest 500.
        for (long id = 2; id <= 501; id++) receipts.acknowledge(id);
        assertFalse(receipts.seen(1));
        assertTrue(receipts.seen(2));
        assertTrue(receipts.seen(501));
        receipts.clear();
        assertFalse(receipts.seen(501));
    }
}
