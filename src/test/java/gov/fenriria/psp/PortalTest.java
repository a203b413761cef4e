package gov.fenriria.psp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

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
    /**
     * PORTAL is built from this, so it has to agree with the port in the app's settings.
     */
    public static final int PORT = 18765;
    /** Where the app's settings and the stand-in put the portal. */
    public static final String PORTAL = "http://127.0.0.1:" + PORT + "/AppOnlineProject/";
    /** The dates the screens show. */
    public static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @BeforeClass
    public static void startPortal() throws Exception {
        // Started once per class. freshSession resets its state for each test instead of
        // restarting it.
        PortalStandIn.start(PORT);
    }

    @Before
    public void freshSession() {
        // Portal state, cookies and every static the screens share are reset, so no test starts
        // with the previous test's login.
        PortalStandIn.reset();
        // The new default handler is what HttpURLConnection uses, so earlier session cookies are
        // gone from that store.
        CookieHandler.setDefault(new PolicyCookieManager(CookiePolicy.ACCEPT_ALL));
        AlertHelper.baseUrl = null;
        AlertHelper.isLoggedIn = false;
        AlertHelper.loginId = null;
        AlertHelper.sharedData = null;
        NetworkUtils.errorMessage = null;
        SessionStore.reset();
        PostingWebView.url = PostingWebView.body = null;
    }

    /**
     * For a test class whose spinners call their listener on layout, as on a device, not inside
     * setSelection (Robolectric's own spinner calls it at once, even for the row already selected):
     * {@code @Rule public final TestRule spinners = realSpinnerSelection();}
     */
    protected static TestRule realSpinnerSelection() {
        // Sets the property before each test and clears it after, so it does not leak into classes
        // without the rule.
        return new ExternalResource() {
            @Override
            protected void before() {
                System.setProperty("robolectric.useRealSpinnerSelection", "true");
            }

            @Override
            protected void after() {
                System.clearProperty("robolectric.useRealSpinnerSelection");
            }
        };
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper (its clock 100 ms a turn) until cond holds, letting background tasks
     * finish between turns.
     */
    protected static void waitFor(BooleanSupplier cond) {
        // The limit is real time, not looper time. With 20 ms sleeps there are at most about 750
        // turns, about 75 s on the looper clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first lets posted results such as onPostExecute and toasts run before cond is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return;
            }
            // Checked after cond, so a condition that holds on the last turn still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // A short real sleep gives background threads time between looper turns.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interrupts become a test failure, since waitFor declares no checked exceptions.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen started another one, and opens that one (resumed) from its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> expected) {
        // A one-element array lets the lambda hand the intent out.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent, so each started screen is returned once.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        Intent intent = started[0];
        // An implicit intent is resolved through the package manager to the screen that handles
        // it.
        if (intent.getComponent() == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("nothing handles " + intent, info);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // Fails with both class names rather than building the wrong screen.
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        // setup runs create, start, postCreate, resume and visible, so the screen is resumed.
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
        // A missing view fails here, not later with a NullPointerException.
        assertNotNull(v);
        v.performClick();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Turns the network on (wifi) or off. */
    protected static void network(boolean up) {
        // A null active network is what the app sees as offline. The up case is a connected wifi
        // network.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Clicks the home tile, then the row of the chooser dialog it shows. */
    protected static void tileRow(HomePage home, int tile, int row) {
        // dialog waits until the chooser shows. The row index is also passed as the id.
        click(home, tile);
        ((AlertDialog) dialog()).getListView().performItemClick(null, row, row);
    }

    /** Clicks the home tile and the row of its chooser dialog; returns the screen the row opens. */
    protected static <T extends Activity> T fromTile(HomePage home, int tile, int row, Class<T> screen) {
        tileRow(home, tile, row);
        return next(screen);
    }

    /** The login screen, from the home page's login tile. */
    protected static ExistingUserLogin loginScreen() {
        click(home(), R.id.button1);
        return next(ExistingUserLogin.class);
    }

    /** The login screen's first step: sends the login ID. */
    protected static void enterId(ExistingUserLogin login, String id) {
        type(login, R.id.loginId, id);
        click(login, R.id.loginButton);
    }

    /** Both login steps on the login screen; the caller waits for what follows. */
    protected static void logIn(ExistingUserLogin login, String id, String password) {
        enterId(login, id);
        // The password step appears only once the portal accepted the ID, shown by the captcha row
        // becoming visible.
        waitFor(() -> login.findViewById(R.id.captchaRow).getVisibility() == View.VISIBLE);
        type(login, R.id.userPassword, password);
        // The captcha is read from PortalStandIn, which issued it.
        type(login, R.id.captcha, PortalStandIn.captcha());
        click(login, R.id.loginSubmitButton);
    }

    /**
     * Logs the seeded user in through the home tile and the login screen's two steps, and returns
     * the applicant home the login opens.
     */
    protected static ApplicantHomeActivity login() {
        logIn(loginScreen(), LOGIN_ID, PASSWORD);
        return next(ApplicantHomeActivity.class);
    }

    /** The newest dialog once one is showing. */
    protected static Dialog dialog() {
        // Progress dialogs are skipped, so this waits past a loading spinner to the alert or
        // chooser that follows.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog d) {
        // Fits framework alert dialogs, whose message view has the id android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the newest (framework) alert dialog. */
    protected static void answer(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        // Idles once so what the button's listener posted runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the latest toast has this text. */
    protected static void toast(String text) {
        // Polls, because the toast may come after a background task ends.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The error the field shows. */
    protected static String error(Activity a, int id) {
        // The field must show an error. With none, getError is null and this throws.
        return ((EditText) a.findViewById(id)).getError().toString();
    }

    /** The URL of the first link in the text view. */
    protected static String link(Activity a, int id) {
        TextView v = a.findViewById(id);
        // Takes the first URLSpan. The text must be Spanned and hold at least one link, or this
        // throws.
        return ((Spanned) v.getText()).getSpans(0, v.length(), URLSpan.class)[0].getURL();
    }

    /** Today plus offset days, as the screens show dates. */
    protected static String day(int offset) {
        // Uses the JVM's local date. Negative offsets give past days.
        return DMY.format(LocalDate.now().plusDays(offset));
    }

    /** The labels of the list's items (none while it has no adapter). */
    protected static List<String> labels(AdapterView<?> list) {
        List<String> l = new ArrayList<>();
        Adapter a = list.getAdapter();
        // The null check in the loop condition gives an empty list without an adapter. Labels come
        // from each item's toString.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            l.add(a.getItem(i).toString());
        }
        return l;
    }

    /**
     * Selects the item with this label once the list holds it, and runs the looper a turn (the
     * layout in which a real spinner calls its listener).
     */
    protected static void select(AdapterView<?> list, String label) {
        int[] at = {-1};
        // Polls because items may arrive from a background load. The first matching label wins.
        waitFor(() -> (at[0] = labels(list).indexOf(label)) >= 0);
        list.setSelection(at[0]);
        // Waits for the selection to take. The looper turns in between let a real spinner call its
        // listener.
        waitFor(() -> list.getSelectedItemPosition() == at[0]);
    }

    /** A window the page opens from script shows over it until the page closes it. */
    protected static void popupShowsUntilItCloses(WebView page) {
        // The transport carries the new window back out of onCreateWindow.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Not a dialog, started by a user gesture. A true result means the chrome client made a
        // window.
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, opened));
        WebView window = transport.getWebView();
        // isShown requires the window to be attached and visible up its parents.
        assertTrue(window.isShown());
        shadowOf(window).getWebChromeClient().onCloseWindow(window);
        // Closing must take the window off its parent.
        assertNull(window.getParent());
    }

    /**
     * Opens the home tile's web screen and checks that it loads PORTAL + path, stays there, and
     * sends a logged-out user to the login screen with the reason as a toast.
     */
    protected static void webPageSendsLoggedOutUserToLogin(int tile, Class<? extends Activity> screen, String path) {
        click(home(), tile);
        WebView web = next(screen).findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(PORTAL + path, page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A normal page finishing must start no screen.
        client.onPageFinished(web, page);
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The logout page blanks the web view and opens login with the multiple-logins toast.
        client.onPageFinished(web, PORTAL + "mobileLogoutAction");
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        next(ExistingUserLogin.class);
        assertEquals("You have been logged out. Multiple logins for a single user are not allowed.", ShadowToast.getTextOfLatestToast());

        // The welcomeLink page also sends to login, the message ending with that page's URL.
        client.onPageFinished(web, PORTAL + "welcomeLink");
        next(ExistingUserLogin.class);
        assertEquals("User is not logged in." + PORTAL + "welcomeLink", ShadowToast.getTextOfLatestToast());
    }

    /** Measures and lays out the view 480 wide and this tall. */
    protected static void layout(View v, int height) {
        // EXACTLY specs force 480 by height whatever the layout params say.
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
        // Rows arrive after a background load, so an empty worklist times out here.
        waitFor(() -> !w.worklistItems.isEmpty());
        return w;
    }

    /** The bound row of the ARN (the list laid out so that every row binds). */
    protected static ArnListAdapter.ArnViewHolder row(UserWorklist w, String arn) {
        RecyclerView list = w.findViewById(R.id.arnListView);
        // 20000 px tall so every row binds. A shorter list binds only the visible rows and could
        // miss later ARNs.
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
        // The menu button shows only once the row's details are open, so the ARN text is clicked
        // first when it is hidden.
        if (h.menuButton.getVisibility() != View.VISIBLE) {
            h.arnText.performClick();
        }
        h.menuButton.performClick();
        // The action menu is the latest popup window, its content a ListView.
        return (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    protected static List<String> titles(ListView menu) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The popup adapter's items are MenuItems.
            t.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return t;
    }

    protected static void choose(ListView menu, String title) {
        int i = titles(menu).indexOf(title);
        // The title in the message names the entry that was not found.
        assertTrue(title, i >= 0);
        // The row index is also passed as the id.
        menu.performItemClick(null, i, i);
    }
}
