/*
 * Builds and configures a hierarchy of named JeusLogger instances on top of java.util.logging. A
 * static initializer reads configurable logger names, handler presets and per-logger properties,
 * and then creates the root "jeus" logger. getLogger caches every logger in loggerMap under a
 * lock, and initializeLogger registers it with the LogManager, chooses its level and attaches
 * preset and configured handlers. The level comes from properties or from the nearest "jeus" or
 * configurable ancestor. Numbered-message methods build ErrorLogRecord objects, which the private
 * log(ErrorLogRecord) filters and publishes up the parent chain, while setLevel pushes a
 * configurable logger's level down to descendants that have no explicit level of their own.
 */
package jeus.util.logging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jeus.util.EnvironmentCall;
import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.JeusLocalizedException;
import jeus.util.JeusRuntimeException;
import jeus.util.properties.JeusLoggerProperties;

/**
 * Instances must come from the static getLogger here, which hides Logger.getLogger, so that they
 * are cached in loggerMap and set up by initializeLogger.
 */
public class JeusLogger extends Logger implements Journal {

    /**
     * Loaded once from the LOGGING_PROPERTIES file if it exists, and read for the keys
     * <name>.level, <name>.preset, <name>.formatter and <name>.handlers.
     */
    private static final Properties loggerProperties;
    // used to access the previous initialized loggers
    protected static final HashMap loggerMap = new HashMap();

    // a level set on a configurable logger is passed on to its child loggers
    // which are not configurable themselves and have no level of their own.
    private static final HashSet configurableLoggers = new HashSet();

    /**
     * Maps each preset name to the property map built by setupHandler; setupLogger removes a
     * preset whose handler or formatter cannot be created.
     */
    private static final HashMap presets;

    /**
     * Taken from the bootstrap property logger.adjustGlobalLevel, default "true"; any value other
     * than "true" (ignoring case) makes setAllHandlerLevel do nothing.
     */
    private static boolean adjustGlobalHandlerLevel;

    /**
     * Mail handler used by sendEmailNotification; when it is null, getValidSmtpHandler searches
     * the ancestors instead.
     */
    private SmtpHandler smtpHandler;

    // added for define which logger is predefined logger
    private boolean isPredefinedLevel;

    // check current logger whether use env root
    protected boolean printEnvRoot;

    // marks that the level of this logger has been set.
    // If set level of logger, child logger must not set it's level following parent logger.
    // that is, although I set level 'jeus.ee1' , if I set level
    // 'jeus.ee1.concurrent' s level, uses my set level.
    private boolean setLevel;

    public static final String ACCESS_LOGGER_NAME = "jeus.webaccess";

    static {
        // presets and loggerProperties must exist before createDefaultJeusLogger runs at the end
        // of this block, because initializeLogger and addHandler read them.
        presets = new HashMap();
        loggerProperties = new Properties();

        configurableLoggers.add("jeus.systemuser");
        configurableLoggers.add("jeus.ejb");
        configurableLoggers.add("jeus.servlet");
        configurableLoggers.add("jeus.jms");

        // Extra configurable names come from the comma-separated bootstrap property
        // jeus.logger.configurable and are added to the four defaults; tokens are kept untrimmed,
        // so "a, b" adds " b".
        String configurableLoggerNames = JeusBootstrapPropertyValues.getSystemProperty("jeus.logger.configurable");
        if (configurableLoggerNames != null) {
            final StringTokenizer tokenizer = new StringTokenizer(configurableLoggerNames, ",");
            configurableLoggers.addAll(Collections.list(tokenizer));
        }

        String adjustGlobalHandlerLevel = JeusBootstrapPropertyValues.getSystemProperty("logger.adjustGlobalLevel", "true");
        JeusLogger.adjustGlobalHandlerLevel = adjustGlobalHandlerLevel.equalsIgnoreCase("true");

        try {
            // Both files are optional: a missing file only means no presets or no per-logger
            // properties, and loggers then fall back to the other level sources and the default
            // INFO.
            File presetFile = new File(JeusLoggerProperties.LOGGING_PRESETS);
            if (presetFile.exists()) {
                try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(presetFile))) {
                    Properties presetProperties = new Properties();
                    presetProperties.load(is);
                    setupPresets(presetProperties);
                }
            }

            File propertyFile = new File(JeusLoggerProperties.LOGGING_PROPERTIES);
            if (propertyFile.exists()) {
                try (BufferedInputStream is = new BufferedInputStream(
                        new FileInputStream(new File(JeusLoggerProperties.LOGGING_PROPERTIES)))) {
                    loggerProperties.load(is);
                }
            }

            // create default jeus logger.
            createDefaultJeusLogger("jeus");

        } catch (SecurityException e) {
            // A SecurityException is only printed, so the class still initializes, and
            // createDefaultJeusLogger is skipped when the exception came before it.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure, such as an unreadable file, is rethrown and so makes
            // initialization of JeusLogger fail.
            throw new JeusRuntimeException(e);
        }
    }

    /**
     * Preset means pre-defined setting of logger handler and formatter.
     * property for presets is available, this method is automatically run.
     *
     * @param props props
     */
    private static void setupPresets(Properties props) {
        // Names are separated by single whitespace characters; <name>.handler is required, while
        // <name>.formatter and <name>.properties are optional. With "mail file" and only
        // mail.handler defined, only mail is registered.
        final String value = props.getProperty("logging.preset.names");
        if (value == null) {
            return;
        }

        final String[] names = value.split("\\s");
        for (int i = 0; i < names.length; i++) {
            String handlerName = props.getProperty(names[i] + ".handler");
            if (handlerName != null) {
                String formatterName = props.getProperty(names[i] + ".formatter");
                String properties = props.getProperty(names[i] + ".properties");
                Map property = setupHandler(handlerName, formatterName, properties);
                presets.put(names[i], property);
            }
        }
    }

    /**
     * The map starts with "handler" and "formatter"; a missing formatter defaults to the
     * SimpleFormatter class name. Each comma-separated key=value pair is then added, so a pair
     * named handler or formatter replaces those entries.
     */
    private static Map setupHandler(final String handlerName, final String formatterName, final String pros) {
        Map propertyMap = new HashMap();
        propertyMap.put("handler", handlerName);
        propertyMap.put("formatter",
                (formatterName == null) ? SimpleFormatter.class.getName()
                        : formatterName);
        String[] properties = (pros == null) ? new String[0] : pros.split(",");
        for (int i = 0; i < properties.length; i++) {
            String value = properties[i].trim();
            // A pair is kept only when its '=' follows at least one character: "level=FINE" adds
            // level→FINE and "k=" adds k→"", while "=x" and "flag" are dropped. Spaces around '='
            // stay, so "a = b" gives key "a " and value " b".
            int index = value.indexOf("=");
            if (index > 0 && index < value.length()) {
                propertyMap.put(value.substring(0, index), value.substring(index + 1));
            }
        }
        return propertyMap;
    }


    /**
     * Protected means that we do not want to use this constructor
     * without use of logger map or getLogger method or createDefaultJeusLogger.
     */
    protected JeusLogger(String name) {
        // No resource bundle is given to the superclass. setOwnLevel gives each new logger INFO
        // without marking it explicit, so a later inherited or predefined level can still replace
        // it.
        super(name, null);
        setOwnLevel(Level.INFO);
    }

    /**
     * Setting a level here marks it explicit. When this logger is "jeus" or configurable, each
     * registered logger whose name starts with this one and is not configurable itself is
     * re-levelled through setLevelWithParentLogger, unless its own level was set explicitly.
     */
    @Override
    public void setLevel(Level newLevel) {
        // mark that the level has been set.
        // this flag is to avoid resetting level with parent level
        // although user has changed level.
        setLevel = true;
        super.setLevel(newLevel);

        // change all children's level
        String loggerName = this.getName();
        if (isConfigurableLogger(loggerName)) {
            LogManager logManager = LogManager.getLogManager();
            Enumeration e = logManager.getLoggerNames();
            while (e.hasMoreElements()) {
                String childLoggerName = (String) e.nextElement();
                // The child takes its level from its nearest "jeus" or configurable ancestor, not
                // necessarily from this logger: after "jeus" is set to FINE, "jeus.ejb.x" still
                // copies the level of "jeus.ejb".
                if (childLoggerName.startsWith(loggerName) &&
                        !childLoggerName.equals(loggerName) && !isConfigurableLogger(childLoggerName)) {
                    // Looked up through the LogManager, which supplied the names; loggers that are
                    // not JeusLogger keep their level.
                    Logger childLogger = Logger.getLogger(childLoggerName);
                    if (childLogger instanceof JeusLogger) {
                        final JeusLogger childJeusLogger = (JeusLogger) childLogger;
                        if (childJeusLogger.setLevel) {
                            continue;
                        }
                        setLevelWithParentLogger(childJeusLogger);
                    }
                }
            }
        }
    }

    /**
     * Uses exact names only, so "jeus.ejb.session" is not configurable even though "jeus.ejb" is;
     * the name "jeus" also counts.
     */
    private boolean isConfigurableLogger(String loggerName) {
        Iterator i = configurableLoggers.iterator();
        while (i.hasNext()) {
            String configurableLoggerName = (String) i.next();
            if (loggerName.equals(configurableLoggerName) || loggerName.equals("jeus")) {
                return true;
            }
        }
        return false;
    }

    public String getLoggerName() {
        return this.getName();
    }

    /**
     * Compares against this logger's own level, not an inherited one. A null own level or the
     * Level.OFF value Integer.MAX_VALUE always gives false; with INFO (800), 900 passes and 500
     * does not.
     */
    public boolean isLoggable(int level) {
        Level curLevel = getLevel();
        return level != Integer.MAX_VALUE && curLevel != null && level >= curLevel.intValue();
    }

    public void info(String message, Throwable t) {
        if (!isLoggable(Level.INFO)) {
            return;
        }
        log(Level.INFO, message, t);
    }

    public void warning(String message, Throwable t) {
        if (!isLoggable(Level.WARNING)) {
            return;
        }
        log(Level.WARNING, message, t);
    }

    public void severe(String message, Throwable t) {
        if (!isLoggable(Level.SEVERE)) {
            return;
        }
        log(Level.SEVERE, message, t);
    }

    /**
     * log(String) and log(String, Throwable) take no level: they always log at SEVERE through
     * directLog.
     */
    public void log(String message) {
        directLog(message);
    }

    public void log(final String msg, final Throwable t) {
        directLog(msg, t);
    }

    /**
     * The numbered-message overloads share one pattern: check the level, build an ErrorLogRecord
     * from the number, attach parameters, throwable and source names, and hand it to the private
     * log(ErrorLogRecord).
     */
    public void log(final Level level, final int msgNum) {
        if (!isLoggable(level)) {
            return;
        }
        final ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        lr.setLoggerName(getName());
        // Because lr is declared as ErrorLogRecord, this call resolves to the private
        // log(ErrorLogRecord) below rather than Logger.log.
        log(lr);
    }

    public void log(final Level level, final int msgNum, final Object param1) {
        if (!isLoggable(level)) {
            return;
        }
        final ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        final Object[] params = {param1};
        lr.setParameters(params);
        lr.setLoggerName(getName());
        log(lr);
    }

    public void log(final Level level, final int msgNum, Object[] params) {
        if (!isLoggable(level)) {
            return;
        }
        ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        lr.setParameters(params);
        lr.setLoggerName(getName());
        log(lr);
    }

    public void log(final Level level, int msgNum, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }

        // Parameters stay null unless the throwable supplies them.
        Object[] params = null;

        // A JeusLocalizedException with a positive message number overrides the caller's number
        // and parameters: a call with 100 and an exception carrying 2001 and [a, b] records 2001
        // with [a, b]. A number of zero or less keeps the caller's values.
        if (thrown instanceof JeusLocalizedException) {
            final JeusLocalizedException ex = (JeusLocalizedException) thrown;
            final int exNum = ex.getMessageNumber();
            if (exNum > 0) {
                msgNum = exNum;
                params = ex.getParameters();
            }
        }
        ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        lr.setThrown(thrown);
        lr.setParameters(params);
        lr.setLoggerName(getName());
        log(lr);
    }

    public void log(final Level level, int msgNum, Object param1, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        Object[] params;

        if (thrown instanceof JeusLocalizedException) {
            final JeusLocalizedException ex = (JeusLocalizedException) thrown;
            final int exNum = ex.getMessageNumber();
            if (exNum > 0) {
                msgNum = exNum;
                params = ex.getParameters();
            } else {
                // The caller's single parameter is kept whenever the exception does not replace
                // it.
                params = new Object[]{param1};
            }
        } else {
            params = new Object[]{param1};
        }

        ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        lr.setParameters(params);
        lr.setThrown(thrown);
        lr.setLoggerName(getName());
        log(lr);
    }

    public void log(final Level level, int msgNum, Object[] params, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        if (thrown instanceof JeusLocalizedException) {
            final JeusLocalizedException ex = (JeusLocalizedException) thrown;
            final int exNum = ex.getMessageNumber();
            if (exNum > 0) {
                msgNum = exNum;
                params = ex.getParameters();
            }
        }

        ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        lr.setParameters(params);
        lr.setThrown(thrown);
        lr.setLoggerName(getName());
        log(lr);
    }

    public void logp(final Level level, final String sourceClass, final String sourceMethod,
                     final int msgNum, final Object param, final Throwable thrown) {
        // Wraps the parameter in a one-element array, so a null param becomes [null] rather than a
        // null array.
        logp(level, sourceClass, sourceMethod, msgNum, new Object[]{param}, thrown);
    }

    public void logp(final Level level, final String sourceClass, final String sourceMethod,
                     int msgNum, Object[] params, final Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        if (thrown instanceof JeusLocalizedException) {
            final JeusLocalizedException ex = (JeusLocalizedException) thrown;
            final int exNum = ex.getMessageNumber();
            if (exNum > 0) {
                msgNum = exNum;
                params = ex.getParameters();
            }
        }

        // Same override rule as the log overloads; source class and method are recorded as given,
        // with no stack inspection.
        ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        lr.setParameters(params);
        lr.setThrown(thrown);
        lr.setSourceClassName(sourceClass);
        lr.setSourceMethodName(sourceMethod);
        lr.setLoggerName(getName());
        log(lr);
    }

    public void logp(final Level level, final String sourceClass, final String sourceMethod,
                     final int msgNum) {
        if (!isLoggable(level)) {
            return;
        }
        final ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        lr.setSourceClassName(sourceClass);
        lr.setSourceMethodName(sourceMethod);
        lr.setLoggerName(getName());
        log(lr);
    }

    public void logp(final Level level, final String sourceClass, final String sourceMethod,
                     final int msgNum, final Object param1) {
        if (!isLoggable(level)) {
            return;
        }
        final ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        final Object[] params = {param1};
        lr.setParameters(params);
        lr.setSourceClassName(sourceClass);
        lr.setSourceMethodName(sourceMethod);
        lr.setLoggerName(getName());
        log(lr);
    }

    public void logp(final Level level, final String sourceClass, final String sourceMethod,
                     final int msgNum, Object[] params) {
        if (!isLoggable(level)) {
            return;
        }
        ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        lr.setParameters(params);
        lr.setSourceClassName(sourceClass);
        lr.setSourceMethodName(sourceMethod);
        lr.setLoggerName(getName());
        log(lr);
    }

    public void logp(final Level level, final String sourceClass, final String sourceMethod,
                     int msgNum, final Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        Object[] params = null;
        if (thrown instanceof JeusLocalizedException) {
            final JeusLocalizedException ex = (JeusLocalizedException) thrown;
            final int exNum = ex.getMessageNumber();
            if (exNum > 0) {
                msgNum = exNum;
                params = ex.getParameters();
            }
        }
        ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
        lr.setThrown(thrown);
        lr.setSourceClassName(sourceClass);
        lr.setParameters(params);
        lr.setSourceMethodName(sourceMethod);
        lr.setLoggerName(getName());
        log(lr);
    }

    /**
     * all public methods are converged with this method, so we can filter here
     * for ex) env, email, and so on.
     */
    private void log(final ErrorLogRecord record) {
        //1. filter
        final Filter filter = getFilter();
        // Only this logger's filter is consulted; ancestors' filters are not, although their
        // handlers still receive the record.
        if (filter != null && !filter.isLoggable(record)) {
            return;
        }

        //2. set environment name
        if (printEnvRoot) {
            // Set by initializeLogger for names under jeus.servlet; the record carries the current
            // environment name from EnvironmentCall.
            record.setAppName(EnvironmentCall.getEnvName());
        }

        //3. retrieve the handlers and publish to all of them
        Logger logger = this;
        // Publishes to this logger's handlers, then to each parent's, stopping after the first
        // logger whose useParentHandlers is false. For "jeus.ejb" the walk stops at "jeus",
        // because createDefaultJeusLogger turns parent handlers off there.
        while (logger != null) {
            Handler targets[] = logger.getHandlers();
            if (targets != null) {
                for (int i = 0; i < targets.length; i++) {
                    targets[i].publish(record);
                }
            }

            if (!logger.getUseParentHandlers()) {
                break;
            }

            logger = logger.getParent();
        }
    }

    /**
     * Logs the message directly at SEVERE level.
     *
     * @param msg msg
     */
    public void directLog(String msg) {
        // Goes through Logger.log, so SEVERE must still pass this logger's level and filter.
        log(Level.SEVERE, msg);
    }

    /**
     * directLog(String string, Throwable throwable).
     *
     * @param msg msg
     * @param t   thrown to directly log(only basic error message)
     */
    public void directLog(String msg, Throwable t) {
        // Writes the message and the throwable as separate SEVERE records: an exception with three
        // frames yields five records, the message, its toString and one "\tat " line per frame.
        directLog(msg);
        directLog(t);
    }

    /**
     * directLog(Throwable throwable).
     *
     * @param t thrown to directly log(only basic error message)
     */
    public void directLog(Throwable t) {
        directLog(t.toString());
        // Causes are not followed; only this throwable's own frames are written.
        StackTraceElement[] trace = t.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            directLog("\tat "+trace[i]);
        }
    }


    /**
     * debug is a superset of methods we needed in LoggerDevling interface.
     * we must not override existing Logger'methods. it makes outside calling hard.
     *
     * @param msg msg
     */
    public void debug(String msg) {
        // Uses JeusLevel's levels through Logger.log, so the message appears only when the
        // logger's level lets that level through.
        log(JeusLevel.DEBUG, msg);
    }

    /**
     * dev is a only developer-level methods.
     * it shall print out only when the level is is dev level.
     *
     * @param msg msg
     */
    public void dev(String msg) {
        log(JeusLevel.DEV, msg);
    }

    /**
     * developer must want to use this logger level.
     *
     * @return int levelValue
     */
    public int getLogLevel() {
        // Reads the own level set by the constructor or setLevel, not an inherited one.
        return getLevel().intValue();
    }

    /**
     * Sets the level of this logger from an int level value.
     */
    public void setLogLevel(int level) {
        // Converts through JeusLevel.getTempLevel and then setLevel, so the level is marked
        // explicit and propagates like any other setLevel call.
        setLevel(JeusLevel.getTempLevel(level));
    }

    /**
     * meld two methods(debug and error) to one.
     *
     * @param msg msg
     * @param t error error
     */
    public void debug(String msg, Throwable t) {
        log(JeusLevel.DEBUG, msg, t);
    }

    /**
     * Logs at DEV, not DEBUG, with the current thread's toString in brackets before the text.
     */
    public void debugp(String msg) {
        log(JeusLevel.DEV, "[" + Thread.currentThread() + "]" + msg);
    }

    /**
     * get jeus default Logger.
     * always, this logger is at top of all jeus loggers hierarchy.
     * generally all important loggers are located under this logger.
     * default handler, {ConsoleHandler, formatter {SimpleFormatter}} is setted
     * with handler level {<code>Level.ALL</code>}.
     *
     * @return the jeus logger
     */
    public static JeusLogger createDefaultJeusLogger(String name) {
        // Each call adds one more console handler, so calling it twice for one name prints each
        // record twice. Parent handlers are turned off so the root logger does not print the
        // record again.
        JeusLogger logger = (JeusLogger) getLogger(name);
        logger.setUseParentHandlers(false);

        final Handler handler = getDefaultHandler();

        logger.addHandler(handler);
        return logger;
    }

    private static Handler getDefaultHandler() {
        // The handler passes every level, so only the logger's level decides what is printed.
        final ConsoleHandler handler = new ConsoleHandler();
        handler.setProperty(Collections.EMPTY_MAP);
        handler.setLevel(Level.ALL);

        final SimpleFormatter formatter = new SimpleFormatter();
        formatter.setProperty(Collections.EMPTY_MAP);

        handler.setFormatter(formatter);
        return handler;
    }

    /**
     * get my jeus default command line Logger.
     * all existing handlers are removed and parent handlers are not used.
     * default handler, {ConsoleHandler, formatter {CommanderFormatter}} is setted
     * with handler level {<code>Level.ALL</code>}.
     *
     * @return the console jeus logger
     */
    public static JeusLogger createDefaultConsoleJeusLogger(String name) {
        // Unlike createDefaultJeusLogger, existing handlers are removed first, so repeated calls
        // leave exactly one console handler using CommanderFormatter.
        final JeusLogger logger = (JeusLogger) getLogger(name);
        final Handler[] handlers = logger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            final Handler handler = handlers[i];
            logger.removeHandler(handler);
        }
        logger.setUseParentHandlers(false);

        final Handler h = new ConsoleHandler();
        h.setLevel(Level.ALL);
        CommanderFormatter formatter = new CommanderFormatter();
        formatter.setProperty(Collections.EMPTY_MAP);

        h.setFormatter(formatter);
        logger.addHandler(h);

        return logger;
    }

    /**
     * The cache check and the creation happen under one lock, so concurrent calls for one name
     * create one instance. initializeLogger calls back into this method for ancestors, which the
     * reentrant lock allows.
     */
    public static Logger getLogger(String name) {
        synchronized (Logger.class) {
            final JeusLogger logger = (JeusLogger) loggerMap.get(name);
            if (logger != null) {
                return logger;
            }

            // Construction gives INFO; initializeLogger then registers the logger, sets its level
            // and adds its handlers before it is returned.
            return initializeLogger(name, new JeusLogger(name));
        }
    }

    /**
     * when you create new logger which is child of default logger,
     * default logger's level and handlers must follow you.
     * but otherwise, you must use what you set previously.
     *
     * @param name          name
     * @param createdLogger created Logger
     * @return created jeus logger.
     */
    public static Logger initializeLogger(final String name, JeusLogger createdLogger) {
        // Only names starting with jeus.servlet get the environment name added to their records.
        if (name.startsWith("jeus.servlet")) {
            createdLogger.printEnvRoot = true;
        }

        String predefinedLevelString = null;

        //1. create parent loggers which have a defined level
        int ix = 1;
        // Walks every dotted prefix: for "jeus.ejb.session" it checks "jeus" and then "jeus.ejb".
        // Each prefix with a defined level is created first so the LogManager can attach the new
        // logger beneath it, and the deepest such level is remembered. Starting at 1 keeps a
        // leading dot from giving an empty prefix.
        while (true) {
            final int ix2 = name.indexOf(".", ix);
            if (ix2 < 0) {
                break;
            }
            final String pname = name.substring(0, ix2);
            String loggerLevel = getLogLevel(pname);
            if (loggerLevel != null) {
                predefinedLevelString = loggerLevel;
                getLogger(pname);
            }
            ix = ix2 + 1;
        }

        //2. set the level property for the logger object
        String loggerLevel = getLogLevel(name);
        // A level defined for the name itself overrides any ancestor's. With jeus.level=INFO and
        // jeus.ejb.level=FINE, "jeus.ejb.session" gets FINE, and a jeus.ejb.session.level would
        // replace that.
        if (loggerLevel != null) {
            predefinedLevelString = loggerLevel;
        }

        final LogManager logManager = LogManager.getLogManager();
        // Registration must come before the level step, because addLogger wires the parent that
        // setLevelWithParentLogger walks.
        logManager.addLogger(createdLogger);
        loggerMap.put(name, createdLogger);

        // if level is defined, global handler level must follow that level
        if (predefinedLevelString != null) {
            // Whitespace around the property value is removed before JeusLevel.parse reads it.
            predefinedLevelString = predefinedLevelString.trim();
            
            Level predefinedLevel = JeusLevel.parse(predefinedLevelString);
            
            // A predefined level is marked explicit, so later inheritance leaves it alone, and the
            // root logger's handlers are lowered to it so that its messages are not dropped there.
            createdLogger.setPredefinedLevel(predefinedLevel);
            setAllHandlerLevel(predefinedLevel, Logger.getLogger(""));
        } else {
            // Without a predefined level, the logger takes the level of its nearest "jeus" or
            // configurable ancestor.
            setLevelWithParentLogger(createdLogger);
        }

        //3. add handler
        addHandler(name, createdLogger);
        // Handlers are added last because addHandler and setupLogger copy the logger's level,
        // settled by now, into each new handler.
        return createdLogger;
    }

    /**
     * set predefined level from property
     *
     * @param predefinedLevel predefinedLevel
     */
    protected void setPredefinedLevel(final Level predefinedLevel) {
        // Goes through setLevel, so the level is marked explicit and, for a configurable logger,
        // reaches its descendants.
        setLevel(predefinedLevel);
        isPredefinedLevel = true;
    }

    /**
     * get the level defined for the logger of this name in the system properties,
     * the logger properties or the log manager. returns null if none is defined.
     *
     * @param name name
     * @return defined level of this logger or null
     */
    public static String getLogLevel(String name) {
        // Precedence: the system property <name>.log.level, then <name>.level in the logger
        // properties, then <name>.level in the LogManager configuration. The first non-null value
        // is returned untrimmed.
        String loggerLevel = System.getProperty(name + ".log.level");
        if (loggerLevel != null) {
            return loggerLevel;
        } else {
            loggerLevel = loggerProperties.getProperty(name + ".level");
            if (loggerLevel != null) {
                return loggerLevel;
            } else {
                return LogManager.getLogManager().getProperty(name + ".level");
            }
        }
    }

    /**
     * adds the preset handler and the handlers configured in the logger properties
     * to the jeus logger.
     *
     * @param name   name
     * @param logger logger
     */
    protected static void addHandler(final String name, final JeusLogger logger) {
        // With no <name>.preset entry the key is null, which never matches a preset name, so no
        // preset handler is added.
        final String preset = loggerProperties.getProperty(name + ".preset");
        // setup preset logger
        if (presets.containsKey(preset)) {
            setupLogger(logger, preset);
        }

        final String f = loggerProperties.getProperty(name + ".formatter");
        // Without <name>.formatter the method returns here, so a <name>.handlers list given
        // without a formatter is ignored.
        if (f == null) {
            return;
        }

        Formatter formatter;
        try {
            // A formatter class that cannot be created is reported and replaced by
            // SimpleFormatter, and handler creation still goes ahead.
            formatter = (Formatter) Class.forName(f).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            formatter = new SimpleFormatter();
        }

        final String handlers = loggerProperties.getProperty(name + ".handlers");
        if (handlers != null) {
            // Handler class names are split on commas and used untrimmed. All handlers of this
            // logger share one formatter instance, and each takes the logger's current level. A
            // handler that fails is reported and skipped without affecting the others.
            StringTokenizer tokenizer = new StringTokenizer(handlers, ",");

            while (tokenizer.hasMoreTokens()) {
                String handlerName = tokenizer.nextToken();
                try {
                    Handler handler = (Handler) Class.forName(handlerName).newInstance();
                    handler.setLevel(logger.getLevel());
                    handler.setFormatter(formatter);
                    logger.addHandler(handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * creates the handler and formatter of the preset and adds the handler to the logger.
     * a preset which fails to be set up is removed.
     *
     * @param logger logger
     * @param preset preset
     */
    private static void setupLogger(final JeusLogger logger, String preset) {
        // addHandler calls this only after presets.containsKey, so the map is present.
        final Map property = (Map) presets.get(preset);

        final String handlerName = (String) property.get("handler");
        final String formatterName = (String) property.get("formatter");
        try {
            // Both classes need public no-argument constructors and must be a JeusFormatter and a
            // JeusHandler; any failure, including a wrong type, lands in the catch.
            final JeusFormatter formatter = (JeusFormatter) Class.forName(formatterName).newInstance();
            final JeusHandler handler = (JeusHandler) Class.forName(handlerName).newInstance();
            formatter.setProperty(Collections.EMPTY_MAP);
            // The handler receives the whole preset map, including its handler and formatter
            // entries, while the formatter gets an empty map.
            handler.setProperty(property);
            handler.setFormatter(formatter);

            // When the preset has no level key, the handler takes the logger's current level.
            if (!property.containsKey("level")) {
                handler.setLevel(logger.getLevel());
            }

            logger.addHandler(handler);
        } catch (Exception e) {
            e.printStackTrace();
            // The failed preset is dropped from the shared map, so later loggers naming it get no
            // preset handler and no repeated error.
            presets.remove(preset);
        }
    }

    /**
     * some global handler may be set Level.INFO.
     * but you set logger's level Level.CONFIG, global handler don't pass CONFIG message to logger internal.
     * if you don't tell logger which level to pass, always global handler drop config and fine messages.
     * on loops, every handlers must be checked and level must be following upper level(CONFIG, FINE =>INFO)
     *
     * @param preDefinedLevel level
     * @param logger          logger
     */
    protected static void setAllHandlerLevel(final Level preDefinedLevel, Logger logger) {
    	// Only lowers handler levels, never raises them. A predefined FINE (500) lowers an INFO
    	// (800) handler to FINE, while WARNING (900) leaves it at INFO.
    	if(adjustGlobalHandlerLevel) {
	        final Handler[] handlers = logger.getHandlers();
	        for (int i = 0; i < handlers.length; i++) {
	            Handler handler = handlers[i];
	            final Level handlerLevel = handler.getLevel();
	            if (preDefinedLevel.intValue() < handlerLevel.intValue()) {
	                handler.setLevel(preDefinedLevel);
	            }
	        }
    	}
    }

    /**
     * Walks up past JeusLoggers that are neither "jeus" nor configurable. Reaching "jeus" or a
     * configurable logger copies its level through setOwnLevel. Reaching a logger of another type,
     * such as the root, lowers that logger's handlers to this logger's level instead. For "jeus"
     * itself the parent is the root, so at the default INFO, root handlers above INFO are lowered
     * to INFO.
     */
    protected static void setLevelWithParentLogger(Logger logger) {
        Logger parentLogger = logger.getParent();
        while (true) {
            if (parentLogger == null) {
                break;
            } else if (!(parentLogger instanceof JeusLogger)) {
                setAllHandlerLevel(logger.getLevel(), parentLogger);
                break;
            }
            String parentLoggerName = parentLogger.getName();
            // The cast needs the logger to be a JeusLogger whenever such an ancestor is found; the
            // callers here always pass JeusLogger instances.
            if (parentLoggerName.equals("jeus") || configurableLoggers.contains(parentLoggerName)) {
                ((JeusLogger) logger).setOwnLevel(parentLogger.getLevel());
                break;
            }
            parentLogger = parentLogger.getParent();
        }
    }
    
    /**
     * Applies an inherited level only when none was set explicitly, and does not set the flag, so
     * a later explicit setLevel still takes over.
     */
    private void setOwnLevel(Level level){
        if (!setLevel) {
            super.setLevel(level);
        }
    }

    /**
     * close all loggers and remove handlers, for release file lock
     */
    public void close() {
        // Only this logger's own handlers are closed and removed, and ancestors' handlers are
        // untouched. getHandlers returns an array, so removing handlers during the loop does not
        // disturb it.
        final Handler[] handlers = getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            final Handler handler = handlers[i];
            handler.close();
            this.removeHandler(handler);
        }
    }

    public void flush() {
        final Handler[] handlers = getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            final Handler handler = handlers[i];
            handler.flush();
        }
    }

    public void directLog2(String msg, final boolean flush) {
        // Skips levels, filters and handlers and prints straight to standard output with no line
        // break added.
        System.out.print(msg);
        if (flush) {
            System.out.flush();
        }
    }

    /**
     * Lists only loggers created through getLogger here, not every name known to the LogManager.
     */
    public static String[] getLoggerNames() {
        final Set keySet = loggerMap.keySet();
        return (String[]) keySet.toArray(new String[keySet.size()]);
    }

    public void setSmtpHandler(Handler handler) {
        // A handler that is not an SmtpHandler makes the cast throw ClassCastException.
        smtpHandler = (SmtpHandler) handler;
    }

    public SmtpHandler getSmtpHandler() {
        return smtpHandler;
    }

    /**
     * Returns this logger's own mail handler, or else the first one found on an ancestor
     * JeusLogger; ancestors of other types are passed over without ending the search.
     */
    private SmtpHandler getValidSmtpHandler() {
        if (smtpHandler != null) {
            return smtpHandler;
        }

        Logger currentLogger = getParent();
        SmtpHandler currentHandler = null;
        while (currentLogger != null) {
            if (currentLogger instanceof JeusLogger) {
                currentHandler = ((JeusLogger) currentLogger).getSmtpHandler();
            }

            if (currentHandler != null) {
                return currentHandler;
            } else {
                currentLogger = currentLogger.getParent();
            }
        }
        return null;
    }

    public void sendEmailNotification(final Level severe, String msg) {
        sendEmailNotification(severe, null, msg, null);
    }

    public void sendEmailNotification(final Level severe, String msg, final Throwable t) {
        sendEmailNotification(severe, null, msg, t);
    }

    public void sendEmailNotification(final Level severe, final String subject, String msg) {
        sendEmailNotification(severe, subject, msg, null);
    }

    /**
     * Publishes straight to the mail handler with no level check or filter. When neither this
     * logger nor an ancestor has one, the notification is dropped silently. The shorter overloads
     * pass a null subject or throwable.
     */
    public void sendEmailNotification(final Level severe, final String subject, String msg, final Throwable t) {
        final SmtpHandler validSmtpHandler = getValidSmtpHandler();
        if (validSmtpHandler != null) {
            final ErrorLogRecord record = new ErrorLogRecord(severe, subject, msg);
            record.setThrown(t);
            record.setLoggerName(getName());
            validSmtpHandler.publish(record);
        }
    }

    /**
     * Clears the mark that the level of this logger has been set explicitly,
     * so that its level can follow the parent logger again.
     */
    public void resetLevelSetting() {
        // The current level is kept; it is replaced only the next time inheritance runs, for
        // example when a configurable ancestor's setLevel reaches this logger.
        this.setLevel = false;
    }

    /**
     * Under the same lock as getLogger, collects every cached logger whose name starts with the
     * given one. Matching is a plain string prefix, so grandchildren are included and the named
     * logger itself is not.
     */
    public static JeusLogger[] getChilden(String loggerName) {
        final ArrayList list = new ArrayList();        
        synchronized (Logger.class) {
            final Iterator i = loggerMap.entrySet().iterator();
            while (i.hasNext()) {
                final Map.Entry entry = (Map.Entry) i.next();
                String name = (String) entry.getKey();
                if (name.startsWith(loggerName) && !name.equals(loggerName)) {
                    list.add(entry.getValue());
                }
            }
        }
        return (JeusLogger[]) list.toArray(new JeusLogger[list.size()]);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(64);
        // For example "[jeus:INFO]" followed by each handler's toString, separated by commas.
        buf.append('[').append(getName()).append(':').append(getLevel()).append(']');
        Handler[] handlers = getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            buf.append(handlers[i]);
            if (i != handlers.length - 1) {
                buf.append(',');
            }
        }
        return buf.toString();
    }

    /**
     * Changes to the configurable set affect later setLevel propagation and
     * setLevelWithParentLogger, but not levels that are already applied.
     */
    public static void removeConfigurableLoggerList(String loggerName) {
        configurableLoggers.remove(loggerName);
    }

    public static void addConfigurableLoggerList(String loggerName) {
        configurableLoggers.add(loggerName);
    }

    /**
     * Becomes true once initializeLogger applies a level from properties, and is never cleared.
     */
    public boolean doesUsePredefinedLevel() {
        return isPredefinedLevel;
    }

    /**
     * Returns the live set, so changes made through it change the configurable loggers for every
     * caller.
     */
    public static HashSet getConfigurableLoggers() {
        return configurableLoggers;
    }
}
