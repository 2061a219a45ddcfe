package jeus.util;

/**
 * Base of the settings classes: the helpers read jeusProperties, the JVM's system properties.
 */
public class JeusBootstrapProperties extends JeusBootstrapPropertyValues {
    public static final String JEUS_HOME = getSystemProperty("jeus.home");

    public static long getLongSystemProperty(String name, long defaultValue) {
        String value = getSystemProperty(name);
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBooleanSystemProperty(String name, boolean defaultValue) {
        String value = getSystemProperty(name);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * Gives the value when it is one of the two choices, else the default.
     */
    public static String getChoiceSystemProperty(String name, String defaultValue, String otherValue) {
        String value = getSystemProperty(name);
        return otherValue.equals(value) ? otherValue : defaultValue;
    }
}
