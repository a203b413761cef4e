/*
 * Checks the forms grid opened by the home page's button8 tile. A tap on a grid cell queues a PDF
 * download from PORTAL's pdf folder and shows a "Downloading..." toast. With the storage
 * permission granted up front, each tap downloads at once. Without it, the tap first asks for the
 * permission and downloads only once the grant comes back. The download manager's shadow keeps
 * every request in order, so the newest request sits at index count - 1.
 */
package gov.fenriria.psp.online.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class eFormsAndAffadavitsTest extends PortalTest {
    /**
     * Base URL that each form's file name is added to.
     */
    private static final String PDF = PORTAL + "pdf/";

    private static eFormsAndAffadavits forms() {
        // Opens the forms screen from the home page each time, so every test starts on a fresh
        // grid.
        click(home(), R.id.button8);
        return next(eFormsAndAffadavits.class);
    }

    private static void tap(eFormsAndAffadavits forms, int position) {
        GridView grid = forms.findViewById(R.id.grid);
        // Clicks the cell with a null view and the position doubling as the id, which is enough to
        // fire the grid's item-click listener.
        grid.performItemClick(null, position, position);
    }

    /** The URL of the newest download request, after checking the count of requests and the toast. */
    private static String downloaded(int count) {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Counts every request made since the test began, so the second download in a test expects
        // 2, not 1.
        assertEquals(count, shadowOf(dm).getRequestCount());
        // Index count - 1 is the newest request: with count 2 it reads the request queued by the
        // second tap.
        String url = shadowOf(shadowOf(dm).getRequest(count - 1)).getUri().toString();
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        return url;
    }

    @Test
    public void downloadsTappedFormsWithPermission() {
        // Granted before the screen opens, so no permission prompt comes between the tap and the
        // download.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        eFormsAndAffadavits forms = forms();
        tap(forms, 0);
        assertEquals(PDF + "AnnexureA.pdf", downloaded(1));
        // Position 7 is the eighth cell; its file becomes the second request, read back with
        // downloaded(2).
        tap(forms, 7);
        assertEquals(PDF + "AuthorityLetter.pdf", downloaded(2));
    }

    @Test
    public void asksForPermissionThenDownloads() {
        eFormsAndAffadavits forms = forms();
        tap(forms, 3);
        // The tap asked for permissions instead of downloading, and the storage permission comes
        // first in that request.
        String[] asked = shadowOf(forms).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Nothing is queued while the permission is still pending.
        assertEquals(0, shadowOf(dm).getRequestCount());
        shadowOf(app()).grantPermissions(asked);
        // Passes the grant back by hand, as the system would; the tapped form (position 3) then
        // downloads as the first request.
        forms.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PDF + "AnnexureF.pdf", downloaded(1));
    }
}
