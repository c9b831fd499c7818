package cn.talreren.common;

import cn.talreren.exception.LOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.util.StreamUtils;

/**
 * Stand-in for the LO box: reads configuration files from the classpath, and from the box
 * configuration, a folder named by the system property lo.box.config (default lo-box/config).
 */
public class ConfigHelper {

    public static String getClassPathConfigValue(String prefix, String name) throws LOException {
        try (InputStream in = ConfigHelper.class.getClassLoader().getResourceAsStream(prefix + name)) {
            if (in == null) {
                throw new LOException("Classpath config<" + prefix + name + "> does not exist");
            }
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LOException("Classpath config<" + prefix + name + "> can not be read", e);
        }
    }

    /**
     * The text of the file at path in the box configuration, or null when there is none.
     */
    public static String getConfigValue(String path) throws LOException {
        File file = new File(System.getProperty("lo.box.config", "lo-box/config"), path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LOException("Config<" + file + "> can not be read", e);
        }
    }
}
