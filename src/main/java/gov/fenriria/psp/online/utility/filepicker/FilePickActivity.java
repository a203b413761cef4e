/*
 * Lets the user browse external storage and pick one file, which goes back to the caller with
 * RESULT_OK as a SelectedFile under "selectedFile". onCreate reads the optional suffix filter,
 * binds a list whose labels match the entries list position for position, and shows the storage
 * root. showFolder refills both lists for one folder. A click opens the matching File: a folder is
 * entered, while a file ends the screen. Back climbs through parent folders and leaves once the
 * root is reached.
 */
package gov.fenriria.psp.online.utility.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gov.fenriria.psp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.SelectedFile;

/**
 * Lists the subfolders and the files ending in one of the "Suffix" extras of a folder, starting at
 * external storage. Picking a file returns it as the extra "selectedFile".
 */
public class FilePickActivity extends Activity {
    private File root;
    private File folder;
    private String[] suffixes;
    /**
     * Holds the File behind each row in the same order as the adapter's labels, so a clicked
     * position indexes both.
     */
    private final List<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_pick);
        suffixes = getIntent().getStringArrayExtra("Suffix");
        root = Environment.getExternalStorageDirectory();
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = findViewById(R.id.file_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        showFolder(root);
    }

    private void showFolder(File dir) {
        folder = dir;
        ((TextView) findViewById(R.id.file_path)).setText(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        // listFiles gives null when the folder cannot be read; the list then stays empty instead
        // of failing.
        File[] files = dir.listFiles();
        if (files != null) {
            // One sort serves both passes below, so folders come first in path order and matching
            // files follow in path order.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    adapter.add(file.getName() + "/");
                }
            }
            // Second pass: plain files, filtered by suffix; anything that is neither a folder nor
            // a file is never listed.
            for (File file : files) {
                if (file.isFile() && accepts(file.getName())) {
                    entries.add(file);
                    adapter.add(file.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private boolean accepts(String name) {
        // With no "Suffix" extra every file is accepted. With {".pdf"}, "Scan.PDF" matches because
        // both sides are lower-cased before comparing.
        if (suffixes == null) {
            return true;
        }
        for (String suffix : suffixes) {
            if (name.toLowerCase().endsWith(suffix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private void open(File file) {
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            Intent data = new Intent();
            data.putExtra("selectedFile", new SelectedFile(file.getAbsolutePath()));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Back goes up one folder until the start folder, then closes without a result.
     */
    @Override
    public void onBackPressed() {
        // Climbing stops at the start folder, and also at a folder with no parent; either case
        // closes the screen.
        if (!folder.equals(root) && folder.getParentFile() != null) {
            showFolder(folder.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
