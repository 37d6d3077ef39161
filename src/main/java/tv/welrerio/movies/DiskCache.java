/*
 * Stores byte payloads in files named by the SHA-256 hex of the key, each behind a 48-byte header
 * checked on read. Writes go to a temp file that is renamed over the target, then pruning deletes
 * the least recently modified entries until the total size fits the budget. Reads refresh the
 * modified time, so pruning removes the least recently read or written entries first. Public
 * methods synchronize on the instance, which keeps a write and its prune from interleaving with
 * reads.
 */
package tv.welrerio.movies;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class DiskCache {
    // Entry layout: magic, write time, payload length, SHA-256 of payload (48 header bytes), payload.
    private static final int MAGIC = 0x33334331;
    private final File dir; private final long budget; private final int limit;

    DiskCache(File dir, long budget, int itemLimit) throws IOException {
        this.dir = dir.getCanonicalFile(); this.budget = budget; limit = itemLimit;
        if (!this.dir.isDirectory() && !this.dir.mkdirs()) throw new IOException("Cache directory unavailable");
    }
    private File file(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        StringBuilder name = new StringBuilder(); for (byte value : digest) name.append(String.format(Locale.ROOT, "%02x", value & 255));
        return new File(dir, name + ".bin");
    }
    synchronized byte[] read(String key, long maxAge) {
        try {
            File file = file(key); if (!file.isFile() || file.length() > limit + 52) return null;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                if (in.readInt() != MAGIC) return null;
                // Timestamps up to five minutes in the future are accepted to allow for clock
                // changes; entries older than maxAge miss.
                long saved = in.readLong(); long age = System.currentTimeMillis() - saved; if (age < -300000 || age > maxAge) return null;
                // The stored length must match the file size exactly, so truncated or padded files
                // miss.
                int length = in.readInt(); if (length < 1 || length > limit || file.length() != length + 48) return null;
                byte[] expected = new byte[32]; byte[] value = new byte[length]; in.readFully(expected); in.readFully(value);
                // A digest mismatch returns null but leaves the file in place.
                if (!MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(value))) return null;
                // Touching the modified time marks a hit as recently used for prune.
                file.setLastModified(System.currentTimeMillis()); return value;
            }
        } catch (Exception error) { return null; }
    }
    synchronized void write(String key, byte[] value) {
        // Null, empty and over-limit payloads are ignored without touching the cache.
        if (value == null || value.length == 0 || value.length > limit) return;
        File temp = null;
        try {
            File target = file(key); temp = File.createTempFile("write-", ".tmp", dir);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeInt(MAGIC); out.writeLong(System.currentTimeMillis()); out.writeInt(value.length);
                out.write(MessageDigest.getInstance("SHA-256").digest(value)); out.write(value);
            }
            // The old entry is deleted first because renameTo's behaviour over an existing file
            // depends on the platform. Clearing temp stops the finally block from deleting the
            // renamed entry.
            if (target.exists() && !target.delete()) return; if (!temp.renameTo(target)) return; temp = null; prune();
        } catch (Exception ignored) { } finally { if (temp != null) temp.delete(); }
    }
    private void prune() {
        // Only 64-hex ".bin" names count, so in-progress temp files are neither counted nor
        // pruned.
        File[] files = dir.listFiles((folder, name) -> name.matches("[a-f0-9]{64}\\.bin")); if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified)); long total = 0; for (File file : files) total += file.length();
        // Files are visited oldest first; a failed delete leaves the total unchanged and moves on.
        for (File file : files) { if (total <= budget) return; long size = file.length(); if (file.delete()) total -= size; }
    }
    synchronized void remove(String key) { try { File file = file(key); if (file.isFile()) file.delete(); } catch (Exception ignored) { } }
    /**
     * Leftover temp files from interrupted writes are removed along with the entries.
     */
    synchronized void clear() { File[] files = dir.listFiles((folder, name) -> name.matches("[a-f0-9]{64}\\.bin") || (name.startsWith("write-") && name.endsWith(".tmp"))); if (files != null) for (File file : files) file.delete(); }
}
