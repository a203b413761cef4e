/*
 * Opens contact us from the home page's tenth tile. It checks the help desk text, the phone link
 * carried by that same text view, and the timings line.
 */
package gov.fenriria.psp.online.contact;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class ContactUsTest extends PortalTest {
    @Test
    public void showsHelpDeskTextAndPhoneLink() {
        click(home(), R.id.button10);
        ContactUs contact = next(ContactUs.class);
        assertEquals("For any query, please contact the National Call Centre 1800-258-1800 (Toll Free)", text(contact, R.id.TextViewcci2));
        assertEquals("tel:1800-258-1800", link(contact, R.id.TextViewcci2));
        assertEquals("Timings: 8:00 AM to 10:00 PM, all days", text(contact, R.id.TextViewcci3));
    }
}
