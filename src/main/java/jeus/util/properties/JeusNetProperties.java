package jeus.util.properties;

import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusBootstrapPropertyValues;

/**
 * Every value is read from a system property once, during class initialization. Setting the
 * property later has no effect for the life of the JVM. Times follow the convention of the
 * comments here, which read 60000 as 60 sec, so they are in milliseconds.
 */
public class JeusNetProperties extends JeusBootstrapProperties {

	/**
	 * JeusMD port - default - 9736
	 */
	public static final int JEUS_BASE_PORT = JeusBootstrapPropertyValues.getIntSystemPropertyWithoutCatchException("jeus.baseport", 9736);

	/**
	 * the period to check communication status - default - 60 sec
	 */
	public static final int CHECK_TIMEOUT = JeusBootstrapPropertyValues.getIntSystemProperty("jeus.server.checktmout", 60000);
	
    /**
     * The two accepted values for jeus.net.type. The field comment names the first one passed,
     * blocking, as the default.
     */
    public static final String BLOCKING_IO = "blocking";
    public static final String NONBLOCKING_IO = "non-blocking";
	
	/**
	 * blocking type of jeus network - default is blocking type - blocking - non-blocking
	 */
	public static final String SELECTOR_TYPE = getChoiceSystemProperty("jeus.net.type", BLOCKING_IO, NONBLOCKING_IO);

    /**
     * The two accepted values for jeus.net.blocking. The field comment names socket as the
     * default.
     */
    public static final String SOCKET_BLOCKING = "socket";
    public static final String CHANNEL_BLOCKING = "channel";
	/**
     * Supported Blocking Type
     * <li>socket</li>
     * <li>channel</li>
     * - default - socket
     */
    public static final String BLOCKING_TYPE = getChoiceSystemProperty("jeus.net.blocking", SOCKET_BLOCKING, CHANNEL_BLOCKING);

	/**
	 * the count value of selector instance to create
	 */
	public static final int NUM_SELECTOR = getIntSystemProperty("jeus.net.selector.num", 1);

	/**
	 * total count value of greedy read - default - 1
	 */
	public static final int DEFAULT_READ_GREEDY_COUNT = getIntSystemProperty("jeus.net.read.greedy", 1);

	/**
	 * use Selector when reader reads - default - true
	 */
	public static final boolean SELECTOR_READ = getBooleanSystemProperty("jeus.net.read.selector", true);

    /**
     * connect timeout
     */
    public static final int CONNECT_TIMEOUT = getIntSystemProperty("jeus.net.connecttimeout", 60000);
	
    /**
     * wait time for cross connection
     */
    public static final int CROSS_CONNECT_WAIT_TIMEOUT = getIntSystemProperty("jeus.net.crosswait", 10000);
	
    /**
     * time wait - close socket at normal close time
     */
    public static final long TIMEWAIT = getLongSystemProperty("jeus.net.timewait", 10000);
    /**
     * Default is 8192, which is 8 KB.
     */
    public static final int TCP_BUFFER_SIZE = getIntSystemProperty("jeus.net.tcpbuffer", 8192);
    public static final int USE_BUSY_WRITE_REPEAT = getIntSystemProperty("jeus.net.busywrite", 2);
    public static final boolean USE_VIEW_BUFFER = getBooleanSystemProperty("jeus.net.viewbuffer", true);
    /**
     * Default is 4096 * 1024 = 4,194,304, which is 4 MB.
     */
    public static final int VIEW_BUFFER_SIZE = getIntSystemProperty("jeus.net.viewbuffer.size", 4096 * 1024);
    /**
     * Default is 32 * 1024 * 1024 = 33,554,432, which is 32 MB.
     */
    public static final int CACHE_FLUSH_BUFFER_SIZE = getIntSystemProperty("jeus.net.buffercache.flushsize", 32 * 1024 * 1024);

	/**
	 * Watcher period
	 */
	public static final long DEFAULT_WATCH_PERIOD = getLongSystemProperty("jeus.net.watch.period", 30000);

	/**
	 * IP address of this machine. it is set only if we want to interface the machine using a specific IP address. if this value is not set, JeusMD finds valid IP address of this machine.
	 */
	public static final String DEFAULT_LOCAL_IP = getSystemProperty("jeus.net.localip");

	/**
	 * thread life time - default - 5 minutes
	 */
	public static final long THREAD_KEEP_ALIVE_TIME = getLongSystemProperty("jeus.thread.keepalive", 300000);

	/**
	 * hostname value of this machine.
	 */
	public static final String DEFAULT_LOCAL_HOSTNAME = getSystemProperty("jeus.net.localhostname");

	/**
	 * Read as an int and widened to long, so the property cannot hold a value above
	 * Integer.MAX_VALUE even though the field is a long. Default is 5,000,000.
	 */
	public static final long MESSAGE_MAX_SIZ = getIntSystemProperty("jeus.net.msg.max", 5000000);

	/**
	 * Also read as an int and widened. The default of 60000 is 60 seconds.
	 */
	public static final long PING_TIMEOUT = getIntSystemProperty("jeus.net.ping.timeout", 60000);

	/**
	 * Default is 10 * 60000 = 600000, which is 10 minutes. Read as an int.
	 */
	public static final long PING_PERIOD = getIntSystemProperty("jeus.net.ping.period", 10 * 60000);

	public static final boolean ENABLE_PING = getBooleanSystemProperty("jeus.net.ping.enable", false);

	/**
	 * Read as an int and widened to long.
	 */
	public static final long SELECT_FAIL_LIMIT = getIntSystemProperty("jeus.net.nio.select.limit", 5);

	/**
	 * Default is 2 * 60000 = 120000, which is 2 minutes.
	 */
	public static final long SELECT_TIMEOUT = getLongSystemProperty("jeus.net.nio.select.timeout", 2 * 60000);

	public static final long SELECT_WAKE_LIMIT = getLongSystemProperty("jeus.net.nio.select.wakelimit", 100);

	public static final long SELECT_WAKE_SLEEP = getLongSystemProperty("jeus.net.nio.select.wakesleep", 10);

	/**
	 * Fixed at 20000, or 20 seconds. No system property overrides it.
	 */
	public static final int DEFAULT_SOTIMEOUT = 20000;

	/**
	 * Default is 10 * 1024 = 10240.
	 */
	public static final int WRITE_LIMIT = getIntSystemProperty("jeus.net.nio.write.limit", 10 * 1024);

	/**
	 * Default is 3 * 1024 = 3072. It is read separately from WRITE_LIMIT, and nothing here checks
	 * how the two compare.
	 */
	public static final int WRITE_RESTART = getIntSystemProperty("jeus.net.nio.write.restart", 3 * 1024);

	/**
	 * write repeat count : -1 is infinite count.
	 */
	public static final int WRITE_REPEAT_COUNT = getIntSystemProperty("jeus.net.nio.write.repeat.count", -1);

	/**
	 * the time out value when write is failed.
	 */
	public static final long WRITE_FAIL_TIMEOUT = getLongSystemProperty("jeus.net.nio.write.fail.timeout", 2 * 60000);

	/**
	 * if this property is true, it is called {@link java.net.Socket#setReuseAddress(boolean)} method with true value.
	 */
	public static final String REUSE_ADDRESS = getSystemProperty(
			"jeus.net.reuseAddress");
	
	/**
     * If this property is true, each acceptor logs information about port of corresponded server socket when bind to port.
     */
	public static final boolean LOG_SERVER_SOCKET_PORT = getBooleanSystemProperty("jeus.net.logListenPort", true);
	
	
    /**
	 * If this property is true(default:false), each acceptor logs information about ip and port of corresponding socket when new connection is established.
	 */
	public static final boolean LOG_SOCKET_PORT = getBooleanSystemProperty("jeus.net.logConnectInfo", false);
	
    /**
     * If this property is true(default:false), each acceptor logs call stack information when bind to an port.
     */
    public static final boolean LOG_SERVER_BIND_STACK = getBooleanSystemProperty("jeus.net.logListenStack", false);


    /**
	 * If this property is true(default:false), each acceptor logs call stack information when new connection is established.
	 */
	public static final boolean LOG_BIND_STACK = getBooleanSystemProperty("jeus.net.logConnectStack", false);
	
	
    /**
     * If this property is true(default:false), a workaround flag related to accept is enabled.
     */
    public static final boolean IBM_BUG_VERSION = getBooleanSystemProperty("jeus.net.ibm.bugversion", false);
	
	
	/**
     * This flag choose if use buffer strategy or not
     */
    public static boolean useMinimunBufferStrategy = getBooleanSystemProperty("jeus.net.buffer.minimizeCopy", false);
    
    public static final int DEFAULT_BACKLOG = getIntSystemProperty("jeus.net.accept.backlog", 200);
    
	/**
	 * Default is 3000, which is 3 seconds.
	 */
	public static final long HOST_NAME_TIMEOUT = getLongSystemProperty("jeus.net.resolve.timeout", 3000);
	
    public static final int ACCEPT_FAIL_LIMIT = getIntSystemProperty("jeus.net.accept.faillimit", 5);
}
