/*
 * Loads a HAL resource through the parent task. When a relation name is set, it adds the links
 * under that relation to a link list adapter.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;

import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.hal.LinkArrayAdapter;

import java.util.List;

public class LinkArrayAsyncHalContentTask<T extends LinkArrayAdapter> extends AsyncHALContentTask {

  public final String mDataAdapterRel;
  public T mDataAdapter;
  public List<Link> mDataList;
  public int mLayoutResourceID;

  public LinkArrayAsyncHalContentTask(Context context, int layoutResourceID,
                                      String dataAdapterRel, int id) {
    super(context, id);
    mLayoutResourceID = layoutResourceID;
    mDataAdapterRel = dataAdapterRel;
  }

  @Override
  public Void doInBackground(String... urls) {
    // Call super method to populate this with HAL
    super.doInBackground(urls);
    if (isCancelled())
      return null;

    if (null != mDataAdapterRel) {
      mDataList = getTaskRR().getLinksByRel(mDataAdapterRel);
      // The adapter is not created by this class, so mDataAdapter must be assigned before the task
      // runs whenever a relation name is given. The links are appended to whatever the adapter
      // already holds.
      mDataAdapter.addAll(mDataList);
    }

    return null;
  }

}
