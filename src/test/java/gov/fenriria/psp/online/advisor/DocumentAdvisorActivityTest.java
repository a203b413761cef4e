package gov.fenriria.psp.online.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import unnamed.NetworkUtils;

public class DocumentAdvisorActivityTest extends PortalTest {
    @Test
    public void loadsAdvisorPage() {
        click(home(), R.id.button5);
        DocumentAdvisorActivity advisor = next(DocumentAdvisorActivity.class);
        String page = shadowOf(advisor.webView).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18765/AppOnlineProject/online/documentAdvisor", page);
        assertNotNull(NetworkUtils.openStream(page));
    }
}
