/*
 * Turns each loggable record into one mail, sent on the calling thread, so publish blocks until
 * the send succeeds or fails. host, from and to start out null and are set only in setProperty.
 */
package jeus.util.logging;

import java.util.Map;
import java.util.Properties;
import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Mails each published record. Settings (from setProperty): smtp.host, smtp.port (default 25),
 * from, and to, the recipients separated by ';'. The subject is the one given to
 * sendEmailNotification, else the level and the logger name; the body is the formatted record.
 */
public class SmtpHandler extends JeusHandler {
    private String host;
    private String port = "25";
    private String from;
    private String to;

    public SmtpHandler() {
        setFormatter(new SimpleFormatter());
    }

    public void setProperty(Map property) {
        super.setProperty(property);
        host = (String) property.get("smtp.host");
        // smtp.port is replaced only when present, so a preset without it keeps 25; host, from and
        // to are overwritten even when absent.
        if (property.get("smtp.port") != null)
            port = (String) property.get("smtp.port");
        from = (String) property.get("from");
        to = (String) property.get("to");
    }

    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String subject = record instanceof ErrorLogRecord ? ((ErrorLogRecord) record).getSubject() : null;
        if (subject == null) {
            subject = record.getLevel().getName() + " " + record.getLoggerName();
        }
        try {
            Properties props = new Properties();
            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", port);
            // A fresh Session is made for each record, so a changed setting applies to the next
            // mail.
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(from));
            // parse takes a comma-separated list, so each ';' becomes a separator.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
            message.setSubject(subject);
            message.setText(getFormatter().format(record));
            Transport.send(message);
        } catch (Exception e) {
            // Any failure while building or sending goes to the handler's ErrorManager as a write
            // failure instead of reaching the caller.
            reportError("fail to send mail to " + to, e, ErrorManager.WRITE_FAILURE);
        }
    }

    public void flush() {
    }

    public void close() {
    }
}
