/*
 * Runs the shared web page check with the FAQ tile, activity and page path.
 */
package gov.fenriria.psp.online.faq;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class FAQTest extends PortalTest {
    @Test
    public void loadsFaqPageAndSendsLoggedOutUserToLogin() {
        webPageSendsLoggedOutUserToLogin(R.id.button9, FAQ.class, "online/faq");
    }
}
