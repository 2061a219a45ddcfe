package jeus.util.logging;

import java.util.Map;
import java.util.logging.Handler;

/**
 * A handler configured from a preset's property map; a "level" entry sets its level.
 */
public abstract class JeusHandler extends Handler {
    public void setProperty(Map property) {
        String level = (String) property.get("level");
        if (level != null) {
            setLevel(JeusLevel.parse(level.trim()));
        }
    }
}
