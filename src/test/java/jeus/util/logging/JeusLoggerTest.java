/*
 * Tests the logger's behaviour end to end: numbered messages formatted with their arguments,
 * preset levels and handlers and how they reach child loggers, the DEBUG and DEV levels, level
 * parsing, exceptions whose message number wins over the caller's, app names on servlet loggers,
 * and the plain console loggers. Most tests attach a RecordingHandler and inspect its records and
 * the text SimpleFormatter produced.
 */
package jeus.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import jeus.util.ExecutionContext;
import jeus.util.JeusException;
import jeus.util.message.JeusMessage_Console;

class JeusLoggerTest {

    /**
     * Attaches the recording handler so the test can see what the named logger publishes.
     */
    private static JeusLogger logger(String name, RecordingHandler h) {
        JeusLogger logger = (JeusLogger) JeusLogger.getLogger(name);
        logger.addHandler(h);
        return logger;
    }

    @Test
    void numberedMessageIsPrintedWithItsArgument() {
        RecordingHandler h = new RecordingHandler();
        JeusLogger logger = logger("jeus.numbered", h);
        logger.log(Level.SEVERE, JeusMessage_Console.Console_1, "deploy");
        // Console_1 puts its single argument in brackets, and the line carries the level and
        // logger name.
        assertTrue(h.text.toString().contains("[SEVERE] [jeus.numbered] fail to get a command : [deploy]"), h.text.toString());
    }

    @Test
    void levelComesFromThePropertiesFileAndReachesChildren() {
        // The child has no level of its own, yet reports FINE from its parent; a logger with no
        // preset level reports INFO.
        assertEquals(Level.FINE, JeusLogger.getLogger("jeus.leveltest").getLevel());
        assertEquals(Level.FINE, JeusLogger.getLogger("jeus.leveltest.child").getLevel());
        assertTrue(((JeusLogger) JeusLogger.getLogger("jeus.leveltest")).doesUsePredefinedLevel());
        assertEquals(Level.INFO, JeusLogger.getLogger("jeus.nolevel").getLevel());
    }

    @Test
    void presetHandlerIsAttachedWithItsLevelAndFormatter() {
        Handler[] handlers = JeusLogger.getLogger("jeus.presettest").getHandlers();
        assertEquals(1, handlers.length);
        assertTrue(handlers[0] instanceof ConsoleHandler);
        assertEquals(Level.WARNING, handlers[0].getLevel());
        assertTrue(handlers[0].getFormatter() instanceof CommanderFormatter);
    }

    @Test
    void debugAndDevFollowTheLoggerLevel() {
        RecordingHandler h = new RecordingHandler();
        JeusLogger atInfo = logger("jeus.infotest", h);
        // The INFO logger drops debug, and the DEBUG logger drops dev, which is finer, so exactly
        // one record arrives.
        atInfo.debug("hidden");
        JeusLogger atDebug = logger("jeus.debugtest", h);
        atDebug.debug("shown");
        atDebug.dev("too fine");
        assertEquals(1, h.records.size());
        assertEquals("shown", h.records.get(0).getMessage());
        assertEquals(JeusLevel.DEBUG, h.records.get(0).getLevel());

        // A numeric level of 350 is low enough to let DEV records through.
        atInfo.setLogLevel(350);
        atInfo.dev("dev now");
        assertEquals("dev now", h.records.get(1).getMessage());
    }

    @Test
    void levelsParseNamesNumbersAndJeusLevels() {
        assertSame(JeusLevel.DEBUG, JeusLevel.parse("debug"));
        assertSame(JeusLevel.DEV, JeusLevel.parse("DEV"));
        // A number is matched to the standard level with that value, so 900 gives WARNING.
        assertSame(Level.WARNING, JeusLevel.parse("900"));
        assertEquals(123, JeusLevel.getTempLevel(123).intValue());
        // An unknown name throws instead of falling back to a default.
        assertThrows(IllegalArgumentException.class, () -> JeusLevel.parse("LOUD"));
    }

    @Test
    void exceptionNumberReplacesTheCallersNumber() {
        RecordingHandler h = new RecordingHandler();
        JeusLogger logger = logger("jeus.exceptiontest", h);
        JeusException ex = new JeusException(JeusMessage_Console.Console_1, "from exception");
        // The exception's number and argument replace Console_2 and "ignored".
        logger.log(Level.SEVERE, JeusMessage_Console.Console_2, "ignored", ex);
        ErrorLogRecord record = (ErrorLogRecord) h.records.get(0);
        assertEquals(JeusMessage_Console.Console_1, record.getMessageNumber());
        assertEquals("fail to get a command : [from exception]", record.getMessage());
        // SimpleFormatter writes the thrown exception's stack trace after the message.
        assertTrue(h.text.toString().contains("JeusException"), "stack trace follows the message");
    }

    @Test
    void servletLoggersCarryTheEnvironmentName() {
        RecordingHandler h = new RecordingHandler();
        JeusLogger logger = logger("jeus.servlet.envtest", h);
        // Only loggers under "jeus.servlet" carry the app name, taken from the logging thread's
        // execution context.
        ExecutionContext.getExecutionContext().setAppName("shop");
        logger.log(Level.SEVERE, JeusMessage_Console.Console_3);
        assertEquals("shop", ((ErrorLogRecord) h.records.get(0)).getAppName());
    }

    @Test
    void consoleLoggersPrintTheMessageAlone() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The message is printed as given: no argument substitution, no line separator.
        new ConsoleJeusLogger(new PrintStream(bytes, true)).log(new SystemOutRecord("raw {0} text"));
        assertEquals("raw {0} text", bytes.toString());

        JeusLogger tool = JeusLogger.createDefaultConsoleJeusLogger("jeus.tooltest");
        // A second call for the same name must not add another handler.
        JeusLogger.createDefaultConsoleJeusLogger("jeus.tooltest");
        assertEquals(1, tool.getHandlers().length);
        assertEquals("just this" + System.lineSeparator(),
                tool.getHandlers()[0].getFormatter().format(new java.util.logging.LogRecord(Level.INFO, "just this")));
    }
}
