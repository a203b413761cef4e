package gov.fenriria.psp.online.contact;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class ContactUsTest extends PortalTest {
    @Test
    public void showsHelpDeskTextAndPhoneLink() {
        click(home(), R.id.button10);
        ContactUs contact = next(ContactUs.class);
        TextView call = contact.findViewById(R.id.TextViewcci2);
        assertEquals("For any query, please contact the National Call Centre 1800-258-1800 (Toll Free)", call.getText().toString());
        URLSpan[] links = ((Spanned) call.getText()).getSpans(0, call.length(), URLSpan.class);
        assertEquals("tel:1800-258-1800", links[0].getURL());
        assertEquals("Timings: 8:00 AM to 10:00 PM, all days", ((TextView) contact.findViewById(R.id.TextViewcci3)).getText().toString());
    }
}
