package jeus.util;

import java.util.Properties;

/**
 * Reads bootstrap settings from the JVM's system properties, each with a default.
 */
public class JeusBootstrapPropertyValues {
    /**
     * The JVM's system properties themselves, so a key removed here no longer counts anywhere.
     */
    protected static final Properties jeusProperties = System.getProperties();

    public static final String fs = getSystemProperty("file.separator", "/");
    public static final String lineSeparator = getSystemProperty("line.separator", "\n");
    public static final String FILE_ENCODING = getSystemProperty("file.encoding", "UTF-8");

    public static String getSystemProperty(String name) {
        return jeusProperties.getProperty(name);
    }

    public static String getSystemProperty(String name, String defaultValue) {
        return jeusProperties.getProperty(name, defaultValue);
    }

    /**
     * An unparsable value gives the default.
     */
    public static int getIntSystemProperty(String name, int defaultValue) {
        try {
            return getIntSystemPropertyWithoutCatchException(name, defaultValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getIntSystemPropertyWithoutCatchException(String name, int defaultValue) {
        String value = getSystemProperty(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * A trailing file separator is dropped, so a file name can be appended after fs.
     */
    public static String getDirectorySystemProperty(String name, String defaultValue) {
        String value = getSystemProperty(name, defaultValue);
        if (value != null && value.length() > 1 && (value.endsWith("/") || value.endsWith(fs))) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
