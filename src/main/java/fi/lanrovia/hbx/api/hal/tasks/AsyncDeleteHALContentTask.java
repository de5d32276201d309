/*
 * Sends an HTTP DELETE for each given HAL link in order. Only the last response's representation
 * and status code are kept on the task.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;

import androidx.annotation.NonNull;

import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.hal.HalReader;

public class AsyncDeleteHALContentTask extends AsyncHALContentTaskBase<Link> {

    public static final String TAG = AsyncDeleteHALContentTask.class.getSimpleName();
	
    public AsyncDeleteHALContentTask(@NonNull Context context, int taskID) {
		super(context, taskID);
	}

	public AsyncDeleteHALContentTask(@NonNull AsyncHALContentTaskBaseCallbacks callbacks, int taskID) {
		super(callbacks, taskID);
	}

	@Override
	public Void doInBackground(Link... links) {
        // A fresh reader is made for each run and stored on the task, so later steps read the
        // result of this run.
        setMHalReader(new HalReader(getContext(), "xrtv"));
		if (isCancelled())
			return null;
		for(Link link : links){
			setTaskRR(getMHalReader().getHal(HalReader.RequestMethod.DELETE, link.getHref()));
			setLastResponseCode(getMHalReader().getResponseCode());
	        // Cancellation is checked after each delete, so a request already sent completes and
	        // the remaining links are skipped.
	        if (isCancelled())
	            break;
		}
		return null;
	}

}
