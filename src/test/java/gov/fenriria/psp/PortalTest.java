package gov.fenriria.psp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import gov.fenriria.psp.online.secure.UserWorklist;
import portal.PortalStandIn;
import unnamed.AlertHelper;
import unnamed.ArnListAdapter;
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

    protected static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Measures and lays out the view 480 wide and this tall. */
    protected static void layout(View v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, height);
    }

    /** Logs in, opens View applications and returns the worklist once its rows arrived. */
    protected static UserWorklist worklist() {
        click(login(), R.id.button3);
        return loaded(next(UserWorklist.class));
    }

    protected static UserWorklist loaded(UserWorklist w) {
        waitFor(() -> !w.worklistItems.isEmpty());
        return w;
    }

    /** The bound row of the ARN (the list laid out so that every row binds). */
    protected static ArnListAdapter.ArnViewHolder row(UserWorklist w, String arn) {
        RecyclerView list = w.findViewById(R.id.arnListView);
        layout(list, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArnListAdapter.ArnViewHolder h = (ArnListAdapter.ArnViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (arn.equals(h.arnNo)) {
                return h;
            }
        }
        throw new AssertionError("no row " + arn);
    }

    /** Opens the row's details and its action menu; returns the menu's list. */
    protected static ListView menu(UserWorklist w, String arn) {
        ArnListAdapter.ArnViewHolder h = row(w, arn);
        if (h.menuButton.getVisibility() != View.VISIBLE) {
            h.arnText.performClick();
        }
        h.menuButton.performClick();
        return (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    protected static List<String> titles(ListView menu) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            t.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return t;
    }

    protected static void choose(ListView menu, String title) {
        int i = titles(menu).indexOf(title);
        assertTrue(title, i >= 0);
        menu.performItemClick(null, i, i);
    }
}
