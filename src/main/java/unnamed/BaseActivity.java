/*
 * Frame shared by the screens that extend it. onCreate sets the base layout, installs the toolbar
 * without its built-in title, hands content_frame and tv_name to subclasses, and links both menu
 * views to one popup. The popup opens the signed-in screens or calls logout. Logout posts to the
 * server on a background thread. It then returns to the UI thread to clear both cookie stores,
 * reset the AlertHelper session fields and start the login screen in a cleared task.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;
import gov.fenriria.psp.online.secure.ChangePassword;
import gov.fenriria.psp.online.secure.ManageProfile;

import java.net.CookieHandler;
import java.util.HashMap;

/**
 * Shared screen frame: a toolbar with the title (tv_name), the menu (rl_menu, menuDrawer) and a
 * home button (home, hidden until a guest screen shows it); screens inflate into content_frame.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Subclasses add their own layout into this container.
     */
    public ViewGroup contentContainer;
    public TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown in tv_name instead of the action bar's own title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        contentContainer = findViewById(R.id.content_frame);
        titleText = findViewById(R.id.tv_name);
        findViewById(R.id.rl_menu).setOnClickListener(view -> showMenu());
        findViewById(R.id.menuDrawer).setOnClickListener(view -> showMenu());
    }

    /**
     * The signed-in user's menu: applicant home, profile, password and logout.
     */
    private void showMenu() {
        // The popup is anchored to menuDrawer even when rl_menu was the view clicked.
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.menuDrawer));
        Menu menu = popupMenu.getMenu();
        // Item ids 1 to 4 are the values the switch below matches; the fourth argument sets the
        // display order.
        menu.add(Menu.NONE, 1, 1, "Applicant Home");
        menu.add(Menu.NONE, 2, 2, "Manage Profile");
        menu.add(Menu.NONE, 3, 3, "Change Password");
        menu.add(Menu.NONE, 4, 4, "Logout");
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    startActivity(new Intent(this, ApplicantHomeActivity.class));
                    return true;
                case 2:
                    startActivity(new Intent(this, ManageProfile.class));
                    return true;
                case 3:
                    startActivity(new Intent(this, ChangePassword.class));
                    return true;
                case 4:
                    logout();
                    return true;
                default:
                    // Unknown ids are left unhandled.
                    return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Signs out on the server, then forgets the session on the device (both cookie stores and the
     * session flags) and opens the login screen as a new task.
     */
    public void logout() {
        // The URL is built before the thread starts; the post itself is skipped when no baseUrl
        // was set.
        final String logoutUrl = AlertHelper.baseUrl + getString(R.string.logoutUrl);
        // The network call runs off the main thread, because Android rejects network access on the
        // UI thread.
        new Thread(() -> {
            if (AlertHelper.baseUrl != null) {
                NetworkUtils.postForm(logoutUrl, new HashMap<String, String>());
            }
            // Runs once postForm has returned; the local sign-out happens whether or not a post
            // was sent.
            runOnUiThread(() -> {
                CookieHandler cookieHandler = CookieHandler.getDefault();
                // Only a java.net.CookieManager exposes a store to empty; any other default
                // handler is left untouched.
                if (cookieHandler instanceof java.net.CookieManager) {
                    ((java.net.CookieManager) cookieHandler).getCookieStore().removeAll();
                }
                android.webkit.CookieManager.getInstance().removeAllCookies(null);
                AlertHelper.isLoggedIn = false;
                AlertHelper.sharedData = null;
                Intent intent = new Intent(this, ExistingUserLogin.class);
                // NEW_TASK with CLEAR_TASK removes every screen of the task, so Back on the login
                // screen cannot return to a signed-in screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            });
        }).start();
    }
}
