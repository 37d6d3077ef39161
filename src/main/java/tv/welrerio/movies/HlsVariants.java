/*
 * Parses an HLS master playlist into variant streams, highest bandwidth first. Each
 * EXT-X-STREAM-INF line stores pending attributes that the next non-comment line consumes as its
 * URI. The URI is resolved against base and passed through NetPolicy.https. Repeated URLs are
 * skipped and at most 32 variants are kept.
 */
package tv.welrerio.movies;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HlsVariants {
    static final class Variant {
        final String label, url;
        final long bandwidth;
        Variant(String label, String url, long bandwidth) { this.label = label; this.url = url; this.bandwidth = bandwidth; }
    }

    static List<Variant> parse(String body, URI base) throws Exception {
        // Bodies over 1M characters, or without #EXTM3U after removing a byte-order mark, are
        // rejected.
        if (body.length() > 1024 * 1024 || !body.replace("\ufeff", "").trim().startsWith("#EXTM3U")) throw new Exception("Invalid HLS playlist");
        List<Variant> result = new ArrayList<>(); Set<String> seen = new HashSet<>();
        // Quoted values may contain commas, so CODECS="avc1,mp4a" stays one value; the quotes are
        // stripped when stored.
        Pattern attributes = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)"); String pending = null;
        for (String raw : body.replace("\ufeff", "").split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) pending = line.substring("#EXT-X-STREAM-INF:".length());
            else if (!line.isEmpty() && !line.startsWith("#") && pending != null) {
                Map<String, String> values = new HashMap<>(); Matcher match = attributes.matcher(pending);
                while (match.find()) values.put(match.group(1), match.group(2).replace("\"", ""));
                String url = NetPolicy.https(base.resolve(line).toString()).toString();
                if (seen.add(url) && result.size() < 32) {
                    // AVERAGE-BANDWIDTH is preferred over BANDWIDTH; a missing or unparseable
                    // value leaves 0.
                    long bandwidth = 0; try { bandwidth = Long.parseLong(values.getOrDefault("AVERAGE-BANDWIDTH", values.getOrDefault("BANDWIDTH", "0"))); } catch (NumberFormatException ignored) { }
                    String resolution = values.getOrDefault("RESOLUTION", "");
                    // The label comes from the height, so RESOLUTION=1920x1080 gives "1080p"; a
                    // height of 0 or above 16384 gives an empty label.
                    String label = !resolution.matches("[0-9]{1,5}x[0-9]{1,5}") ? "" : Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1)) <= 0 || Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1)) > 16384 ? "" : Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1)) + "p";
                    // Fallback labels: 2500000 bps gives "2500 kbps"; with no bandwidth, a
                    // numbered label from the variant's position.
                    if (label.isEmpty()) label = bandwidth > 0 ? Math.round(bandwidth / 1000f) + " kbps" : "视频版本 " + (result.size() + 1);
                    result.add(new Variant(label, url, Math.max(0, bandwidth)));
                }
                // Clearing pending stops a later URI line without its own stream tag from being
                // taken as a variant.
                pending = null;
            }
        }
        result.sort((left, right) -> Long.compare(right.bandwidth, left.bandwidth));
        return result;
    }
}
