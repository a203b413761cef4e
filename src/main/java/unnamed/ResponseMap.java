package unnamed;

import org.json.simple.JSONObject;

import java.util.Map;

/**
 * JSON object of the portal's replies; toString gives JSON text too.
 */
public class ResponseMap extends JSONObject {

    public ResponseMap() {
        super();
    }

    /**
     * Copies the given map's entries into this object.
     */
    public ResponseMap(Map map) {
        super(map);
    }

    public String toJsonString() {
        return toJSONString();
    }
}
