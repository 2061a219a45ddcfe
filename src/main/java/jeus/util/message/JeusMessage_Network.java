/*
 * Holds the catalogue entries the socket dispatcher logs with: starts, stops and lookups that find
 * no listener at INFO, dispatch and registration traces at FINE, failures at WARNING, and the
 * single failure to listen at SEVERE. Class initialization runs the static block, which passes the
 * class to ErrorMsgManager.init, so the ids are set by the time another class first reads one.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the socket dispatcher (logger jeus.netutil). Each message is three fields sharing a
 * prefix: an int id, which ErrorMsgManager.init sets, a _LEVEL and a _MSG text; {n} marks an argument.
 */
public class JeusMessage_Network extends JeusMessage {
    public static final String moduleName = "Network";
    /**
     * Left non-final with no initializer so that ErrorMsgManager.init can assign it; its default
     * is 0.
     */
    public static int _1002;
    public static final Level _1002_LEVEL = Level.WARNING;
    /**
     * {0} follows a literal 0x, so the argument is expected to be written already as hex digits.
     */
    public static final String _1002_MSG = "<ActiveDispatcher> unknown request opcode : 0x{0}";
    public static int _1003;
    public static final Level _1003_LEVEL = Level.INFO;
    public static final String _1003_MSG = "<ActiveDispatcher> listening on port {0}";
    public static int _1004;
    public static final Level _1004_LEVEL = Level.WARNING;
    public static final String _1004_MSG = "<ActiveDispatcher> fail to read a request from {0}; the registered listeners of this connection are removed";
    public static int _1005;
    public static final Level _1005_LEVEL = Level.INFO;
    public static final String _1005_MSG = "<BlockingActiveDispatcher> listening on port {0}";
    public static int _1006;
    public static final Level _1006_LEVEL = Level.WARNING;
    public static final String _1006_MSG = "<BlockingActiveDispatcher> unknown request opcode : 0x{0}";
    public static int _1007;
    public static final Level _1007_LEVEL = Level.WARNING;
    public static final String _1007_MSG = "<BlockingActiveDispatcher> fail to handle a request from {0}";
    public static int _1008;
    public static final Level _1008_LEVEL = Level.WARNING;
    public static final String _1008_MSG = "<BlockingActiveDispatcher> fail to read a request from {0}; the registered listeners of this connection are removed";
    public static int _1009;
    public static final Level _1009_LEVEL = Level.INFO;
    /**
     * Begins with {0} where most messages carry a fixed tag in angle brackets, so the caller
     * supplies that leading text.
     */
    public static final String _1009_MSG = "{0} no virtual listener is registered with id {1}";
    public static int _1010;
    public static final Level _1010_LEVEL = Level.FINE;
    public static final String _1010_MSG = "{0} dispatching {1} to the virtual listener {2}";
    public static int _1015;
    public static final Level _1015_LEVEL = Level.INFO;
    public static final String _1015_MSG = "<PassiveDispatcher> started";
    public static int _1016;
    public static final Level _1016_LEVEL = Level.INFO;
    public static final String _1016_MSG = "<PassiveDispatcher> registered with the active dispatcher on port {0}";
    public static int _1018;
    public static final Level _1018_LEVEL = Level.FINE;
    public static final String _1018_MSG = "<PassiveDispatcher> dispatching {0} to the virtual listener {1}";
    public static int _1019;
    public static final Level _1019_LEVEL = Level.WARNING;
    /**
     * Unlike 1009, which is INFO, this case closes a connection already passed to this process and
     * is logged at WARNING.
     */
    public static final String _1019_MSG = "<PassiveDispatcher> no virtual listener is registered with key {0}; the passed connection is closed";
    public static int _1020;
    public static final Level _1020_LEVEL = Level.WARNING;
    public static final String _1020_MSG = "{0} virtual listener {1} was registered again; the new one replaces the old one";
    public static int _1021;
    public static final Level _1021_LEVEL = Level.FINE;
    public static final String _1021_MSG = "{0} virtual listener {1} registered";
    public static int _1023;
    public static final Level _1023_LEVEL = Level.FINE;
    public static final String _1023_MSG = "{0} virtual listener {1} unregistered";
    public static int _1024;
    public static final Level _1024_LEVEL = Level.FINE;
    public static final String _1024_MSG = "{0} virtual listener {1} is not registered";
    public static int _1025;
    public static final Level _1025_LEVEL = Level.FINE;
    public static final String _1025_MSG = "{0} unregister request for virtual listener {1}, which is not registered";
    public static int _1026;
    public static final Level _1026_LEVEL = Level.FINE;
    public static final String _1026_MSG = "{0} virtual listener {1} unregistered on request";
    public static int _1027;
    public static final Level _1027_LEVEL = Level.WARNING;
    /**
     * {0} carries the failure that caused the restart; 1028 reports a listener that could not be
     * registered again afterwards.
     */
    public static final String _1027_MSG = "the socket dispatcher failed and is restarted : {0}";
    public static int _1028;
    public static final Level _1028_LEVEL = Level.WARNING;
    public static final String _1028_MSG = "fail to register virtual listener {0} again after the dispatcher restarted";
    public static int _1030;
    public static final Level _1030_LEVEL = Level.SEVERE;
    public static final String _1030_MSG = "<ActiveDispatcher> fail to listen on {0}";
    public static int _1031;
    public static final Level _1031_LEVEL = Level.INFO;
    /**
     * Logged when a process finds no dispatcher on the port and starts one itself, which is how
     * the first process to join ends up running it.
     */
    public static final String _1031_MSG = "no active dispatcher is running on the port; this process starts one";
    public static int _1033;
    public static final Level _1033_LEVEL = Level.INFO;
    public static final String _1033_MSG = "the socket dispatcher stopped";

    static {
        // Static initializers run in textual order, so with this block after the fields every
        // _LEVEL and _MSG value is set when init reads the class; placed earlier, init would find
        // the Level fields still null.
        ErrorMsgManager.init(JeusMessage_Network.class);
    }
}
