/*
 * Fills named placeholders in a URL template from a map, using a regex that matches names of
 * letters, digits and underscores in braces.
 */
package com.quadarix.mapssdk;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fills {name} placeholders of an url template; a placeholder with no value is left as it is. */
public class URITemplate {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

    private String template;

    public URITemplate() {
    }

    public URITemplate(String template) {
        this.template = template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String generate(Map<String, String> values) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values.get(m.group(1));
            // quoteReplacement stops $ and \ in a value from being read as group references. For
            // example, "{a}/x/{b}" with only a=1 gives "1/x/{b}".
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group(0)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
