package unnamed;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.List;
import java.util.Map;

/**
 * Parses JSON text; every object, nested ones included, comes back as a ResponseMap and every
 * array as a JsonArray. Numbers are Long or Double.
 */
public class JsonParser {
    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new ResponseMap();
        }

        @Override
        public List creatArrayContainer() {
            return new JsonArray();
        }
    };

    /**
     * Scalar JSON comes back as String, Long, Double, Boolean or null, so callers must check the
     * type before casting to ResponseMap.
     */
    public Object parse(String text) throws JsonParseException {
        if (text == null) {
            throw new JsonParseException("No JSON text", null);
        }
        try {
            // A new JSONParser is made per call, since it keeps state while parsing.
            return new JSONParser().parse(text, CONTAINERS);
        } catch (ParseException e) {
            throw new JsonParseException(e.toString(), e);
        }
    }
}
