// Stand-in for LibVLC's MediaPlayer. It decodes nothing: play() reads the media from its URL (for
// an HLS playlist, the first variant and every segment through the same local URLs; otherwise the
// body), and raises Buffering, Playing, Vout, EncounteredError and EndReached on the main thread.
// Time runs while playing, scaled by the rate; the length is the sum of the #EXTINF durations, or
// for other media the duration in the MP4's moov/mvhd box.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event {
        /**
         * Only these six event types exist here, whereas LibVLC's Event also has others such as
         * Stopped and TimeChanged; none of those is ever raised by this stub.
         */
        public static final int Buffering = 1, Playing = 2, Paused = 3, Vout = 4, EndReached = 5, EncounteredError = 6;
        public final int type;
        private final float buffering;
        private final int vouts;
        Event(int type, float buffering, int vouts) { this.type = type; this.buffering = buffering; this.vouts = vouts; }
        public float getBuffering() { return buffering; }
        public int getVoutCount() { return vouts; }
    }
    public interface EventListener { void onEvent(Event event); }
    public static class TrackDescription {
        public final int id; public final String name;
        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private volatile EventListener listener;
    private Media media;
    private Thread reader;
    private volatile boolean playing, released, arrived, done, ended;
    private volatile long length, base, anchor;
    private volatile int width, height;
    private float rate = 1f;

    /**
     * The LibVLC instance is ignored here.
     */
    public MediaPlayer(LibVLC vlc) {}

    public IVLCVout getVLCVout() { return vout; }
    public void setEventListener(EventListener listener) { this.listener = listener; }
    public void setMedia(Media media) { this.media = media; }

    public synchronized void play() {
        if (media == null || released || playing) return;
        base = getTime(); anchor = SystemClock.uptimeMillis(); playing = true; ended = false;
        if (reader == null) {
            raise(Event.Buffering, 0f);
            reader = new Thread(this::read, "libvlc-stand-in");
            reader.setDaemon(true);
            reader.start();
        } else if (arrived) raise(Event.Playing, 0f);
        main.postDelayed(this::checkEnd, 200);
    }
    public synchronized void pause() {
        if (!playing) return;
        base = getTime(); playing = false;
        raise(Event.Paused, 0f);
    }
    /**
     * Unlike LibVLC, stopping raises no Stopped event: it only freezes the clock and interrupts
     * the reader thread.
     */
    public synchronized void stop() { base = getTime(); playing = false; if (reader != null) reader.interrupt(); }
    public void release() { released = true; stop(); listener = null; }
    public boolean isPlaying() { return playing; }
    public long getTime() {
        if (!playing || !arrived) return base;
        return base + (long) ((SystemClock.uptimeMillis() - anchor) * rate);
    }
    /**
     * Only moves the clock and fetches nothing again, whereas LibVLC seeks within the media.
     */
    public synchronized void setTime(long time) { base = Math.max(0, time); anchor = SystemClock.uptimeMillis(); }
    public long getLength() { return length; }
    public synchronized void setRate(float rate) { base = getTime(); anchor = SystemClock.uptimeMillis(); this.rate = rate; }
    /**
     * The volume is ignored, whereas LibVLC sets the audio volume.
     */
    public void setVolume(int volume) {}
    public int getVideoTracksCount() { return arrived ? 1 : 0; }
    /**
     * Always empty here, as are the subtitle tracks below, whereas LibVLC lists the media's
     * tracks.
     */
    public TrackDescription[] getAudioTracks() { return new TrackDescription[0]; }
    public TrackDescription[] getSpuTracks() { return new TrackDescription[0]; }
    /**
     * Track choices are ignored here, whereas LibVLC switches the played track.
     */
    public void setAudioTrack(int id) {}
    public void setSpuTrack(int id) {}
    public void setVideoTrackEnabled(boolean enabled) {}

    private void raise(int type, float buffering) {
        main.post(() -> {
            EventListener target = listener;
            if (target != null && !released) target.onEvent(new Event(type, buffering, arrived ? 1 : 0));
        });
    }

    private void checkEnd() {
        if (!playing || released || ended) return;
        if (done && getTime() >= length) { ended = true; playing = false; raise(Event.EndReached, 0f); }
        else main.postDelayed(this::checkEnd, 200);
    }

    private void read() {
        try {
            byte[] first = fetch(media.uri.toString());
            String text = new String(first, StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
            if (!text.startsWith("#EXTM3U")) { length = mp4Length(first); media(); done = true; return; }
            List<String> entries = entries(text, media.uri.toString());
            if (text.contains("#EXT-X-STREAM-INF") && !entries.isEmpty()) {
                Matcher size = Pattern.compile("RESOLUTION=([0-9]+)x([0-9]+)").matcher(text);
                if (size.find()) { width = Integer.parseInt(size.group(1)); height = Integer.parseInt(size.group(2)); }
                String variant = entries.get(0);
                text = new String(fetch(variant), StandardCharsets.UTF_8);
                entries = entries(text, variant);
            }
            long total = 0;
            Matcher duration = Pattern.compile("#EXTINF:([0-9.]+)").matcher(text);
            while (duration.find()) total += (long) (Double.parseDouble(duration.group(1)) * 1000);
            length = total;
            for (int i = 0; i < entries.size(); i++) {
                fetch(entries.get(i));
                media();
                raise(Event.Buffering, (i + 1) * 100f / entries.size());
            }
            done = true;
        } catch (Exception failure) {
            if (!released && !Thread.currentThread().isInterrupted()) raise(Event.EncounteredError, 0f);
        }
    }

    /** The first media bytes start the picture and the clock. */
    private void media() {
        if (arrived) return;
        anchor = SystemClock.uptimeMillis(); arrived = true;
        raise(Event.Playing, 0f);
        raise(Event.Vout, 0f);
        main.post(() -> { if (vout.layout != null && !released) vout.layout.onNewVideoLayout(vout, width, height, width, height, 1, 1); });
        raise(Event.Buffering, 100f);
    }

    /** A media's length from its moov/mvhd box, duration × 1000 / timescale; 0 without one. */
    private static long mp4Length(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        for (int at = 0, end = data.length; at + 8 <= end; ) {
            int size = in.getInt(at);
            String type = new String(data, at + 4, 4, StandardCharsets.US_ASCII);
            if (size < 8 || at + size > end) return 0;
            if (type.equals("moov")) { end = at + size; at += 8; continue; }
            if (type.equals("mvhd")) { // version 0: timescale at 20, duration at 24
                long scale = in.getInt(at + 20) & 0xffffffffL, duration = in.getInt(at + 24) & 0xffffffffL;
                return scale == 0 ? 0 : duration * 1000 / scale;
            }
            at += size;
        }
        return 0;
    }

    private static List<String> entries(String playlist, String base) throws Exception {
        List<String> result = new ArrayList<>();
        for (String line : playlist.split("\\r?\\n")) {
            String value = line.trim();
            if (!value.isEmpty() && !value.startsWith("#")) result.add(new URL(new URL(base), value).toString());
        }
        return result;
    }

    private byte[] fetch(String url) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("stopped");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Range", "bytes=0-");
        connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
        try {
            int status = connection.getResponseCode();
            if (status != 200 && status != 206) throw new IOException("HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    private final class Vout implements IVLCVout {
        OnNewVideoLayoutListener layout;
        /**
         * Surfaces and window size are ignored, whereas LibVLC draws into them; attachViews only
         * keeps the layout listener, which media() calls once the first bytes arrive.
         */
        public void setVideoView(SurfaceView view) {}
        public void setSubtitlesView(SurfaceView view) {}
        public void attachViews(OnNewVideoLayoutListener listener) { layout = listener; }
        public void detachViews() { layout = null; }
        public void setWindowSize(int width, int height) {}
    }
}
