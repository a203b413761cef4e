/*
 * Checks the account actions in the menu of a logged-in screen: logout, change password and manage
 * profile. drawer() opens the menu and returns its list, and choose() picks an entry by its text.
 * Logout is checked twice: the local login state is cleared, and the portal refuses the old
 * session even when its cookie is put back. Password and profile changes are checked by using them
 * again: logging in with each password, reopening the profile, and submitting the hint question
 * under its own key.
 */
package gov.fenriria.psp.online.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import unnamed.AlertHelper;

/** Logout, change password and manage profile, from the BaseActivity menu. */
public class AccountMenuTest extends PortalTest {

    /** Opens the screen's menu on menuDrawer (an androidx PopupMenu); returns the menu's list. */
    static ListView drawer(Activity screen) {
        // The menu opens as a popup window, so its list is read from the latest popup rather than
        // from the screen.
        click(screen, R.id.menuDrawer);
        return (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void logoutEndsTheSession() {
        ApplicantHomeActivity home = login();
        // The default java.net cookie handler is a CookieManager here, whose store holds the
        // session cookie.
        CookieManager cookies = (CookieManager) CookieHandler.getDefault();
        // Copied before logout, since logout can remove these cookies from the store.
        List<HttpCookie> kept = new ArrayList<>(cookies.getCookieStore().getCookies());
        choose(drawer(home), "Logout");
        // Logout leads to the login screen and clears the logged-in state.
        next(ExistingUserLogin.class);
        assertFalse(AlertHelper.isLoggedIn);
        // even with the old session cookie back, the stand-in no longer knows the session
        for (HttpCookie c : kept) {
            // Each kept cookie is put back under the portal's URI, so requests to it send the old
            // session again.
            cookies.getCookieStore().add(URI.create(PORTAL), c);
        }
        // A secured screen opened with the old session still ends on the login screen.
        open(ManageProfile.class);
        next(ExistingUserLogin.class);
    }

    @Test
    public void changePasswordThenOnlyTheNewOneLogsIn() {
        choose(drawer(login()), "Change Password");
        ChangePassword change = next(ChangePassword.class);
        // The login ID is filled in and is not typed by the user.
        assertEquals(LOGIN_ID, text(change, R.id.editTextURLoginId));
        type(change, R.id.editTextURPassword, PASSWORD);
        type(change, R.id.editTextURNewPassword, PASSWORD);
        type(change, R.id.editTextURConfirmPassword, PASSWORD);
        click(change, R.id.buttonSubmit);
        // Same old and new passwords are caught on screen, on the confirm field.
        assertEquals("Old and new password cannot be same. Please re-enter.", error(change, R.id.editTextURConfirmPassword));
        // A wrong old password is caught only by the portal, in a dialog.
        type(change, R.id.editTextURPassword, "Asha@2023");
        type(change, R.id.editTextURNewPassword, "Newer@2025");
        type(change, R.id.editTextURConfirmPassword, "Newer@2025");
        click(change, R.id.buttonSubmit);
        assertEquals("The old password is not correct", message(dialog()));
        // The submit button is enabled again after a refusal, so the user can retry.
        assertTrue(change.findViewById(R.id.buttonSubmit).isEnabled());
        dialog().dismiss();
        type(change, R.id.editTextURPassword, PASSWORD);
        // Only the old password changes; the new and confirm fields keep their last values.
        click(change, R.id.buttonSubmit);
        assertEquals("Your password has been changed successfully.", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        next(ApplicantHomeActivity.class);
        logIn(loginScreen(), LOGIN_ID, PASSWORD);
        // The old password no longer logs in.
        assertEquals("Invalid Login Id or Password", message(dialog()));
        logIn(loginScreen(), LOGIN_ID, "Newer@2025");
        next(ApplicantHomeActivity.class);
    }

    @Test
    public void manageProfileSavesTheEmail() {
        ApplicantHomeActivity home = login();
        choose(drawer(home), "Manage Profile");
        ManageProfile profile = next(ManageProfile.class);
        // The profile loads in the background; an empty e-mail field means it is not filled yet.
        waitFor(() -> !text(profile, R.id.editTextUREmailId).isEmpty());
        assertEquals("Bengaluru", text(profile, R.id.registeredRPO));
        assertEquals("ASHA", text(profile, R.id.editTextURGivenName));
        // The date of birth is shown day first, with slashes.
        assertEquals("05/03/1990", text(profile, R.id.dpResult));
        assertEquals(LOGIN_ID, text(profile, R.id.editTextUREmailId));
        type(profile, R.id.editTextUREmailId, "asha@mail");
        click(profile, R.id.buttonSubmit);
        // An e-mail without a domain ending is refused on screen.
        assertEquals("Please enter valid Email Id", error(profile, R.id.editTextUREmailId));
        type(profile, R.id.editTextUREmailId, "asha.r@example.org");
        click(profile, R.id.buttonSubmit);
        assertEquals("Your profile has been updated successfully.", message(dialog()));
        // Reopened from the profile screen's own menu, so the check reads the saved value, not the
        // typed one.
        choose(drawer(profile), "Manage Profile");
        ManageProfile again = next(ManageProfile.class);
        waitFor(() -> !text(again, R.id.editTextUREmailId).isEmpty());
        // The saved e-mail is loaded back from the portal.
        assertEquals("asha.r@example.org", text(again, R.id.editTextUREmailId));
    }

    @Test
    public void manageProfileSavesAHintQuestionKeyedApartFromItsText() {
        choose(drawer(login()), "Manage Profile");
        ManageProfile profile = next(ManageProfile.class);
        waitFor(() -> !text(profile, R.id.editTextUREmailId).isEmpty());
        // The hint question fields stay hidden until this control is clicked.
        click(profile, R.id.showHintQuestion);
        select(profile.findViewById(R.id.ListURHintQuestion), "Favourite Food"); // its key is "Food"
        type(profile, R.id.editTextURHintAnswer, "Dosa");
        click(profile, R.id.buttonSubmit);
        // Success shows that the key was sent; the portal accepts only the key, not the text
        // shown.
        assertEquals("Your profile has been updated successfully.", message(dialog()));
    }
}
