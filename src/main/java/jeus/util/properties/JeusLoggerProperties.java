/*
 * Reads logging settings from JVM system properties into constants when the class is initialized,
 * with file paths defaulting under a config directory derived from JEUS_HOME. It then deletes a
 * fixed set of per-module log level keys from the inherited jeusProperties table. Because the
 * deletions sit in a static block after the field initializers, the field values are computed
 * before any key is removed. The removals take effect only once this class is initialized, so code
 * that reads jeusProperties earlier still sees those keys.
 */
package jeus.util.properties;

import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusBootstrapPropertyValues;

/**
 * Inherits JEUS_HOME, jeusProperties and the get*SystemProperty helpers from
 * JeusBootstrapProperties; Java initializes that superclass's static fields before this class's
 * own initializers run.
 */
public class JeusLoggerProperties extends JeusBootstrapProperties {

    /**
     * jeus config directory.
     */
    public static final String JEUS_CONFIG_HOME = JeusBootstrapPropertyValues.getDirectorySystemProperty("jeus.config.home", JEUS_HOME + JeusBootstrapPropertyValues.fs + "config");

    /**
     * jeus log configuration file path - default - $(JEUS_CONFIG_HOME)/jeuslogging.properties
     */
    public static final String LOGGING_PROPERTIES = getSystemProperty("jeus.logging.propertyfile", JeusLoggerProperties.JEUS_CONFIG_HOME + JeusBootstrapPropertyValues.fs + "jeuslogging.properties");

    /**
     * if this property is set as true, print stack trace when a handler is closed.
     */
    public static final boolean DEBUG_HANDLER_CLOSE = getBooleanSystemProperty("jeus.logging.printStackForHandlerClose", false);

    /**
     * logging preset file
     */
    public static final String LOGGING_PRESETS = getSystemProperty("jeus.logging.preset", JeusLoggerProperties.JEUS_CONFIG_HOME + JeusBootstrapPropertyValues.fs + "jeuslogging.presets");

    /**
     * use error/exception message in system locale.
     */
    public static final boolean USE_LOCALE_ERR_MSG = getBooleanSystemProperty("jeus.logging.useLocalMessage", false);

    /**
     * whether the JeusException class uses its old serialVersionUID.
     */
    public static final boolean JEUSEXCEPTION_USEOLDSERIALVERSIONUID = getBooleanSystemProperty("jeus.util.JeusException.useOldSerialVersionUID", false);
    
    /*
     * Remove all properties related to the log level,
     * so the log level from the properties file is ignored.  
     */
    static {
    	// Drops the general level key first; each remove below names one exact key, so a key
    	// spelled differently, or one for a module not listed here, is left in place.
    	jeusProperties.remove("jeus.log.level");
    	
    	// EJB keys: the parent key and each sub-package key are removed one by one, since removing
    	// jeus.ejb.log.level does not touch jeus.ejb.bean.log.level or any other longer key.
    	jeusProperties.remove("jeus.ejb.log.level");
    	jeusProperties.remove("jeus.ejb.bean.log.level");
    	jeusProperties.remove("jeus.ejb.cluster.log.level");
    	jeusProperties.remove("jeus.ejb.compiler.log.level");
    	jeusProperties.remove("jeus.ejb.connector.log.level");
		jeusProperties.remove("jeus.ejb.container.log.level");
		jeusProperties.remove("jeus.ejb.ejbserver.log.level");
		jeusProperties.remove("jeus.ejb.interop.log.level");
		jeusProperties.remove("jeus.ejb.persistence.log.level");
		jeusProperties.remove("jeus.ejb.schema.log.level");
		jeusProperties.remove("jeus.ejb.timer.log.level");
		jeusProperties.remove("jeus.ejb.transaction.log.level");
		jeusProperties.remove("jeus.ejb.webserver.log.level");
		jeusProperties.remove("jeus.ejb.util.log.level");
    	
    	// Persistence keys: the parent key plus the provider and container keys.
    	jeusProperties.remove("jeus.persistence.log.level");
    	jeusProperties.remove("jeus.persistence.provider.log.level");
    	jeusProperties.remove("jeus.persistence.container.log.level");
    	
    	// Servlet engine keys; the webserver key at the end of this group uses a different prefix
    	// but is removed along with them.
    	jeusProperties.remove("jeus.servlet.log.level");
    	jeusProperties.remove("jeus.servlet.common.log.level");
    	jeusProperties.remove("jeus.servlet.connection.log.level");
    	jeusProperties.remove("jeus.servlet.connector.log.level");
    	jeusProperties.remove("jeus.servlet.deployment.log.level");
    	jeusProperties.remove("jeus.servlet.engine.log.level");
    	jeusProperties.remove("jeus.servlet.filter.log.level");
    	jeusProperties.remove("jeus.servlet.jsp.log.level");
    	jeusProperties.remove("jeus.servlet.listener.log.level");
    	jeusProperties.remove("jeus.servlet.loader.log.level");
    	jeusProperties.remove("jeus.servlet.property.log.level");
    	jeusProperties.remove("jeus.servlet.servlets.log.level");
    	jeusProperties.remove("jeus.servlet.util.log.level");
    	jeusProperties.remove("jeus.webserver.log.level");
    	
    	// Session keys, including the central and distributed variants.
    	jeusProperties.remove("jeus.session.log.level");
    	jeusProperties.remove("jeus.session.central.log.level");
    	jeusProperties.remove("jeus.session.distributed.log.level");
    	
    	// Web services keys for the client, encoding, message, WSDL and WSS layers.
    	jeusProperties.remove("jeus.webservices.log.level");
    	jeusProperties.remove("jeus.webservices.client.log.level");
    	jeusProperties.remove("jeus.webservices.encoding.log.level");
    	jeusProperties.remove("jeus.webservices.message.log.level");
    	jeusProperties.remove("jeus.webservices.wsdl.log.level");
    	jeusProperties.remove("jeus.webservices.wss.log.level");
    	
    	// UDDI keys; the XML binding helper key that closes this group is removed alongside them.
    	jeusProperties.remove("jeus.uddi.log.level");
    	jeusProperties.remove("jeus.uddi.datastore.log.level");
    	jeusProperties.remove("jeus.uddi.function.log.level");
    	jeusProperties.remove("jeus.uddi.judy.log.level");
    	jeusProperties.remove("jeus.uddi.registry.log.level");
    	jeusProperties.remove("jeus.xml.binding.webservicesHelper.log.level");
		
		// Transaction keys, covering logging, OTS and recovery.
		jeusProperties.remove("jeus.transaction.log.level");
		jeusProperties.remove("jeus.transaction.logging.log.level");
		jeusProperties.remove("jeus.transaction.ots.log.level");
		jeusProperties.remove("jeus.transaction.recovery.log.level");
		
		// Security keys for the core, the login implementation and utilities.
		jeusProperties.remove("jeus.security.log.level");
		jeusProperties.remove("jeus.security.impl.login.log.level");
		jeusProperties.remove("jeus.security.util.log.level");
		
		// Remaining single-level module keys; to have another module's level key ignored, add
		// another remove here.
		jeusProperties.remove("jeus.classloader.log.level");
		jeusProperties.remove("jeus.clustering.log.level");
		jeusProperties.remove("jeus.connector.log.level");
		jeusProperties.remove("jeus.converter.log.level");
		jeusProperties.remove("jeus.ddinit.log.level");
		jeusProperties.remove("jeus.deploy.log.level");
		jeusProperties.remove("jeus.io.log.level");
		jeusProperties.remove("jeus.jdbc.log.level");
		jeusProperties.remove("jeus.jmx.log.level");
		jeusProperties.remove("jeus.jndi.log.level");
		jeusProperties.remove("jeus.jnlp.log.level");
		jeusProperties.remove("jeus.jtmax.log.level");
		jeusProperties.remove("jeus.management.log.level");
		jeusProperties.remove("jeus.net.log.level");
		jeusProperties.remove("jeus.netutil.log.level");
		jeusProperties.remove("jeus.nodecontroller.log.level");
		jeusProperties.remove("jeus.rmi.log.level");
		jeusProperties.remove("jeus.scheduler.log.level");
		jeusProperties.remove("jeus.service.log.level");
    }
}
