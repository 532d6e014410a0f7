/*
 * Hosts the file list screen, which shows one of three fragments in R.id.fragment_container: the
 * file system list, the Document fragment for one file system, or the collaboration list.
 * application.fileListMode records which one is current, and onResume keeps or rebuilds the
 * fragment from it, so each path that switches screens sets the mode first. Entering a file system
 * goes through onEnterFileSystem, which may first ask for a permission, start a login or launch
 * the system document picker. The answers come back in onRequestPermissionsResult,
 * onActivityResult or, for the "dropbox" login, the next onResume via dropboxPending, and continue
 * to openFileSystem, the editor or a load of external files.
 */
package net.ia.iawriter.filelist;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.filesystem.FileInfo;

import unnamed.CollaborationListFragment;
import unnamed.Document;
import unnamed.FileSystem;
import unnamed.FileSystemFragment;
import unnamed.FileSystemManager;
import unnamed.LoadExternalFilesTask;
import unnamed.PinGuardActivity;
import unnamed.Refreshable;
import unnamed.SwipeGestureListener;

public class FileListActivity extends PinGuardActivity implements FileSystemFragment.OnEnterFileSystemListener,
        Refreshable, SwipeGestureListener.SwipeListener {

    private WriterApplication application;
    /**
     * Theme picked in onCreate; onResume compares it with the current setting and recreates the
     * activity when they differ.
     */
    private int themeResId;
    private FileSystemManager fileSystemRegistry;
    private Tracker analytics;
    private Handler handler;

    /**
     * Tracks the fragment in the container so back presses can be routed to it; onResume reads it
     * back from the fragment manager after recreation.
     */
    private Fragment currentFragment;

    /**
     * Null while horizontal swipes are off; onResume creates or clears it on every resume.
     */
    private GestureDetector gestureDetector = null;

    /**
     * Set when a "dropbox" login starts; the next onResume checks and clears it, then opens that
     * file system if the connection now works.
     */
    private boolean dropboxPending = false;

    /**
     * Scans the parallel arrays from the permission callback and returns true only if the named
     * permission appears with PERMISSION_GRANTED; empty arrays give false.
     */
    private boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for(int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            int result = grantResults[i];
            if (perm.equals(permission) && result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public void openFileSystem(String fileSystem) {
        // "firebase" needs no connection and goes straight to the collaboration list with mode 4.
        if(fileSystem.equals("firebase")) {
            application.fileListMode = 4;
            currentFragment = new CollaborationListFragment();
        }
        else {
            FileSystem fs = fileSystemRegistry.getFileSystem(fileSystem);

            // Without a connection a login is started and the method returns with the fragment
            // unchanged; the screen only changes when a later callback calls this method again.
            // Names other than "dropbox" and "drive" just return.
            if(!fs.ensureConnected()) {
                application.otherActivityStarted = true;
                if(fileSystem.equals("dropbox")) {
                    dropboxPending = true;
                    fs.login(this, 9);
                }
                else if(fileSystem.equals("drive")) {
                    fs.login(this, 10);
                }
                return;
            }

            // onResume uses fileListMode to pick the fragment: 2 or 3 keeps the browser, 4 or 5 the
            // collaboration list, anything else the file system list. It must be set before the
            // swap so a later resume keeps this screen.
            application.fileListMode = 2;
            fileSystemRegistry.setFileSystem(fileSystem);
            // Each file system opened here starts at its root directory.
            fileSystemRegistry.setDirectory("/");

            currentFragment = new Document();
        }

        // Shared by both branches; replace drops whatever fragment held the container.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, currentFragment);
        ft.commit();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onEnterFileSystem(String fileSystem) {
        // The event action is the name with its first letter upper-cased, e.g. "drive" becomes
        // "Drive", so the name must be non-empty.
        analytics.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(fileSystem.substring(0, 1).toUpperCase() + fileSystem.substring(1))
                .build());

        // Cases that return hand off to a later callback; cases that break, and any other name,
        // fall through to openFileSystem.
        switch(fileSystem) {
            case "external":
                // Request 13 is answered in onRequestPermissionsResult, which loads external files
                // instead of calling openFileSystem.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    application.otherActivityStarted = true;
                    ActivityCompat.requestPermissions(this,
                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 13);
                    return;
                }
                break;
            case "drive":
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    // The explanation dialog is posted to the handler, so it is built after the
                    // current call returns.
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FileListActivity.this);
                            Spannable title = new SpannableString(getText(R.string.drive_permission_title));
                            // The styled title is only applied on API 16 and above; older versions
                            // show the plain text.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                title.setSpan(
                                        new TextAppearanceSpan(FileListActivity.this, R.style.DialogTitle),
                                        0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            builder.setTitle(title);
                            builder.setMessage(R.string.drive_permission_explanation);
                            builder.setNegativeButton(R.string.button_cancel, null);
                            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    application.otherActivityStarted = true;
                                    // Request 12 comes back in onRequestPermissionsResult and
                                    // opens "drive" if granted.
                                    ActivityCompat.requestPermissions(FileListActivity.this,
                                            new String[]{ Manifest.permission.GET_ACCOUNTS }, 12);
                                }
                            });
                            builder.show();
                        }
                    };
                    handler.post(action);
                    return;
                }
                break;
            case "saf": {
                // startActivityForResult throws when no app handles the intent, and the catch
                // turns that into a toast.
                try {
                    application.otherActivityStarted = true;

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // setType gives one type, while EXTRA_MIME_TYPES widens the picker to the
                    // listed plain text and Markdown variants.
                    intent.setType("text/markdown");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES,
                            new String[]{"text/plain", "text/markdown", "application/mmd", "application/readme",
                            "application/md", "application/mdown", "application/markdown"});
                    // Request 11 returns to onActivityResult, which opens the picked document in
                    // the editor.
                    startActivityForResult(intent, 11);
                }
                catch(Exception e) {
                    application.showToastFromResource(R.string.no_action_open, Toast.LENGTH_LONG);
                }
                return;
            }
        }
        openFileSystem(fileSystem);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A gesture consumed by the detector is not passed on; otherwise normal dispatch runs.
        boolean handled = (gestureDetector != null) ? gestureDetector.onTouchEvent(event) : false;
        return handled || super.dispatchTouchEvent(event);
    }

    @Override
    public void refresh() {
        // fileListMode 1 makes onResume keep the file system list.
        application.fileListMode = 1;
        currentFragment = new FileSystemFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, currentFragment);
        ft.commit();
    }

    public void openEditor() {
        startActivity(new Intent(this, EditorActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result, before any request code is checked.
        application.setActiveEditor(this);

        // Codes 7000 and 7001 still reach the superclass, then open "drive" only on RESULT_OK.
        if(requestCode == 7000 || requestCode == 7001) {
            super.onActivityResult(requestCode, resultCode, data);
            if(resultCode == RESULT_OK) {
                openFileSystem("drive");
            }
        }
        else if(requestCode == 11 && resultCode == RESULT_OK) {
            // The picked URI becomes the current file before the editor starts; a null intent does
            // nothing.
            if(data != null) {
                Uri uri = data.getData();
                FileInfo fileInfo = new FileInfo(uri);
                fileSystemRegistry.setCurrentFile(fileInfo);
                openEditor();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The Document and collaboration fragments take back presses for their own navigation;
        // only the file system list lets the activity handle back.
        if(currentFragment instanceof Document) {
            ((Document)currentFragment).navigateUp();
        }
        else if(currentFragment instanceof CollaborationListFragment) {
            ((CollaborationListFragment)currentFragment).onBackNavigation();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (WriterApplication) getApplication();
        // Night mode picks Abyss or Night, otherwise Day; onResume recomputes the same choice.
        themeResId = application.isNightMode() ?
                (application.isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight) :
                R.style.WriterAppThemeDay;
        // setTheme must run before setContentView so the layout is inflated with it.
        setTheme(themeResId);

        setContentView(R.layout.activity_file_list);

        this.fileSystemRegistry = application.documentManager;
        this.analytics = application.getTracker();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            actionBar.setHomeAsUpIndicator(backArrow);
        }

        // Created on the main thread in onCreate, so posted dialogs run there.
        this.handler = new Handler();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        application.setActiveEditor(this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 12 belongs to the "drive" account request and 13 to the external storage request.
        if(requestCode == 12) {
            // Drive
            if(isPermissionGranted(permissions, grantResults, Manifest.permission.GET_ACCOUNTS)) {
                openFileSystem("drive");
            }
        }
        else if(requestCode == 13) {
            // External
            if(isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                (new LoadExternalFilesTask(this)).execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Slide-in transition
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);

        // A screen view is sent on every resume.
        this.analytics.setScreenName("FileList");
        this.analytics.send(new HitBuilders.ScreenViewBuilder().build());

        // Swipe left/right gesture detection
        if(application.isHorizontalSwipe()) {
            this.gestureDetector = new GestureDetector(this, new SwipeGestureListener(this));
        }
        else {
            this.gestureDetector = null;
        }

        // Open Dropbox once its login has completed
        if(this.dropboxPending) {
            // Cleared before the connection check, so a failed login is not checked again on later
            // resumes.
            this.dropboxPending = false;

            FileSystem fs = fileSystemRegistry.getFileSystem("dropbox");
            if(fs.ensureConnected()) {
                openFileSystem("dropbox");
            }
        }

        // Fragment selection is skipped when the layout has no container.
        if(findViewById(R.id.fragment_container) != null) {
            // The fragment manager may already hold a fragment after recreation. It is reused when
            // its type matches fileListMode.
            this.currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

            int fileListMode = application.fileListMode;
            Fragment newFragment = null;
            // Modes 2 and 3, modes 4 and 5, and all other values map to the three fragment types;
            // a fragment already of the right type is kept.
            if(fileListMode == 2 || fileListMode == 3) {
                if(!(this.currentFragment instanceof Document)) {
                    newFragment = new Document();
                }
            }
            else if(fileListMode == 4 || fileListMode == 5) {
                if(!(this.currentFragment instanceof CollaborationListFragment)) {
                    newFragment = new CollaborationListFragment();
                }
            }
            else {
                if (!(this.currentFragment instanceof FileSystemFragment)) {
                    newFragment = new FileSystemFragment();
                }
            }

            if(newFragment != null) {
                FragmentTransaction ft;
                // An empty container gets the fragment added with the activity's intent extras as
                // arguments; otherwise the new fragment replaces the old one without arguments.
                if(this.currentFragment == null) {
                    this.currentFragment = newFragment;
                    this.currentFragment.setArguments(getIntent().getExtras());
                    ft = getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.currentFragment);
                }
                else {
                    this.currentFragment = newFragment;
                    ft = getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment);
                }
                ft.commit();
            }
        }

        int currentThemeId = application.isNightMode() ?
                (application.isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight) :
                R.style.WriterAppThemeDay;

        // A theme change recreates the activity so onCreate runs again with the new theme; pending
        // text only opens the editor when the theme is unchanged.
        if(themeResId != currentThemeId) {
            recreate();
        }
        else if(application.hasPendingText()) {
            openEditor();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = (gestureDetector != null) ? gestureDetector.onTouchEvent(event) : false;
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean onSwipeLeft() {
        // Left swipe opens the editor; right swipe acts as back, so it also navigates inside the
        // fragments.
        openEditor();
        return true;
    }

    @Override
    public boolean onSwipeRight() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onSwipeUp() {
        // Vertical swipes are not handled and report false.
        return false;
    }

    @Override
    public boolean onSwipeDown() {
        return false;
    }
}
