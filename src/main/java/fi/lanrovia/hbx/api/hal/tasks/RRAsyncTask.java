/*
 * Fetches HAL through the parent task and uses a ListTransform to turn it into a list of
 * representations. These go into an adapter of type T, which is created by reflection on first
 * use. onPostExecute then hands the adapter and a HalResponse with the status and any error
 * representation to the callbacks. The copy constructor shares the adapter and settings, so a
 * follow-up task appends to the same adapter.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;
import android.util.Log;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.ListTransform;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

public class RRAsyncTask<T extends ReadableRepresentationAdapter> extends AsyncHALContentTask {

  public static final String TAG = RRAsyncTask.class.getSimpleName();

  public T mDataAdapter;
  public MediaLayoutSelector mMediaLayoutSelector;
  /**
   * T is erased at runtime, so this class object is what the reflective construction of the
   * adapter uses.
   */
  public Class<T> mTypeToken;
  public ListTransform<? extends ReadableRepresentation> mTransform;
  public ImageFetcher mImageFetcher;

  public RRAsyncTask(Context context, int id) {
    super(context, id);
    mDataAdapter = null;
  }

  public RRAsyncTask(AsyncHALContentTaskBaseCallbacks callback, int id) {
    super(callback, id);
    mDataAdapter = null;
  }

  /**
   * Copies references rather than objects, so both tasks fill the very same adapter instance.
   */
  public RRAsyncTask(RRAsyncTask<T> other) {
    super(other);
    mDataAdapter = other.getDataAdapter();
    mTransform = other.getTransform();
    mMediaLayoutSelector = other.getMediaLayoutSelector();
    mTypeToken = other.getTypeArgumentClass();
    mImageFetcher = other.getImageFetcher();
  }

  public RRAsyncTask(Class<T> TypeToken, AsyncHALContentTaskBaseCallbacks callback,
                         MediaLayoutSelector selector,
                         ListTransform<? extends ReadableRepresentation> transform, int id) {
    super(callback, id);
    mTransform = transform;
    mDataAdapter = null;
    mMediaLayoutSelector = selector;
    mTypeToken = TypeToken;
    // The fetcher stays null unless setImageFetcher is called before the adapter is first created.
    mImageFetcher = null;
  }

  @Override
  public Void doInBackground(String... params) {
    // Call super method to populate this with HAL
    super.doInBackground(params);
    // Make sure we grabbed a RR from previous request before going on..
    if (getTaskRR() == null) {
      Log.i(TAG, new StringBuilder("Readable resource was null for:").append(Arrays.toString(params)).toString());
      return null;
    }

    if (isCancelled())
      return null;
    // Convert HAL to a list of representations
    List<? extends ReadableRepresentation> data = mTransform.apply(getTaskRR());
    // Create the data adapter if needed
    if (mDataAdapter == null) {
      // The adapter is created only on the first run that reaches this point. getInstanceOfT
      // returns null when reflection fails.
      mDataAdapter = getInstanceOfT();
    }

    // Checked again after the transform, so a task cancelled meanwhile does not modify the
    // adapter.
    if (isCancelled())
      return null;
    mDataAdapter.addFromReadableRepresentation(data);

    return null;
  }

  public T getDataAdapter() {
    return mDataAdapter;
  }

  public ImageFetcher getImageFetcher() {
    return mImageFetcher;
  }

  /**
   * T needs a public constructor taking exactly one Context. initAdapter receives the current
   * selector and fetcher. Checked reflection exceptions are printed and give null, while
   * exceptions thrown by initAdapter propagate.
   */
  public T getInstanceOfT() {
    T obj = null;
    try {
      Class<?>[] constrArgs = {Context.class};
      Constructor constructor = mTypeToken.getConstructor(constrArgs);
      obj = (T) constructor.newInstance(getContext());
      obj.initAdapter(mMediaLayoutSelector, mImageFetcher);
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return obj;
  }

  public MediaLayoutSelector getMediaLayoutSelector() {
    return mMediaLayoutSelector;
  }

  public ListTransform<? extends ReadableRepresentation> getTransform() {
    return mTransform;
  }

  public Class<T> getTypeArgumentClass() {
    return mTypeToken;
  }

  @Override
  public void onCancelled() {
    super.onCancelled();
  }

  @Override
  public void onPostExecute(Void result) {
    // Reports even when doInBackground stopped early for a missing representation. In that case
    // the callback gets the current adapter, which may be null, together with the reader's status
    // code and error representation.
    getCallbacks().onAsyncHALContentTaskDone(getTaskID(), mDataAdapter, HalResponse.from(mHalReader.getResponseCode(), getTaskRR(), this.mHalReader.getErrorResponseRR()));
  }

  public void setImageFetcher(ImageFetcher imageFetcher) {
    this.mImageFetcher = imageFetcher;
  }
}
