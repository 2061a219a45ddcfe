package jeus.util.logging;

import java.util.Map;
import java.util.logging.Formatter;

/**
 * A formatter configured from a preset's property map.
 */
public abstract class JeusFormatter extends Formatter {
    public void setProperty(Map property) {
    }
}
