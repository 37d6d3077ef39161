package tv.welrerio.movies;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** URL, Range, playlist and address rules shared by every network path. */
final class NetPolicy {
    /**
     * Only an absolute https URL with a host, no user info and no port but 443 passes, since
     * PinnedHttp always connects to 443.
     */
    static URI https(String url) throws Exception {
        URI uri = new URI(url);
        if (!"https".equals(uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT))
                || uri.getHost() == null || uri.getHost().isEmpty() || uri.getRawUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) throw new Exception("地址不受支持");
        return uri;
    }

    /** A blank value gives ""; otherwise it is resolved against base and must pass https. */
    static String media(String raw, String base) throws Exception {
        if (raw == null || raw.trim().isEmpty()) return "";
        return https(new URI(base).resolve(raw.trim()).toString()).toString();
    }

    static String target(URI uri) {
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    /** Null (no Range) or one byte range of the forms ByteRange.resolve parses. */
    static boolean range(String header) {
        return header == null || header.matches("bytes=([0-9]{1,18}-[0-9]{0,18}|-[0-9]{1,18})");
    }

    static boolean playlist(byte[] head) {
        String text = new String(head, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        return text.trim().startsWith("#EXTM3U");
    }

    /** The 公网检查: private, local and special addresses fail; loopback only with the setting. */
    static boolean publicAddress(InetAddress address) {
        byte[] raw = address.getAddress();
        if (address instanceof Inet6Address && raw.length == 16) {
            boolean mapped = true;
            for (int i = 0; i < 10; i++) mapped &= raw[i] == 0;
            mapped &= raw[10] == (byte) 0xff && raw[11] == (byte) 0xff;
            if (mapped) {
                try { address = InetAddress.getByAddress(new byte[] {raw[12], raw[13], raw[14], raw[15]}); }
                catch (Exception invalid) { return false; }
                raw = address.getAddress();
            }
        }
        if (address.isLoopbackAddress()) return Boolean.getBoolean("welrerio.loopback");
        if (address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) return false;
        if (address instanceof Inet4Address) return !((raw[0] & 255) == 100 && (raw[1] & 0xc0) == 64);
        return (raw[0] & 0xfe) != 0xfc;
    }
}
