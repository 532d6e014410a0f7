/*
 * Home screen offering the local documents and two cloud locations, Dropbox and Drive. Choosing a
 * linked location sets it in the shared FileManager and finishes this screen. For an unlinked
 * account the link flow starts instead, with request code 9 for Dropbox and 10 for Drive, and
 * onActivityResult completes it. While the screen is resumed, refreshButtons updates the status
 * icons and posts a RefreshButtonsTask 1000 ms ahead; onPause removes it with all other handler
 * callbacks. Helper tasks and listeners reach private members through the static accessors at the
 * end.
 */
package net.ia.iawriter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import unnamed.BackKeyHandler;
import unnamed.CloudAccount;
import unnamed.CompatActivity;
import unnamed.ConfirmDialog;
import unnamed.DriveLongClickListener;
import unnamed.DriveReconnectListener;
import unnamed.DropboxLongClickListener;
import unnamed.DropboxUnlinkListener;
import unnamed.FileManager;
import unnamed.GestureListener;
import unnamed.HomeTextTask;
import unnamed.RefreshButtonsTask;
import unnamed.Styler;
import unnamed.ToolbarCallbacks;

/**
 * The matching activity for the home screen
 *
 */
public class HomeActivity extends CompatActivity implements BackKeyHandler, ToolbarCallbacks {
    /**
     * Styler applying the app's fonts to the buttons
     */
    private Styler viewStyler;

    /**
     * Gives access to the storage locations and their accounts
     */
    private FileManager storage;

    /**
     * The application instance holding the shared state
     */
    private WriterApplication app;
    
    /**
     * Click counter for the easter egg
     */
    private int touchCount = 0;

    /**
     * Handler for posted and delayed UI updates
     */
    private Handler handler;

    /**
     * Detect the swipe to the left that triggers closing the current view
     */
    private GestureDetector gestureDetector;

    /**
     * Refresh the status of the buttons linked to Dropbox and Drive,
     * and schedule the next refresh
     */
    private void refreshButtons() {
        updateServiceButton(
                R.id.button_dropbox_files,
                R.drawable.ic_dropbox,
                "dropbox"
        );
        updateServiceButton(
                R.id.button_drive_files,
                R.drawable.ic_drive,
                "drive"
        );

        // The delayed task sits on the handler, so onPause's removeCallbacksAndMessages drops it
        // and no refresh stays queued while paused.
        RefreshButtonsTask refreshTask = new RefreshButtonsTask(this);
        handler.postDelayed(refreshTask, 1000);
    }

    /**
     * The right-hand icon shows the account state: none when linked and synced, a syncing icon
     * while linked but not yet synced, and a disconnected icon when the account is missing or not
     * linked; the service icon always stays on the left.
     */
    private void updateServiceButton(int buttonID, int icon, String account) {
        CloudAccount cloud;
        cloud = storage.getAccount(account);
        if (cloud != null && cloud.isLinked()) {
            if (!cloud.isSynced()) {
                ((Button) findViewById(buttonID)).setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.ic_syncing, 0);
            } else {
                ((Button) findViewById(buttonID)).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            }

        } else {
            ((Button) findViewById(buttonID)).setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.ic_disconnected, 0);
        }
    }
    /**
     * Finishes the home screen with the slide-right-in and slide-left-out transition.
     */
    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onPathSelected(String path) {
        // Posted so HomeTextTask runs after the current callback returns; onPause removes it if it
        // is still pending.
        HomeTextTask open = new HomeTextTask(this, path);
        handler.post(open);
    }

    @Override
    public boolean onNavigateBack() {
        closeWithAnimation();
        return true;
    }

    @Override
    public boolean onNavigateHome() {
        // Returns false, reporting the home action as not handled here.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches pass through the gesture detector first; an event it consumes never reaches the
        // views.
        boolean r = false;

        if (this.gestureDetector != null) {
            r = this.gestureDetector.onTouchEvent(ev);
        }

        return (r || super.dispatchTouchEvent(ev));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean r = false;

        if (this.gestureDetector != null) {
            r = this.gestureDetector.onTouchEvent(event);
        }

        return (r || super.onTouchEvent(event));
    }

    public void documentsClick(View v) {
        // Local documents need no link, so the location is set and the screen closes at once.
        storage.setCurrentLocation("documents");
        closeWithAnimation();
    }

    public void driveClick(View v) {
        // Linked: switch to Drive and close. Unlinked: start the link flow with request code 10,
        // which onActivityResult completes. A missing account does nothing.
        CloudAccount account = storage.getAccount("drive");
        if (account != null && account.isLinked()) {
            storage.setCurrentLocation("drive");
            closeWithAnimation();
        } else if (account != null) {
            account.startLink(this, 10);
        }
    }
    
    public void dropboxClick(View v) {
        // Same as driveClick, for Dropbox with request code 9.
        CloudAccount account = storage.getAccount("dropbox");
        if (account != null && account.isLinked()) {
            storage.setCurrentLocation("dropbox");
            closeWithAnimation();
        } else if (account != null) {
            account.startLink(this, 9);
        }
    }

    private void linkDropbox() {
        // A linked or missing account gets a confirm dialog whose OK button runs
        // DropboxUnlinkListener; an unlinked account starts linking with request code 9.
        CloudAccount account = storage.getAccount("dropbox");
        if (account == null || account.isLinked()) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setDialogTitle(R.string.unlink_title);
            dialog.setDialogMessage(getResources().getString(R.string.unlink_dropbox_text));
            dialog.setCancelButton(R.string.button_cancel, null);
            dialog.setConfirmButton(R.string.button_ok, new DropboxUnlinkListener(this));
            dialog.show();
        } else {
            account.startLink(this, 9);
        }
    }

    private void linkDrive() {
        // Same shape as linkDropbox, but the dialog offers reconnecting through
        // DriveReconnectListener, and linking uses request code 10.
        CloudAccount account = storage.getAccount("drive");
        if (account == null || account.isLinked()) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setDialogTitle(R.string.reconnect_title);
            dialog.setDialogMessage(getResources().getString(R.string.unlink_drive_text));
            dialog.setCancelButton(R.string.button_cancel, null);
            dialog.setConfirmButton(R.string.button_ok, new DriveReconnectListener(this));
            dialog.show();
        } else {
            account.startLink(this, 10);
        }
    }

    @Override
    public boolean isPanEnabled() {
        return false;
    }

    @Override
    public boolean isOptionsEnabled() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 9 and 10 are the link requests started on this screen; any other result goes to
        // super.
        if (requestCode == 9 || requestCode == 10) {
            CloudAccount cloud;
            if (requestCode == 9) {
                cloud = storage.getAccount("dropbox");
            } else {
                cloud = storage.getAccount("drive");
            }

            if (cloud != null) {
                // RESULT_OK completes the link, and any other result code, including a cancel,
                // aborts it.
                if (resultCode == Activity.RESULT_OK) {
                    cloud.finishLink();
                } else {
                    cloud.cancelLink();
                }
                // The matching button is updated right away instead of waiting for the next
                // refresh.
                if (requestCode == 9) {
                    updateServiceButton(
                        R.id.button_dropbox_files,
                        R.drawable.ic_dropbox,
                        "dropbox"
                    );
                } else {
                    updateServiceButton(
                        R.id.button_drive_files,
                        R.drawable.ic_drive,
                        "drive"
                    );
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing the home screen.
        this.moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_writer_home_screen);

        this.gestureDetector = new GestureDetector(
            this,
            new GestureListener(this)
        );


        app = (WriterApplication) getApplication();
        viewStyler = app.viewStyler;


        storage = app.storage;
        Button dropbox = (Button) findViewById(R.id.button_dropbox_files);
        Button drive = (Button) findViewById(R.id.button_drive_files);

        viewStyler.applyFont(
            (Button) findViewById(R.id.button_local_files)
        );
        viewStyler.applyFont(dropbox);
        viewStyler.applyFont(drive);

        // Allow to link by long click on button
        dropbox.setOnLongClickListener(new DropboxLongClickListener(this));
        drive.setOnLongClickListener(new DriveLongClickListener(this));

        // The handler is created on the main thread and carries the delayed refresh and the posted
        // HomeTextTask.
        this.handler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The bus registration is paired with onResume, so events reach this screen only while it
        // is resumed.
        this.app.bus.unregister(this);
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.app.bus.register(this, true);

        // Starts the icon refresh cycle that onPause stops.
        this.refreshButtons();
    }

    /**
     * On the third touch, hands the styler's text to the editor and
     * closes the home screen
     *
     * @param v The touched view
     */
    public void onTouchCount(View v) {
        // The counter is never reset, so only the third touch in this instance's lifetime triggers
        // the action; later touches do nothing.
        this.touchCount += 1;

        switch (this.touchCount) {
        case 3:
            this.app.setPendingText(viewStyler.getDemoText());
            // Makes FileListActivity close itself on its next resume, where onResume checks and
            // clears this flag.
            this.app.skipNextResume = true;

            this.closeWithAnimation();
        }
    }

    // Accessors used by the tasks and listeners working on this activity

    public static void linkDropbox(HomeActivity activity) {
        activity.linkDropbox();
    }

    public static void updateServiceButton(HomeActivity activity, int buttonID, int icon, String account) {
        activity.updateServiceButton(buttonID, icon, account);
    }

    public static void linkDrive(HomeActivity activity) {
        activity.linkDrive();
    }

    public static void refreshButtons(HomeActivity activity) {
        activity.refreshButtons();
    }

    public static FileManager getStorage(HomeActivity activity) {
        return activity.storage;
    }

    public static WriterApplication getApp(HomeActivity activity) {
        return activity.app;
    }
}
