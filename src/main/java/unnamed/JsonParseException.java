/*
 * Checked error for failed JSON parsing, keeping any underlying cause.
 */
package unnamed;

public class JsonParseException extends Exception {

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
