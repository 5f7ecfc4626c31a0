/*
 * Navigation is a loop between fill and onListItemClick. fill lists one folder into a new adapter.
 * A click on a folder row, the parent row included, makes that folder currentDir and calls fill
 * again, while a click on a file row ends the activity. currentDir is the state the two share, and
 * the result's folder path is read from it rather than from the clicked row.
 */
package ru.talmelia.MirageInformer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Picks a file from the external storage. A folder lists its folders first, then its files, after
 * an entry for the parent folder. Choosing a folder opens it; choosing a file returns RESULT_OK
 * with its name in "GetFileName" and its folder's absolute path in "GetPath".
 */
public class FileChooser extends ListActivity {

    /**
     * Top of the navigation: fill adds no parent row when it lists this folder, so the user cannot
     * climb above it. It is set once, in onCreate.
     */
    private File rootDir;
    /**
     * The folder the list shows. onListItemClick updates it before calling fill and reads it for
     * the result's path.
     */
    private File currentDir;
    /**
     * Replaced by every fill. onListItemClick maps a click position to an Item through it; below
     * the root, position 0 is the parent row.
     */
    private FileArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootDir = Environment.getExternalStorageDirectory();
        currentDir = rootDir;
        fill(currentDir);
    }

    private void fill(File folder) {
        setTitle("Папка: " + folder.getName());

        List<Item> folders = new ArrayList<Item>();
        List<Item> files = new ArrayList<Item>();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        // listFiles gives null for a folder that cannot be read, which leaves the list with only
        // the parent row.
        File[] entries = folder.listFiles();

        if (entries != null) {
            for (File entry : entries) {
                String date = dateFormat.format(new Date(entry.lastModified()));
                if (entry.isDirectory()) {
                    File[] inside = entry.listFiles();
                    // A subfolder that cannot be read shows 0 elements instead of breaking the
                    // listing.
                    int count = (inside == null) ? 0 : inside.length;
                    folders.add(new Item(entry.getName(), "Элементов: " + count, date, entry.getAbsolutePath(), "directory_icon"));
                } else {
                    files.add(new Item(entry.getName(), "Байт: " + entry.length(), date, entry.getAbsolutePath(), "file_icon"));
                }
            }
        }
        // Each list is sorted separately and files are appended after folders, so folders stay
        // first whatever their names.
        Collections.sort(folders);
        Collections.sort(files);
        folders.addAll(files);

        // The storage root has no way up.
        if (!folder.equals(rootDir))
            folders.add(0, new Item("..", "Родительская папка", "", folder.getParent(), "directory_icon"));

        adapter = new FileArrayAdapter(this, R.layout.file_view, folders);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Item item = adapter.getItem(position);
        File file = new File(item.getPath());

        // The parent row's path comes from folder.getParent(), a directory, so it takes this
        // branch too.
        if (file.isDirectory()) {
            currentDir = file;
            fill(currentDir);
        } else {
            Intent intent = new Intent();
            intent.putExtra("GetFileName", item.getName());
            // currentDir is the folder in which the clicked file row was listed.
            intent.putExtra("GetPath", currentDir.getAbsolutePath());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
