package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Text written to System.out or System.err; it prints exactly as written.
 */
public class SystemOutRecord extends LogRecord {
    public SystemOutRecord(String text) {
        super(Level.INFO, text);
    }
}
