/*
 * Timber tree whose log override is empty, so planting it silences logging.
 */
package norroren.com.helper;

import timber.log.Timber;

public class CustomTimberDebugTree extends Timber.Tree {

    // Discards all log output.
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
    }
}
