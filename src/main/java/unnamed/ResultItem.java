package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A title and the lines shown under it.
 */
public class ResultItem {
    public final String title;
    /**
     * Starts empty and is filled after construction. The reference is final, the contents are not.
     */
    public final List<String> details = new ArrayList<String>();

    public ResultItem(String title) {
        this.title = title;
    }
}
