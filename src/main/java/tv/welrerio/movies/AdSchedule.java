/*
 * Decides whether a playback position lies inside an ad window that starts at offset and ends
 * before duration, where a zero duration means open-ended.
 */
package tv.welrerio.movies;

/** Playback ad schedule boundaries. */
final class AdSchedule {
    static boolean active(long offset, long duration, long position) {
        return position >= 0 && offset >= 0 && duration >= 0
            && (offset <= 0 || duration <= 0 || duration > offset)
            && offset <= position && (duration == 0 || position < duration);
    }
}
