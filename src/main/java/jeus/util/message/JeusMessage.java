package jeus.util.message;

/**
 * Base of the message classes: a subclass names its module in moduleName and holds, for each
 * message, an int id, a _LEVEL and a _MSG field; its static block hands it to ErrorMsgManager.init.
 */
public class JeusMessage {
}
