package jeus.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;

import jeus.util.properties.JeusLoggerProperties;

/**
 * All operations that are expected to be caught and processed by user
 * should throw this exception class (except runtime exceptions).
 * <p>
 * For the constructors that do not receive a message number as a parameter,
 * getMessageNumber() returns -1.
 */
public class JeusException extends RemoteException implements JeusLocalizedException {
	/**
	 * The property picks which of two serialVersionUID values is used; sender and receiver must
	 * use the same one or deserialization fails.
	 */
	private static final long serialVersionUID = JeusLoggerProperties.JEUSEXCEPTION_USEOLDSERIALVERSIONUID ? -5561136766330531963L : -5804718591607261768L;

	// message ID, -1 when not given
	private transient int msgID = -1;
	// arguments
	private transient Object[] args;
	// cause
	private Throwable t;


	/**
	 * Message, cause and args stay null and the message number is -1.
	 */
	public JeusException() {
	}
	/**
	 * @see #JeusException(String, Throwable)
	 */
	public JeusException(String message) {
		this(message, null);
	}
	/**
	 * @see #JeusException(String, Throwable)
	 */
	public JeusException(Throwable t) {
		this(null, t);
	}
	/**
	 * @see #JeusException(int, Object[], Throwable)
	 */
	public JeusException(int messageNumber) {
		// The cast selects the Object[] overload, so args stays null.
		this(messageNumber, (Object[])null, null);
	}
	/**
	 * @see #JeusException(int, Object[], Throwable)
	 */
	public JeusException(int messageNumber, Throwable t) {
		this(messageNumber, (Object[]) null, t);
	}
	/**
	 * @see #JeusException(int, Object, Throwable)
	 */
	public JeusException(int messageNumber, Object parameter) {
		this(messageNumber, parameter, null);
	}
	/**
	 * @see #JeusException(int, Object[], Throwable)
	 */
	public JeusException(int messageNumber, Object[] parameter) {
		this(messageNumber, parameter, null);
	}
	/**
	 * Create a JeusException
	 * @param messageNumber    Message number.
	 * @param parameter        Message parameter.
	 * @param cause            Cause.
	 */
	public JeusException(int messageNumber, Object parameter, Throwable cause) {
		this(ErrorMsgManager.getErrorStringMessage(messageNumber, parameter), cause);

		this.msgID = messageNumber;

		// A single parameter is wrapped so getParameters returns a one-element array; a null
		// parameter leaves args null.
		if (parameter != null)
			args = new Object[] {parameter};
	}
	/**
	 * Create a JeusException
	 * @param messageNumber      Message number.
	 * @param parameters         Message parameters.
	 * @param cause              Cause.
	 */
	public JeusException(int messageNumber, Object[] parameters, Throwable cause) {
		this(ErrorMsgManager.getErrorStringMessage(messageNumber, parameters), cause);
		this.msgID = messageNumber;
		this.args = parameters;
	}
	/**
	 * Create a JeusException without a message number.
	 * @param message    Message.
	 * @param cause      Cause.
	 */
	public JeusException(String message, Throwable cause) {
		super(message);
		this.t = cause;
	}
	public int getMessageNumber() {
		return msgID;
	}
	public Object getParameter() {
		// Returns the string form, and only when exactly one parameter was given; otherwise null.
		if ((args != null) && (args.length==1))
			return args[0].toString();
		return null;
	}
	public Object[] getParameters() {
		return args;
	}
	/**
	 * The cause is kept in the serialized field t, set only through the constructors, not in
	 * Throwable's own cause.
	 */
	public Throwable getCause() {
		return t;
	}
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		// msgID and args are transient, so a deserialized instance always reads msgID as 0 and
		// args as null; this restores the documented -1. Only the message and the cause t survive
		// serialization.
		if (msgID == 0)
			msgID = -1;
	}
}
