// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

/**
 * Binding for the vod_metadata_row layout, which exists only for television (layout-television/):
 * the metadata row of the TV VOD details. The provider logo is loaded by the presenter.
 */
public abstract class VodMetadataRowBinding extends ViewDataBinding {
  /**
   * The one view passed to the base class; it has no binding tag and is found by id, and no
   * binding pass writes to it.
   */
  @NonNull
  public final ImageView providerLogo;

  /**
   * Read by the implementation on each pass; while it is null, every metadata row is hidden.
   */
  @Bindable
  protected VodMedia mVodMedia;

  public VodMetadataRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView providerLogo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.providerLogo = providerLogo;
  }

  /**
   * The implementation marks the row dirty and schedules a rebind instead of writing the views
   * here.
   */
  public abstract void setVodMedia(@Nullable VodMedia vodMedia);

  @Nullable
  public VodMedia getVodMedia() {
    return mVodMedia;
  }

  @NonNull
  public static VodMetadataRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static VodMetadataRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates vod_metadata_row, and the layout id selects the binding class that is built.
    return ViewDataBinding.<VodMetadataRowBinding>inflateInternal(inflater, R.layout.vod_metadata_row, root, attachToRoot, component);
  }

  @NonNull
  public static VodMetadataRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static VodMetadataRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated without a parent, so the caller has to add the root view itself.
    return ViewDataBinding.<VodMetadataRowBinding>inflateInternal(inflater, R.layout.vod_metadata_row, null, false, component);
  }

  public static VodMetadataRowBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static VodMetadataRowBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view that came from vod_metadata_row.
    return (VodMetadataRowBinding)bind(component, view, R.layout.vod_metadata_row);
  }
}
