/*
 * Guards collaboration sharing behind a store purchase. isUnlocked asks StoreBilling about the
 * unlock product, and showPrompt offers to buy it in a dialog, handing control to the Listener
 * only after the purchase reports success. isAvailable always answers true.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import billing.StoreBilling;

import net.ia.iawriter.R;

/**
 * Decides whether the editor may share a text for collaboration. Sharing is offered to every user;
 * the editor signs a signed-out user in first. The first shared text is free; beyond that it needs
 * the collaboration unlock bought in the store.
 */
public class CollaborationGate {

    public interface Listener {
        void onCollaborateSelected();
    }

    private static final String UNLOCK_SKU = "collaboration_unlock";

    /**
     * Both the dialog and the purchase flow run against this activity.
     */
    private final Activity activity;

    public CollaborationGate(Activity activity) {
        this.activity = activity;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isUnlocked() {
        return StoreBilling.isPurchased(UNLOCK_SKU);
    }

    /**
     * Offers the unlock; the listener is called only once the purchase has gone through.
     */
    public void showPrompt(final Listener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.collaboration_unlock_title);
        builder.setMessage(R.string.collaboration_unlock_text);
        // With a null listener, Cancel only closes the dialog and the caller's listener is never
        // called.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.collaboration_unlock_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The purchase result is read as a boolean right after the click; on false nothing
                // more happens, and the button has already closed the dialog.
                if (StoreBilling.purchase(activity, UNLOCK_SKU)) {
                    listener.onCollaborateSelected();
                }
            }
        });
        builder.show();
    }
}
