/*
 * Tests NetPolicy's URL, range, playlist and address rules, plus two small helpers they rely on:
 * PosterIdentity.version and ByteRange.resolve. Every check here is a direct call to a static
 * method with a fixed input. The address test changes the JVM-wide welrerio.loopback system
 * property and restores it in a finally block.
 */
package tv.welrerio.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NetPolicyTest {
    @Test public void httpsAndMediaAcceptOnlyPlainHttpsUrls() throws Exception {
        // An explicit default port 443 is accepted.
        assertEquals("catalog.example", NetPolicy.https("https://catalog.example:443/api/x?a=1").getHost());
        // The refused inputs are: a non-https scheme, a file URL, a relative path, user info, a
        // non-default port, an empty host and an ftp URL.
        for (String bad : new String[] {"http://catalog.example/", "file:///etc/passwd", "/relative", "https://user@catalog.example/",
                "https://catalog.example:8443/", "https:///nohost", "ftp://catalog.example/"}) {
            try { NetPolicy.https(bad); fail(bad); } catch (Exception expected) { }
        }
        // A blank or null media path gives an empty string rather than an error.
        assertEquals("", NetPolicy.media("  ", "https://posters.example"));
        assertEquals("", NetPolicy.media(null, "https://posters.example"));
        // A root-relative path is joined to the base, and a protocol-relative path is given https.
        assertEquals("https://posters.example/p/1.jpg", NetPolicy.media("/p/1.jpg", "https://posters.example"));
        assertEquals("https://cdn.example/p/1.jpg", NetPolicy.media("//cdn.example/p/1.jpg", "https://posters.example"));
        // An explicit http media URL throws instead of being upgraded.
        try { NetPolicy.media("http://cdn.example/p.jpg", "https://posters.example"); fail(); } catch (Exception expected) { }
        // A URI with no path becomes "/", and the raw query stays percent-encoded.
        assertEquals("/", NetPolicy.target(URI.create("https://a.example")));
        assertEquals("/api/pwa.php?action=list&q=%E4%B8%80", NetPolicy.target(URI.create("https://a.example/api/pwa.php?action=list&q=%E4%B8%80")));
        assertEquals(PosterIdentity.version("/p/1.jpg"), PosterIdentity.version("/p/1.jpg"));
        // The same input gives the same version, and any change to the string gives a different
        // one.
        assertNotEquals(PosterIdentity.version("/p/1.jpg"), PosterIdentity.version("/p/1.jpg|2"));
    }

    @Test public void rangeAcceptsOneByteRangeOnly() {
        // A null header means no Range and is accepted. An 18-digit start still fits in a long.
        for (String good : new String[] {null, "bytes=0-", "bytes=10-20", "bytes=-500", "bytes=999999999999999999-"})
            assertTrue(good, NetPolicy.range(good));
        // A 19-digit start exceeds Long.MAX_VALUE (9223372036854775807) and is refused, as are
        // several ranges, other units, spaces, signs and an empty string.
        for (String bad : new String[] {"bytes=0-1,5-6", "items=0-1", "bytes= 0-1", "bytes=-", "bytes=+1-2", "bytes=1--2", "bytes=abc", "",
                "bytes=9999999999999999999-"})
            assertFalse(bad, NetPolicy.range(bad));
        // With length 1000, the suffix "-500" starts at 500. An end past the length is clamped to
        // 999, and a list of ranges resolves to null.
        assertEquals(500, ByteRange.resolve("bytes=-500", 1000).start);
        assertEquals(999, ByteRange.resolve("bytes=10-5000", 1000).end);
        assertEquals(null, ByteRange.resolve("bytes=0-1,5-6", 1000));
    }

    @Test public void playlistIsDetectedAfterBomAndSpace() {
        // A byte order mark, spaces and newlines before #EXTM3U are skipped. Any other text before
        // it, or plain binary data, is not a playlist.
        assertTrue(NetPolicy.playlist("\uFEFF \n#EXTM3U\n#EXTINF:4,".getBytes(StandardCharsets.UTF_8)));
        assertTrue(NetPolicy.playlist("#EXTM3U".getBytes(StandardCharsets.UTF_8)));
        assertFalse(NetPolicy.playlist("<html>#EXTM3U".getBytes(StandardCharsets.UTF_8)));
        assertFalse(NetPolicy.playlist(new byte[] {0x47, 0x40, 0x11}));
    }

    @Test public void publicAddressRefusesPrivateRangesAndLoopbackOnlyWithTheSetting() throws Exception {
        // The property is global to the JVM, so its prior value is saved here and put back in the
        // finally block.
        String setting = System.getProperty("welrerio.loopback");
        try {
            System.clearProperty("welrerio.loopback");
            for (String local : new String[] {"127.0.0.1", "::1", "0.0.0.0", "169.254.1.1", "10.1.2.3", "192.168.1.1", "172.16.0.1",
                    "224.0.0.1", "100.64.0.1", "100.127.255.255", "fd00::1", "fc00::1", "fe80::1", "::ffff:10.0.0.1"})
                assertFalse(local, NetPolicy.publicAddress(InetAddress.getByName(local)));
            for (String open : new String[] {"8.8.8.8", "100.128.0.1", "2001:db8::1", "::ffff:8.8.4.4"})
                assertTrue(open, NetPolicy.publicAddress(InetAddress.getByName(open)));
            // The setting allows loopback only; private ranges stay refused.
            System.setProperty("welrerio.loopback", "true");
            assertTrue(NetPolicy.publicAddress(InetAddress.getByName("127.0.0.1")));
            assertFalse(NetPolicy.publicAddress(InetAddress.getByName("10.1.2.3")));
        } finally {
            if (setting == null) System.clearProperty("welrerio.loopback"); else System.setProperty("welrerio.loopback", setting);
        }
    }
}
