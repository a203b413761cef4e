package unnamed;

/**
 * Reads tag values from the portal's flat XML replies.
 */
public class XmlTagReader {
    /**
     * Raw text between the first &lt;tag&gt; and the next &lt;/tag&gt;, untrimmed; null if the tag is
     * absent or text is null. The search includes '>' so "Jurisdiction" does not match
     * "JurisdictionTable".
     */
    public static String getTagValue(String text, String tag) {
        if (text == null) {
            return null;
        }
        String open = "<" + tag + ">";
        int start = text.indexOf(open);
        if (start < 0) {
            return null;
        }
        // Example: "<a>x</a>" with tag "a" gives start 3, end 4, value "x".
        start += open.length();
        // Searching from start ignores any closing tag before the opening one. A missing closing
        // tag gives null.
        int end = text.indexOf("</" + tag + ">", start);
        if (end < 0) {
            return null;
        }
        return text.substring(start, end);
    }
}
