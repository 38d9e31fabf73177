package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * A table of message texts by key, loaded from a properties resource beside this class.
 */
public class PropertyResource {

    private static final PropertyResource general = new PropertyResource("general.properties");

    private final Properties table = new Properties();

    private PropertyResource(String resource) {
        try (InputStream in = PropertyResource.class.getResourceAsStream(resource)) {
            table.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the shared table of general messages.
     */
    public static PropertyResource getGeneralInstance() {
        return general;
    }

    /**
     * Returns the text for the key, or the key itself where the table has none.
     */
    public String getString(String key) {
        return table.getProperty(key, key);
    }
}
