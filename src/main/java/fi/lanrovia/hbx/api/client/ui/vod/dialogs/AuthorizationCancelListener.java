/*
 * Stateless handler for the authorization dialog that cancels the dialog on any button, so cancel
 * listeners still run. The single INSTANCE is shared.
 */
package fi.lanrovia.hbx.api.client.ui.vod.dialogs;

import android.content.DialogInterface;

public final class AuthorizationCancelListener implements android.content.DialogInterface.OnClickListener {
    public static final AuthorizationCancelListener INSTANCE = new AuthorizationCancelListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
