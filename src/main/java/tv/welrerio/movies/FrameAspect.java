/*
 * True when the host box is narrower than the ratio, e.g. 1000x1920 against 16:9.
 */
package tv.welrerio.movies;

final class FrameAspect {
    static boolean portrait(int hostWidth, int hostHeight, int ratioWidth, int ratioHeight) {
        return hostWidth > 0 && hostHeight > 0 && (double) hostWidth * Math.max(1, ratioWidth) < (double) hostHeight * Math.max(1, ratioHeight);
    }
}
