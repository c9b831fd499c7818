package cn.talreren.common.util;

import cn.talreren.exception.LOException;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

/**
 * Stand-in for the LO box: renders a Freemarker template given as text.
 */
public class FreemarkerUtil {

    private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_32);

    public static String getString(String templateName, String templateText, Map<?, ?> model) throws LOException {
        try {
            StringWriter out = new StringWriter();
            new Template(templateName, new StringReader(templateText), CONFIGURATION).process(model, out);
            return out.toString();
        } catch (Exception e) {
            throw new LOException("Template<" + templateName + "> can not be rendered", e);
        }
    }
}
