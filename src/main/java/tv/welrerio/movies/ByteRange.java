/*
 * Parses a single HTTP Range header against a known resource length into inclusive start and end
 * offsets. It also formats the matching Content-Range value and skips a stream forward to the
 * start.
 */
package tv.welrerio.movies;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Pure HTTP byte-range calculations. */
final class ByteRange {
    final long start, end;
    private ByteRange(long start, long end) { this.start = start; this.end = end; }

    /**
     * Returns null for any malformed or unsatisfiable range; substring(6) drops the bytes= prefix
     * once NetPolicy.range has accepted the header.
     */
    static ByteRange resolve(String header, long length) {
        if (header == null || length <= 0 || !NetPolicy.range(header)) return null;
        String[] parts = header.substring(6).split("-", -1);
        try {
            long first, last;
            if (parts[0].isEmpty()) {
                long suffix = Long.parseLong(parts[1]);
                if (suffix == 0) return null;
                // Suffix form: bytes=-500 on a 1000-byte resource gives 500..999, and a suffix
                // longer than the resource is clamped to start at 0.
                first = Math.max(0, length - suffix); last = length - 1;
            } else {
                first = Long.parseLong(parts[0]);
                // An open or oversized end is clamped, e.g. bytes=900-5000 on 1000 bytes gives
                // 900..999.
                last = parts[1].isEmpty() ? length - 1
                    : Math.min(length - 1, Long.parseLong(parts[1]));
            }
            return first < length && last >= first ? new ByteRange(first, last) : null;
        } catch (NumberFormatException invalid) { return null; }
    }

    long length() { return end - start + 1; }
    String header(long total) { return "bytes " + start + "-"+ end + "/" + total; }

    /**
     * Reads and discards rather than relying on InputStream.skip, throwing EOFException if the
     * stream ends before the requested count.
     */
    static void skip(InputStream input, long bytes) throws IOException {
        byte[] buffer = new byte[65536];
        while (bytes > 0) {
            int read = input.read(buffer, 0, (int) Math.min(bytes, buffer.length));
            if (read < 0) throw new EOFException();
            bytes -= read;
        }
    }
}
