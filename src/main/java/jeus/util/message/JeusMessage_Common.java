/*
 * Plain English message texts shared as compile-time string constants. Because they are constant
 * strings, they are copied into the code that uses them when that code is compiled, so changing
 * one means recompiling the callers.
 */
package jeus.util.message;

public class JeusMessage_Common {
    public static final String FAIL_TO_INIT_LOGGER = "fail to initailize Logger";
    public static final String PROBLEM_HANDLING_REQUEST = "a problem in handling request";
    public static final String FAIL_TO_INIT_SECURITY_MANAGER = "Fail to initialize Jeus Security Manager";
    public static final String FAIL_LOGIN = "login failed";
    public static final String IMPROPER_COMMAND = "Improper command";
    public static final String IMPROPER_OPTIONS = "Improper options";
    /**
     * {0} marks where the first argument goes; the surrounding text is literal.
     */
    public static final String ILLEGAL_OPTION = "Illegal option : {0}";
    public static final String FAIL_GET_COMMAND = "fail to get a command : [{0}]";
    public static final String ILLEGAL_LOGIN_COMMAND = "-U must be with -P";
    public static final String NOT_SET_JEUS_HOME = "jeus.home must be set";
    public static final String INTERRUPTED = "This thread is interrupted";
}
