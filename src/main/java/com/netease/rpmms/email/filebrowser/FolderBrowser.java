/*
 * Folder picker that returns the chosen folder to its caller as a file Uri. The two action methods
 * start the same screen under different request codes, so the caller can tell the mail case from
 * the IM case. onCreate opens external storage, or the folder saved in the instance state, through
 * browseTo. browseTo refreshes mCurrentFolder, the path text, and mItems with their adapter.
 * onListItemClick maps a row back to mItems and browses into it, and the OK and cancel buttons end
 * the screen with or without the folder.
 */
package com.netease.rpmms.email.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms16.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user pick a folder (for the mail or IM archive). The chosen folder goes back as the
 * result's data, a file Uri whose path is the folder's path.
 */
public class FolderBrowser extends ListActivityEx implements View.OnClickListener {
    public static final int REQUEST_CODE_EMAIL_FOLDER = 10;
    public static final int REQUEST_CODE_IM_FOLDER = 11;

    /**
     * Shown as the first row when the current folder has a parent, and taken by onListItemClick as
     * "go up".
     */
    private static final String UP_FOLDER = "..";
    private static final String STATE_FOLDER = "folder";

    private TextView mPathView;
    private File mCurrentFolder;
    /**
     * Row i of the list is mItems.get(i), because the adapter is built over this list.
     */
    private ArrayList<String> mItems = new ArrayList<String>();

    public static void actionEmailFolderBrowser(Activity fromActivity) {
        Intent i = new Intent(fromActivity, FolderBrowser.class);
        fromActivity.startActivityForResult(i, REQUEST_CODE_EMAIL_FOLDER);
    }

    public static void actionIMFolderBrowser(Activity fromActivity) {
        Intent i = new Intent(fromActivity, FolderBrowser.class);
        fromActivity.startActivityForResult(i, REQUEST_CODE_IM_FOLDER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        setTitle(R.string.files_browser_activity_label);
        mPathView = (TextView)findViewById(R.id.path);
        ((Button)findViewById(R.id.btn_path_ok)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_path_cancel)).setOnClickListener(this);

        File folder = Environment.getExternalStorageDirectory();
        // Reopens the folder that was shown before the activity was recreated.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_FOLDER) != null) {
            folder = new File(savedInstanceState.getString(STATE_FOLDER));
        }
        browseTo(folder);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FOLDER, mCurrentFolder.getAbsolutePath());
    }

    /**
     * Shows the sub-folders of the folder, with ".." first when it has a parent.
     */
    private void browseTo(File folder) {
        mCurrentFolder = folder;
        mPathView.setText(folder.getAbsolutePath());
        mItems.clear();
        // The filesystem root has no parent, so it gets no ".." row.
        if (folder.getParentFile() != null) {
            mItems.add(UP_FOLDER);
        }
        // listFiles gives null for a folder that cannot be read, leaving only the ".." row.
        File[] files = folder.listFiles();
        if (files != null) {
            ArrayList<String> names = new ArrayList<String>();
            for (File file : files) {
                // Plain files and hidden folders are left out, so only visible folders can be
                // picked.
                if (file.isDirectory() && !file.isHidden()) {
                    names.add(file.getName());
                }
            }
            String[] sorted = names.toArray(new String[names.size()]);
            // Sorting ignores case, so "b", "A", "c" are shown as "A", "b", "c".
            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            mItems.addAll(Arrays.asList(sorted));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                mItems));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String name = mItems.get(position);
        if (UP_FOLDER.equals(name)) {
            // The parent is never null here, because ".." is only listed when getParentFile
            // returned one.
            browseTo(mCurrentFolder.getParentFile());
        } else {
            browseTo(new File(mCurrentFolder, name));
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_path_ok:
                Intent data = new Intent();
                // The caller reads the folder from the Uri path; the request code tells it which
                // archive the folder is for.
                data.setData(Uri.fromFile(mCurrentFolder));
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.btn_path_cancel:
                // Cancel returns no data.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
