/*
 * Stateless dialog button handler that cancels the dialog whichever button was pressed, so the
 * shared INSTANCE can serve any dialog.
 */
package fi.lanrovia.hbx.api.client.ui.radio.dialogs;

import android.content.DialogInterface;

public final class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // cancel() runs any cancel listener set on the dialog before dismissing it, unlike
        // dismiss().
        dialogInterface.cancel();
    }
}
