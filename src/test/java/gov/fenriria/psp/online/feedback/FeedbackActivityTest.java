package gov.fenriria.psp.online.feedback;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class FeedbackActivityTest extends PortalTest {
    @Test
    public void loadsGrievancePageAndSendsLoggedOutUserToLogin() {
        webPageSendsLoggedOutUserToLogin(R.id.button11, FeedbackActivity.class, "online/grievance");
    }
}
