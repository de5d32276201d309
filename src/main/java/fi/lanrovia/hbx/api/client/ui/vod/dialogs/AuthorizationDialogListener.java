/*
 * Positive action of the authorization dialog. It reads the text typed into the held EditText and
 * sends it with the held MediaProvider through the MediaGridFragment's sendAuthorizationForm.
 */
package fi.lanrovia.hbx.api.client.ui.vod.dialogs;

import android.content.DialogInterface;
import android.widget.EditText;

import fi.lanrovia.hbx.api.client.ui.vod.MediaGridFragment;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;

public final class AuthorizationDialogListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final MediaProvider provider;
    public final MediaGridFragment fragment;

    public AuthorizationDialogListener(MediaGridFragment fragment, EditText input, MediaProvider mediaProvider) {
        this.fragment = fragment;
        this.input = input;
        this.provider = mediaProvider;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Read at click time rather than at construction, so the current field contents are sent.
        // An empty field sends an empty string.
        String value = input.getText().toString();
        fragment.sendAuthorizationForm(provider, value);
    }
}
