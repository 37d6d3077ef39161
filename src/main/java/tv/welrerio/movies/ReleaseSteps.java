/*
 * Runs each step in order, counting those that throw a RuntimeException instead of stopping.
 */
package tv.welrerio.movies;

final class ReleaseSteps {
    static int run(Runnable... steps) {
        int failures = 0;
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (RuntimeException ignored) {
                failures++;
            }
        }
        return failures;
    }
}
