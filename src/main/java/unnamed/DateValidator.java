/*
 * The strict parse rejects impossible dates, and the format-back comparison rejects forms like
 * "1-2-2024", which comes back as "01-02-2024".
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Strict check of dd-MM-yyyy dates.
 */
public class DateValidator {
    public static boolean isValid(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            format.setLenient(false);
            return format.format(format.parse(date)).equals(date);
        } catch (Exception e) {
            return false;
        }
    }
}
