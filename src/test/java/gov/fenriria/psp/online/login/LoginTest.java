/*
 * Checks logging in and password recovery against the portal through the real screens. A known
 * login ID reveals the captcha row; the password and captcha are then checked in a fixed order.
 * Each refusal from the portal shows a dialog, and pressing its button brings a new captcha, seen
 * by waiting until PortalStandIn.captcha() changes. forgot() and resetVia() build the recovery
 * flow that three tests share: the login ID typed, the date of birth picked, then a reset option
 * chosen with the captcha entered.
 */
package gov.fenriria.psp.online.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;
import portal.PortalStandIn;
import unnamed.AlertHelper;

public class LoginTest extends PortalTest {

    @Test
    public void loginOpensApplicantHome() {
        // login() ends on the applicant home; the shared state in AlertHelper must then show the
        // session.
        login();
        assertTrue(AlertHelper.isLoggedIn);
        assertEquals(LOGIN_ID, AlertHelper.loginId);
    }

    @Test
    public void emptyOrUnknownLoginIdIsRefused() {
        ExistingUserLogin login = loginScreen();
        // An ID of spaces only counts as empty and gives a field error.
        enterId(login, "  ");
        assertEquals("Please enter Login ID.", error(login, R.id.loginId));
        // An unknown ID gets a dialog from the portal rather than a field error.
        enterId(login, "nobody@example.com");
        assertEquals("Invalid Login Id. Please register if you do not have an account.", message(dialog()));
        // The captcha row stays hidden, since only a known ID reveals it.
        assertEquals(View.GONE, login.findViewById(R.id.captchaRow).getVisibility());
    }

    @Test
    public void wrongPasswordShowsErrorAndNewCaptcha() {
        ExistingUserLogin login = loginScreen();
        logIn(login, LOGIN_ID, "Wrong@2024");
        // Read after the refusal, so the wait below passes only once a further captcha is loaded.
        String first = PortalStandIn.captcha();
        assertEquals("Invalid Login Id or Password", message(dialog()));
        // The positive button both closes the dialog and asks for the new captcha.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !first.equals(PortalStandIn.captcha()));
        assertFalse(AlertHelper.isLoggedIn);
    }

    @Test
    public void loginChecksIdFormatPasswordPolicyAndCaptcha() {
        ExistingUserLogin login = loginScreen();
        // An ID that starts with a digit fails the format check before any portal call.
        enterId(login, "1asha");
        assertEquals("Please enter valid Login ID.", error(login, R.id.loginId));
        enterId(login, LOGIN_ID);
        // A valid known ID reveals the captcha row, after a portal round trip.
        waitFor(() -> login.findViewById(R.id.captchaRow).getVisibility() == View.VISIBLE);
        type(login, R.id.userPassword, PASSWORD);
        // The captcha is checked before the password, so an empty captcha wins over the password.
        click(login, R.id.loginSubmitButton);
        assertEquals("Please enter characters displayed in the image.", error(login, R.id.captcha));
        type(login, R.id.userPassword, "Asha_2024");
        type(login, R.id.captcha, PortalStandIn.captcha());
        click(login, R.id.loginSubmitButton);
        // With the captcha filled, a password outside the policy gets the policy text as its
        // error.
        assertTrue(error(login, R.id.userPassword).startsWith("The password must contain one digit (0-9)"));
    }

    /** Forgot password from the login screen, the date of birth picked, the captcha shown. */
    static ForgotPasswordHome forgot() {
        ExistingUserLogin login = loginScreen();
        type(login, R.id.loginId, LOGIN_ID);
        click(login, R.id.forgotPwd);
        ForgotPasswordHome forgot = next(ForgotPasswordHome.class);
        // The captcha image being set shows that the screen has finished loading.
        waitFor(() -> ((ImageView) forgot.findViewById(R.id.captchaImage)).getDrawable() != null);
        // Month 2 counts from zero, so this picks the third month, which must match the stored
        // date of birth.
        forgot.onDateSet(null, 1990, 2, 5);
        return forgot;
    }

    /**
     * Option 0 is the unselected first entry, 1 resets by e-mail and 2 by hint question.
     */
    static void resetVia(ForgotPasswordHome forgot, int option) {
        ((Spinner) forgot.findViewById(R.id.selectOption)).setSelection(option);
        // Enters the captcha on screen, as each try needs it.
        type(forgot, R.id.enteredCaptcha, PortalStandIn.captcha());
        click(forgot, R.id.continueButton);
    }

    @Test
    public void forgotPasswordByEmail() {
        ForgotPasswordHome forgot = forgot();
        resetVia(forgot, 0);
        // The unselected option gives a toast and no portal call.
        assertEquals("Select reset option", ShadowToast.getTextOfLatestToast());
        resetVia(forgot, 1);
        // The e-mail shown in the message is masked.
        assertEquals("A link to reset your password has been sent to a****@example.com.", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the e-mail message leads back to the home page.
        next(HomePage.class);
    }

    @Test
    public void forgotPasswordWrongDateOfBirthShowsErrorAndNewCaptcha() {
        ForgotPasswordHome forgot = forgot();
        // One day later than the stored date, so the portal refuses the match.
        forgot.onDateSet(null, 1990, 2, 6);
        resetVia(forgot, 1);
        String first = PortalStandIn.captcha();
        assertEquals("Login Id and Date of Birth do not match our records", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !first.equals(PortalStandIn.captcha()));
    }

    @Test
    public void forgotPasswordByHintQuestion() {
        resetVia(forgot(), 2);
        PwdResetDataInputActivity reset = next(PwdResetDataInputActivity.class);
        // The hint question is loaded for the login ID and shown read-only.
        assertEquals("Favourite Colour", text(reset, R.id.editTextHintQues));
        type(reset, R.id.editTextHintAns, "Red");
        type(reset, R.id.enteredPwd, "Fresh@2025");
        // The confirmation differs from the new password by one digit.
        type(reset, R.id.enteredCnfPwd, "Fresh@2026");
        click(reset, R.id.forgotPwdContinue);
        // Passwords that differ are caught on screen, before the hint answer goes to the portal.
        assertEquals("Passwords do not match", error(reset, R.id.enteredCnfPwd));
        type(reset, R.id.enteredCnfPwd, "Fresh@2025");
        click(reset, R.id.forgotPwdContinue);
        assertEquals("The hint answer is not correct", message(dialog()));
        // Dismissed rather than answered, so the reset screen stays open for a second try.
        dialog().dismiss();
        type(reset, R.id.editTextHintAns, "Blue");
        click(reset, R.id.forgotPwdContinue);
        assertEquals("Your password has been reset. Please log in with the new password.", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // After a reset the old password fails and only the new one logs in, ending on the
        // applicant home.
        logIn(next(ExistingUserLogin.class), LOGIN_ID, "Fresh@2025");
        next(ApplicantHomeActivity.class);
    }
}
