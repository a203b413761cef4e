/*
 * Checks registering a new account through the registration form and the portal. registration()
 * opens the form and waits for its captcha; submit() and submitWithoutDate() fill every field in
 * one pass and press submit, so each test changes only the part it is about. A successful
 * registration shows a result screen, and back from it returns to the existing home page. The new
 * account can then log in. IDs that are taken, a bad e-mail or a missing date of birth are refused
 * either on screen or by the portal.
 */
package gov.fenriria.psp.online.registration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;
import portal.PortalStandIn;

public class RegistrationTest extends PortalTest {

    /**
     * Opens the form from the home page's button2 tile.
     */
    static UserRegistrationHomeActivity registration() {
        click(home(), R.id.button2);
        UserRegistrationHomeActivity reg = next(UserRegistrationHomeActivity.class);
        // The captcha image is loaded in the background; filling the form earlier could use an old
        // captcha.
        waitFor(() -> ((ImageView) reg.findViewById(R.id.captchaImage)).getDrawable() != null);
        return reg;
    }

    /** Fills the whole form (login ID same as the e-mail) and submits it. */
    static void submit(UserRegistrationHomeActivity reg, String email) {
        // Month 6 counts from zero, so this picks the seventh month.
        reg.onDateSet(null, 1992, 6, 14);
        submitWithoutDate(reg, email);
    }

    /** Fills the form but the date of birth, and submits it. */
    static void submitWithoutDate(UserRegistrationHomeActivity reg, String email) {
        ((Spinner) reg.findViewById(R.id.ListURPassportOffice)).setSelection(1);
        select(reg.findViewById(R.id.ListURHintQuestion), "Favourite Food"); // its key is "Food"
        type(reg, R.id.editTextURGivenName, "Ravi");
        type(reg, R.id.editTextURSurName, "Kumar");
        // The e-mail is also used as the login ID.
        type(reg, R.id.editTextUREmailId, email);
        // Picks the yes radio button; submit sends only the state the buttons hold at that time.
        click(reg, R.id.radioURYes);
        type(reg, R.id.editTextURPassword, "Ravi@2024");
        type(reg, R.id.editTextURConfirmPassword, "Ravi@2024");
        type(reg, R.id.editTextURHintAnswer, "Mysuru");
        // Read when typed, so it must come after the captcha image has loaded.
        type(reg, R.id.editTextURCaptchaValue, PortalStandIn.captcha());
        click(reg, R.id.buttonSubmit);
    }

    @Test
    public void registerThenLogIn() {
        UserRegistrationHomeActivity reg = registration();
        Spinner offices = reg.findViewById(R.id.ListURPassportOffice);
        // Five entries: the placeholder plus four offices.
        assertEquals(5, offices.getCount());
        assertEquals("-- SELECT --", offices.getItemAtPosition(0).toString());
        assertEquals("Bengaluru", offices.getItemAtPosition(1).toString());
        // Six entries, the placeholder among them.
        assertEquals(6, ((Spinner) reg.findViewById(R.id.ListURHintQuestion)).getCount());
        submit(reg, "ravi.kumar@example.com");
        UserRegistrationResultActivity result = next(UserRegistrationResultActivity.class);
        // The result text repeats the new login ID.
        assertEquals("You have successfully registered with the portal. Your Login Id is ravi.kumar@example.com. Please log in to apply for a passport.",
                text(result, R.id.URResultMessage));
        // Back brings back the home page below and closes the registration screens above it
        result.onBackPressed();
        // Back starts the home page again rather than only finishing the result screen.
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomePage.class.getName(), back.getComponent().getClassName());
        int clearTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masks out the other flags and checks that both clear-top and single-top are set.
        assertEquals(clearTop, back.getFlags() & clearTop);
        // The new account logs in with the password it registered with.
        logIn(loginScreen(), "ravi.kumar@example.com", "Ravi@2024");
        next(ApplicantHomeActivity.class);
    }

    @Test
    public void checkAvailabilitySaysFreeOrTaken() {
        UserRegistrationHomeActivity reg = registration();
        type(reg, R.id.editTextURLoginId, LOGIN_ID);
        click(reg, R.id.checkAvailability);
        // A known login ID is reported as taken.
        assertEquals("Login Id " + LOGIN_ID + " already exists", message(dialog()));
        // Dismissed so the next check shows its own dialog.
        dialog().dismiss();
        type(reg, R.id.editTextURLoginId, "ravi.kumar@example.com");
        click(reg, R.id.checkAvailability);
        // A free login ID is reported as available.
        assertEquals("Login Id ravi.kumar@example.com is available", message(dialog()));
    }

    @Test
    public void badEmailOrClearedDateGivesFieldError() {
        UserRegistrationHomeActivity reg = registration();
        // An e-mail without a domain ending fails on screen, before any portal call.
        submit(reg, "ravi.kumar@example");
        assertEquals("Please enter valid Email Id", error(reg, R.id.editTextUREmailId));
        // Clear also empties the date of birth, so the next submit has none.
        click(reg, R.id.buttonClear);
        submitWithoutDate(reg, "ravi.kumar@example.com");
        // The date error is reported on the date field.
        assertEquals("Please enter valid Date of Birth", error(reg, R.id.dpResult));
    }

    @Test
    public void takenLoginIdIsRefusedByPortalWithNewCaptcha() {
        UserRegistrationHomeActivity reg = registration();
        // LOGIN_ID passes every check on screen, so only the portal refuses it.
        submit(reg, LOGIN_ID);
        String first = PortalStandIn.captcha();
        assertEquals("Login Id " + LOGIN_ID + " already exists", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Answering the refusal loads a further captcha, as on the login screen.
        waitFor(() -> !first.equals(PortalStandIn.captcha()));
    }
}
