package gov.fenriria.psp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;
import portal.PortalStandIn;
import unnamed.AlertHelper;
import unnamed.NetworkUtils;
import unnamed.PolicyCookieManager;
import unnamed.SessionStore;

/**
 * Base of the job tests: the portal stand-in of stubs/ runs at the address the app's settings
 * name, fresh for every test, and the app's shared session state starts empty. Screens are
 * opened the way the app opens them: from the intent the previous screen started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    public static final String LOGIN_ID = "asha.rao@example.com";
    public static final String PASSWORD = "Asha@2024";

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalStandIn.start(18765);
    }

    @Before
    public void freshSession() {
        PortalStandIn.reset();
        CookieHandler.setDefault(new PolicyCookieManager(CookiePolicy.ACCEPT_ALL));
        AlertHelper.baseUrl = null;
        AlertHelper.isLoggedIn = false;
        AlertHelper.loginId = null;
        AlertHelper.sharedData = null;
        NetworkUtils.errorMessage = null;
        SessionStore.reset();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper (its clock 100 ms a turn) until cond holds, letting background tasks
     * finish between turns.
     */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen started another one, and opens that one (resumed) from its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        Intent intent = started[0];
        if (intent.getComponent() == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("nothing handles " + intent, info);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    protected static HomePage home() {
        return open(HomePage.class);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Logs the seeded user in through the home tile and the login screen's two steps, and returns
     * the applicant home the login opens.
     */
    protected static ApplicantHomeActivity login() {
        click(home(), R.id.button1);
        ExistingUserLogin login = next(ExistingUserLogin.class);
        type(login, R.id.loginId, LOGIN_ID);
        click(login, R.id.loginButton);
        waitFor(() -> login.findViewById(R.id.captchaRow).getVisibility() == View.VISIBLE);
        type(login, R.id.userPassword, PASSWORD);
        type(login, R.id.captcha, PortalStandIn.captcha());
        click(login, R.id.loginSubmitButton);
        return next(ApplicantHomeActivity.class);
    }

    /** The newest dialog once one is showing. */
    protected static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }
}
