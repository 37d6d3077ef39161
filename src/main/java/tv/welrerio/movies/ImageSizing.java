/*
 * sample picks the smallest power of two that fits the image in 360x540 (backdrop 720x960), e.g.
 * 2000x3000 gives 8; invalid or over-24M-pixel sizes give 0.
 */
package tv.welrerio.movies;

final class ImageSizing {
    static int sample(int width, int height, boolean backdrop) {
        if (width < 1 || height < 1 || (long) width * height > 24_000_000L) return 0;
        int maxWidth = backdrop ? 720 : 360, maxHeight = backdrop ? 960 : 540, result = 1;
        while (width / result > maxWidth || height / result > maxHeight) result *= 2;
        return result;
    }

    /**
     * A sixteenth of the heap, clamped to 3..10 MB.
     */
    static int memoryBudget(int heapMB) { return Math.max(3, Math.min(10, heapMB / 16)) * 1024 * 1024; }
}
