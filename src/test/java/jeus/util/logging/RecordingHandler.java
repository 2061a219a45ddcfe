/*
 * Test handler that stores each loggable record with its SimpleFormatter text, so asserts can
 * check both the record fields and the printed form.
 */
package jeus.util.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/** Test helper: keeps every record it is given, formatted by SimpleFormatter. */
public class RecordingHandler extends Handler {
    public final List<LogRecord> records = new ArrayList<>();
    public final StringBuilder text = new StringBuilder();

    public RecordingHandler() {
        setFormatter(new SimpleFormatter());
    }

    /**
     * Synchronized because records may be published from several threads into the unsynchronized
     * list and builder.
     */
    public synchronized void publish(LogRecord record) {
        if (isLoggable(record)) {
            records.add(record);
            text.append(getFormatter().format(record));
        }
    }

    public void flush() {
    }

    public void close() {
    }
}
