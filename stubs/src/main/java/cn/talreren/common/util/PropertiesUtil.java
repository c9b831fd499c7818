package cn.talreren.common.util;

import cn.talreren.exception.LOException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Stand-in for the LO box: parses properties text.
 */
public class PropertiesUtil {

    public static Properties toProperties(String text) throws LOException {
        return toProperties(new Properties(), text);
    }

    /**
     * Lays the keys of text over properties; null text changes nothing.
     */
    public static Properties toProperties(Properties properties, String text) throws LOException {
        if (text != null) {
            try {
                properties.load(new StringReader(text));
            } catch (IOException e) {
                throw new LOException("Properties can not be read", e);
            }
        }
        return properties;
    }
}
