/*
 * Posts a form through the parent task and, on a 200 response, stores the returned access_token
 * for the reader's host as a context token.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;

import androidx.annotation.NonNull;

import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm;

public class PostConditionalAuthFormTask extends PostFormAsyncHalContentTask {

    public PostConditionalAuthFormTask(@NonNull Context context, int taskID) {
        super(context, taskID);
    }

    public PostConditionalAuthFormTask(@NonNull AsyncHALContentTaskBaseCallbacks callbacks, int taskID) {
        super(callbacks, taskID);
    }

    @Override
    public Void doInBackground(IntentForm... form) {
        super.doInBackground(form);

        // Any status other than 200 leaves stored tokens untouched. The token is read from the
        // "access_token" property of the response representation.
        if (200 == getLastResponseCode()) {
            String accessToken = (String) getTaskRR().getProperties().get("access_token");
            getMHalReader().storeContextToken(getMHalReader().getHost(), accessToken, true);
        }

        return null;
    }
}
