package gov.fenriria.psp.online.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.GridView;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import unnamed.NetworkUtils;

public class eFormsAndAffadavitsTest extends PortalTest {
    private static final String PDF = "http://127.0.0.1:18765/AppOnlineProject/pdf/";

    private static eFormsAndAffadavits forms() {
        click(home(), R.id.button8);
        return next(eFormsAndAffadavits.class);
    }

    private static void tap(eFormsAndAffadavits forms, int position) {
        GridView grid = forms.findViewById(R.id.grid);
        grid.performItemClick(null, position, position);
    }

    /** The URL of the newest download request, after checking it is served as a PDF. */
    private static String downloaded(int count) throws Exception {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(count, shadowOf(dm).getRequestCount());
        String url = shadowOf(shadowOf(dm).getRequest(count - 1)).getUri().toString();
        try (InputStream in = NetworkUtils.openStream(url)) {
            assertEquals("%PDF", new String(in.readNBytes(4)));
        }
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        return url;
    }

    @Test
    public void downloadsTappedFormsWithPermission() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        eFormsAndAffadavits forms = forms();
        tap(forms, 0);
        assertEquals(PDF + "AnnexureA.pdf", downloaded(1));
        tap(forms, 7);
        assertEquals(PDF + "AuthorityLetter.pdf", downloaded(2));
    }

    @Test
    public void asksForPermissionThenDownloads() throws Exception {
        eFormsAndAffadavits forms = forms();
        tap(forms, 3);
        String[] asked = shadowOf(forms).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());
        shadowOf(app()).grantPermissions(asked);
        forms.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PDF + "AnnexureF.pdf", downloaded(1));
    }
}
