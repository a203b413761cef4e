package unnamed;

/**
 * Results of the file-number and RTI status lookups, kept for the screens that show them.
 */
public class SessionStore {
    /**
     * Not final, because reset swaps in a new object. Callers should fetch through getInstance
     * rather than keep an old one.
     */
    private static SessionStore instance = new SessionStore();

    public String errorMessage;
    public String error;
    public String queryString;
    public String responseXml;
    public String response;
    public String name;
    public String type;
    public String date;
    public String status;
    public String description;
    public String detailsA;
    public String detailsB;
    public String speedPostUrl;

    public static SessionStore getInstance() {
        return instance;
    }

    public static void reset() {
        // Every field starts over as null.
        instance = new SessionStore();
    }

    /**
     * Keeps the reply and fills the fields from the tags of the same name. speedPostUrl is
     * speedPostBase followed by the speedPostUrl tag, or null when the reply has no such tag.
     */
    public void saveResponse(String xml, String speedPostBase) {
        responseXml = xml;
        // Each field holds the raw, untrimmed tag text, or null when the tag is absent or xml is
        // null.
        name = XmlTagReader.getTagValue(xml, "name");
        type = XmlTagReader.getTagValue(xml, "type");
        date = XmlTagReader.getTagValue(xml, "date");
        status = XmlTagReader.getTagValue(xml, "status");
        detailsA = XmlTagReader.getTagValue(xml, "detailsA");
        detailsB = XmlTagReader.getTagValue(xml, "detailsB");
        String speedPost = XmlTagReader.getTagValue(xml, "speedPostUrl");
        // Example: base "B/" and tag text "x1" give "B/x1".
        speedPostUrl = speedPost != null ? speedPostBase + speedPost : null;
    }
}
