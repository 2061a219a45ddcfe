/*
 * Tests settings read from system properties: the JeusNetProperties and JeusLoggerProperties
 * constants, and the JeusBootstrapProperties helpers that parse a property or fall back to a
 * default. The static block sets the write-fail timeout early because the constants keep the
 * values seen when their class loads.
 */
package jeus.util.properties;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import jeus.util.JeusBootstrapProperties;

class PropertiesTest {
    static {
        // before JeusNetProperties loads
        System.setProperty("jeus.net.nio.write.fail.timeout", "5000");
    }

    @Test
    void settingsTakeTheirDefaultsOrTheGivenValues() {
        assertEquals(9736, JeusNetProperties.JEUS_BASE_PORT);
        assertEquals(300000L, JeusNetProperties.THREAD_KEEP_ALIVE_TIME);
        // This 5000 comes from the static block; the other expected values here are the defaults.
        assertEquals(5000L, JeusNetProperties.WRITE_FAIL_TIMEOUT);
        assertEquals(JeusNetProperties.BLOCKING_IO, JeusNetProperties.SELECTOR_TYPE);
        assertTrue(JeusLoggerProperties.LOGGING_PROPERTIES.endsWith("jeuslogging.properties"));

        System.setProperty("test.int", "12");
        System.setProperty("test.badint", "twelve");
        System.setProperty("test.bool", "TRUE");
        System.setProperty("test.choice", "non-blocking");
        System.setProperty("test.otherchoice", "sometimes");
        assertEquals(12, JeusBootstrapProperties.getIntSystemProperty("test.int", 1));
        // "twelve" does not parse, so the default 1 is returned, while the WithoutCatchException
        // variant lets NumberFormatException escape; the long reader falls back to 7 in the same
        // way.
        assertEquals(1, JeusBootstrapProperties.getIntSystemProperty("test.badint", 1));
        assertThrows(NumberFormatException.class,
                () -> JeusBootstrapProperties.getIntSystemPropertyWithoutCatchException("test.badint", 1));
        assertEquals(7L, JeusBootstrapProperties.getLongSystemProperty("test.badint", 7));
        // "TRUE" in capitals still reads as true.
        assertTrue(JeusBootstrapProperties.getBooleanSystemProperty("test.bool", false));
        assertEquals("non-blocking", JeusBootstrapProperties.getChoiceSystemProperty("test.choice", "blocking", "non-blocking"));
        // "sometimes" is not one of the choices, so the result is "blocking", the first value
        // after the key.
        assertEquals("blocking", JeusBootstrapProperties.getChoiceSystemProperty("test.otherchoice", "blocking", "non-blocking"));
        System.setProperty("test.dir", "/opt/jeus/");
        // The trailing slash is dropped from the directory value.
        assertEquals("/opt/jeus", JeusBootstrapProperties.getDirectorySystemProperty("test.dir", null));
    }

    @Test
    void loggerPropertiesDropListedLogLevelKeys() {
        // surefire sets both keys before any class loads
        assertNotNull(JeusLoggerProperties.LOGGING_PRESETS);
        // The listed key has been removed from the system properties, while the logger named
        // jeus.unlisted still ends up at FINER.
        assertNull(System.getProperty("jeus.netutil.log.level"));
        assertEquals(java.util.logging.Level.FINER, jeus.util.logging.JeusLogger.getLogger("jeus.unlisted").getLevel());
    }

    @Test
    void localAddressIsFound() throws Exception {
        assertNotNull(JeusNetPropertyValues.getLocalInetAddress());
        // The local address must equal what getByName resolves for "localhost".
        assertEquals(JeusNetPropertyValues.getLocalInetAddress(), JeusNetPropertyValues.getByName("localhost"));
    }
}
