package jeus.util;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * This exception class is a runtime exception version of {@link JeusException}.
 * <p>
 * For the constructors that do not receive a message number as a parameter,
 * getMessageNumber() returns -1.
 */
public class JeusRuntimeException extends RuntimeException implements JeusLocalizedException {
	private static final long serialVersionUID = 4744668918497289413L;
	// message ID, -1 when not given
	private transient int msgID = -1;
	// arguments
	private transient Object[] args;
	// cause
	private Throwable t;

	/**
	 * @see #JeusRuntimeException(String, Throwable)
	 */
	public JeusRuntimeException(String message) {
		this(message, null);
	}
	/**
	 * @see #JeusRuntimeException(String, Throwable)
	 */
	public JeusRuntimeException(Throwable t) {
		this(null, t);
	}
	/**
	 * @see #JeusRuntimeException(int, Object[], Throwable)
	 */
	public JeusRuntimeException(int messageNumber) {
		this(messageNumber, (Object[])null, null);
	}
	/**
	 * @see #JeusRuntimeException(int, Object[], Throwable)
	 */
	public JeusRuntimeException(int messageNumber, Throwable t) {
		this(messageNumber, (Object[]) null, t);
	}
	/**
	 * @see #JeusRuntimeException(int, Object, Throwable)
	 */
	public JeusRuntimeException(int messageNumber, Object parameter) {
		this(messageNumber, parameter, null);
	}
	/**
	 * @see #JeusRuntimeException(int, Object[], Throwable)
	 */
	public JeusRuntimeException(int messageNumber, Object[] parameter) {
		this(messageNumber, parameter, null);
	}
	/**
	 * Create a JeusRuntimeException
	 * @param messageNumber    Message number.
	 * @param parameter        Message parameter.
	 * @param cause            Cause.
	 */
	public JeusRuntimeException(int messageNumber, Object parameter, Throwable cause) {
		this(ErrorMsgManager.getErrorStringMessage(messageNumber, parameter), cause);

		this.msgID = messageNumber;

		if (parameter != null)
			args = new Object[] {parameter};
	}
	/**
	 * Create a JeusRuntimeException
	 * @param messageNumber      Message number.
	 * @param parameters         Message parameters.
	 * @param cause              Cause.
	 */
	public JeusRuntimeException(int messageNumber, Object[] parameters, Throwable cause) {
		this(ErrorMsgManager.getErrorStringMessage(messageNumber, parameters), cause);

		this.msgID = messageNumber;
		this.args = parameters;
	}
	/**
	 * Create a JeusRuntimeException without a message number.
	 * @param message    Message.
	 * @param cause      Cause.
	 */
	public JeusRuntimeException(String message, Throwable cause) {
		super(message);
		this.t = cause;
	}
	public int getMessageNumber() {
		return msgID;
	}
	public Object getParameter() {
		if ((args != null) && (args.length==1))
			return args[0].toString();
		return null;
	}
	public Object[] getParameters() {
		return args;
	}
	public Throwable getCause() {
		return t;
	}
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		if (msgID == 0)
			msgID = -1;
	}
}
