/*
 * Checks the home page: each tile opens its screen, an offline tap is refused, back asks before
 * exiting, and a night-mode switch rebuilds the page. Tiles that open a screen directly are
 * clicked; the button3 and button7 tiles offer rows, picked through tileRow, each opening its own
 * screen. started() reads the last start request and names its target class, resolving implicit
 * intents through the manifest, so explicit and implicit starts are checked the same way.
 */
package gov.fenriria.psp.online.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.advisor.DocumentAdvisorActivity;
import gov.fenriria.psp.online.availability.CheckAvailability;
import gov.fenriria.psp.online.contact.ContactUs;
import gov.fenriria.psp.online.faq.FAQ;
import gov.fenriria.psp.online.fee.CalculateFee;
import gov.fenriria.psp.online.feedback.FeedbackActivity;
import gov.fenriria.psp.online.forms.eFormsAndAffadavits;
import gov.fenriria.psp.online.locate.LocateDPCHome;
import gov.fenriria.psp.online.locate.LocateMissionHome;
import gov.fenriria.psp.online.locate.LocatePOHome;
import gov.fenriria.psp.online.locate.LocatePSHome;
import gov.fenriria.psp.online.locate.LocatePSKHome;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import gov.fenriria.psp.online.registration.UserRegistrationHomeActivity;
import gov.fenriria.psp.online.status.applicant.ApplicationStatusTrackerHome;
import gov.fenriria.psp.online.status.rti.RTIStatusTrackerHome;

public class HomePageTest extends PortalTest {
    /** The screen the last start resolves to, through the manifest for implicit actions. */
    private static String started() {
        // Takes the oldest start request not yet read, so each call right after a click reads that
        // click's start.
        Intent i = shadowOf(app()).getNextStartedActivity();
        // An explicit intent names its class; an implicit action has no component and is resolved
        // against the manifest instead.
        return i.getComponent() != null ? i.getComponent().getClassName()
                : app().getPackageManager().resolveActivity(i, 0).activityInfo.name;
    }

    @Test
    public void everyTileOpensItsScreen() {
        HomePage home = home();
        // button3 and button7 are left out here because they open a list of rows, checked in the
        // loops below.
        int[] tiles = {R.id.button1, R.id.button2, R.id.button4, R.id.button5, R.id.button6, R.id.button8,
                R.id.button9, R.id.button10, R.id.button11};
        Class<?>[] screens = {ExistingUserLogin.class, UserRegistrationHomeActivity.class, CheckAvailability.class,
                DocumentAdvisorActivity.class, CalculateFee.class, eFormsAndAffadavits.class, FAQ.class, ContactUs.class,
                FeedbackActivity.class};
        // tiles and screens pair up by index, so the two arrays must keep the same order and
        // length.
        for (int i = 0; i < tiles.length; i++) {
            click(home, tiles[i]);
            assertEquals(screens[i].getName(), started());
        }
        Class<?>[] trackers = {ApplicationStatusTrackerHome.class, RTIStatusTrackerHome.class};
        for (int row = 0; row < trackers.length; row++) {
            // Row 0 of the button3 tile opens the applicant tracker and row 1 the RTI tracker.
            tileRow(home, R.id.button3, row);
            assertEquals(trackers[row].getName(), started());
        }
        Class<?>[] locators = {LocatePOHome.class, LocatePSKHome.class, LocateDPCHome.class, LocatePSHome.class,
                LocateMissionHome.class};
        for (int row = 0; row < locators.length; row++) {
            // The locate tile's rows run post office, PSK, DPC, police station, mission, in that
            // order.
            tileRow(home, R.id.button7, row);
            assertEquals(locators[row].getName(), started());
        }
    }

    @Test
    public void offlineTileSaysSoAndBackAsksToExit() {
        HomePage home = home();
        // With the network off, a tile that needs it only shows a toast.
        network(false);
        click(home, R.id.button6);
        assertEquals("CONNECTION UNAVAILABLE !", ShadowToast.getTextOfLatestToast());
        // Null means no screen was started by the tap.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Back on the home page shows an exit question instead of closing at once.
        home.onBackPressed();
        assertEquals("Do you want to Exit?", message(dialog()));
    }

    @Test
    public void nightModeSwitchRecreatesHomePage() {
        // Built by hand rather than through home(), so the controller can deliver the
        // configuration change.
        ActivityController<HomePage> home = Robolectric.buildActivity(HomePage.class).setup();
        // Copies the current configuration, so only the ui mode changes.
        Configuration night = new Configuration(home.get().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // Delivers the change as the system would; the page is expected to be recreated rather
        // than break.
        home.configurationChange(night);
        // The rebuilt page still has its tiles, which shows the layout was set again after the
        // change.
        assertNotNull(home.get().findViewById(R.id.button1));
    }
}
