/*
 * Turns any text, with null treated as empty, into a short hex tag that stays the same between
 * runs.
 */
package tv.welrerio.movies;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Short, stable digests used inside poster cache keys. */
final class PosterIdentity {
    static String version(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Only the first 8 bytes of the SHA-256 digest are kept, giving 16 lowercase hex
            // digits. If SHA-256 is unavailable, the hex of String.hashCode is used instead.
            for (int i = 0; i < 8; i++) hex.append(String.format(Locale.ROOT, "%02x", digest[i] & 255));
            return hex.toString();
        } catch (Exception unavailable) { return Integer.toHexString((text == null ? "" : text).hashCode()); }
    }
}
