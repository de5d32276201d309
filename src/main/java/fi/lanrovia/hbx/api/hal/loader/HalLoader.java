package fi.lanrovia.hbx.api.hal.loader;

import android.app.Activity;

import androidx.loader.content.AsyncTaskLoader;

import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.forms.AuthIntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

/**
 * This class loads a {@link HalRequest}. It loads any type of resource or form submission
 * performed via the HTTP client.
 *
 */
public class HalLoader extends AsyncTaskLoader<HalResponse> {

    public final HalRequest request;
    public final Activity activity;
    public HalResponse<?> result;

    public HalLoader(Activity activity, HalRequest request) {
        super(activity);
        this.activity = activity;
        this.request = Preconditions.checkNotNull(request);
    }

    public static HalLoader from(Activity activity, HalRequest request) {
        return new HalLoader(activity, request);
    }

    /**
     * Runs one request and, when a thenable returns another HalRequest, recurses into it on the
     * same thread. Returns null when the loader is reset or abandoned, or after a 401 signs the
     * user out.
     */
    public final HalResponse<?> executeRequest(HalReader halreader, HalRequest<?> request) {
        // If this loader has been reset or abandoned, don't perform a request at all.
        if (isReset() || isAbandoned()) {
            return null;
        }

        // Execute the wanted request
        ReadableRepresentation hal = null;
        int responseCode = -1;
        switch (request.getMethod()) {
            case POST:
                if (request.getBody().isPresent()) {
                    Object data = request.getBody().get();
                    if (data instanceof IntentForm) {
                        hal = halreader.sendForm((IntentForm) data);
                        responseCode = halreader.getResponseCode();
                        // If successfully logged in, make sure to store stuff for resealing the session later
                        if ((data instanceof AuthIntentForm) && 200 == responseCode) {
                            halreader.storeContextToken(halreader.getHost(), (String) hal.getProperties().get("access_token"), true);
                        }
                    } else {
                    	// Non-form bodies are sent as their toString() text, so the body object
                    	// must render itself as the wire payload.
                    	hal = halreader.postHal(request.getPath(), data.toString());
                    	responseCode = halreader.getResponseCode();
                    }
                } else {
                	// A POST with no body still sends an empty JSON object instead of no content.
                	hal = halreader.postHal(request.getPath(), "{}");
                	responseCode = halreader.getResponseCode();
                }
                break;

            case DELETE:
                hal = halreader.getHal(HalReader.RequestMethod.DELETE, request.getPath());
                responseCode = halreader.getResponseCode();
                break;

            case GET:
                hal = halreader.getHal(request.getPath());
                responseCode = halreader.getResponseCode();
                break;

            default:
                throw new IllegalArgumentException("Unsupported method: " + request.getMethod());
        }

        // Execute transformation of the result or grab the error HAL
        Object data = null;
        ReadableRepresentation errorRR = null;
        // Only a non-null representation is transformed; otherwise data stays null and the
        // reader's error representation is passed along instead.
        if (hal != null) {
            data = request.getTransform().apply(hal);
        } else {
            errorRR = halreader.getErrorResponseRR();
        }

        HalResponse response = HalResponse.from(responseCode, data, errorRR);

        // If sealed and UI still shown, kill it
        if(401 == response.getResponseCode() && activity instanceof TVDataAccessActivity) {
            ((TVDataAccessActivity) activity).signOut();
            return null;
        }

        // See if we want to execute the specified thenable or just return the current result
        if (request.getThenable().isPresent()) {
            // A thenable may return either another HalRequest, which is chained, or any other
            // value, which becomes the body of a new response with the original code and error.
            Object result = request.getThenable().get().apply(response);
            if (result instanceof HalRequest) {
                // If the function produced more HalRequests, execute it...
                return executeRequest(halreader, (HalRequest<?>) result);
            } else {
                // otherwise just return the function result wrapped in the same response code as
                // before.
                return HalResponse.from(response.getResponseCode(), result, errorRR);
            }
        }

        // Return whatever is was that we got.
        return response;
    }

    @Override
    public void deliverResult(HalResponse data) {
        if (isReset() || isAbandoned()) {
            // An async query came in while the loader is stopped. We don't need the result.
            return;
        }
        // Only a started loader delivers, and the same response object is not delivered twice in a
        // row. The result is cached afterwards so onStartLoading can redeliver it.
        if (isStarted() && result != data) {
            super.deliverResult(data);
            result = data;
        }
    }

    @Override
    public HalResponse<?> loadInBackground() {
        // A fresh reader is made for each load, so reader state such as the last response code is
        // never shared between loads.
        return executeRequest(new HalReader(activity, "xrtv"), request);
    }

    @Override
    public void onCanceled(HalResponse data) {
        super.onCanceled(data);
        result = null;
    }

    @Override
    public void onReset() {
        super.onReset();
        // Cancels any load in flight before the cached result is dropped.
        onStopLoading();
        result = null;
    }

    @Override
    public void onStartLoading() {
        // A cached result is redelivered without a network round trip; only an empty cache
        // triggers a new load.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

}
