/*
 * JSONArray subclass that JsonParser creates for every JSON array.
 */
package unnamed;

import org.json.simple.JSONArray;

public class JsonArray extends JSONArray {
}
