/*
 * Runs a GreenMail SMTP server on a fresh port for each test and checks what SmtpHandler sends:
 * one message per recipient, a subject from the notification or else built from level and logger
 * name, and nothing for records below the handler's level.
 */
package jeus.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

class SmtpHandlerTest {
    private GreenMail mail;

    @BeforeEach
    void start() {
        // A dynamic port keeps tests from colliding with a fixed SMTP port.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /**
     * Two recipients are separated by ";", so each send gives two received messages; "level" is
     * set only when given.
     */
    private SmtpHandler handler(String level) {
        Map<String, String> props = new HashMap<>();
        props.put("smtp.host", "127.0.0.1");
        props.put("smtp.port", String.valueOf(mail.getSmtp().getPort()));
        props.put("from", "server@example.com");
        props.put("to", "ops@example.com;dev@example.com");
        if (level != null)
            props.put("level", level);
        SmtpHandler handler = new SmtpHandler();
        handler.setProperty(props);
        return handler;
    }

    @Test
    void notificationIsMailedToEveryRecipient() throws Exception {
        JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.mailtest");
        // The handler is set on the parent, and the child's notification reaches it.
        logger.setSmtpHandler(handler(null));
        JeusLogger child = (JeusLogger) JeusLogger.getLogger("jeus.mailtest.child");
        child.sendEmailNotification(Level.SEVERE, "disk full", "only 1% left", new IllegalStateException("disk"));

        // Waits up to 5 s for two messages, one per recipient.
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals("disk full", received[0].getSubject());
        String body = GreenMailUtil.getBody(received[0]);
        // The body holds both the text and the exception's class name.
        assertTrue(body.contains("only 1% left") && body.contains("IllegalStateException"), body);
    }

    @Test
    void withoutSubjectTheLevelAndLoggerNameAreUsed() throws Exception {
        java.util.logging.LogRecord record = new java.util.logging.LogRecord(Level.WARNING, "plain");
        record.setLoggerName("jeus.mailtest");
        handler(null).publish(record);
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        // With no subject of its own, the record yields "LEVEL loggerName".
        assertEquals("WARNING jeus.mailtest", mail.getReceivedMessages()[0].getSubject());
    }

    @Test
    void recordsBelowTheHandlerLevelAreNotMailed() throws Exception {
        handler("SEVERE").publish(new ErrorLogRecord(Level.INFO, "s", "quiet"));
        // A 500 ms wait that finds no message shows the INFO record was filtered out.
        assertFalse(mail.waitForIncomingEmail(500, 1));
    }
}
