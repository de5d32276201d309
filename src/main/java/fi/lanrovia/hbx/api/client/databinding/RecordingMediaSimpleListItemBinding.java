// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

/**
 * Binding for the recording_media_simple_list_item layout (layout/ and layout-large/): one
 * recording row with title, airing time and description.
 */
public abstract class RecordingMediaSimpleListItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imageButtonPlay;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final RelativeLayout mediaItem;

  @NonNull
  public final TextView programPosterAired;

  @NonNull
  public final TextView programPosterDescription;

  @NonNull
  public final TextView programPosterTitle;

  /**
   * Kept while the binding is reachable, so the binding keeps this Context alive too.
   */
  @Bindable
  protected Context mContext;

  /**
   * Boxed Integer: getIndex returns null until setIndex is called, so unboxing it needs a null
   * check.
   */
  @Bindable
  protected Integer mIndex;

  /**
   * Typed RecordingProgramMedia rather than ProgramMedia as in the plain program row, so
   * setProgram accepts only that type or its subtypes.
   */
  @Bindable
  protected RecordingProgramMedia mProgram;

  /**
   * Positional: imageButtonPlay and logo are both ImageView and the three TextViews share a type,
   * so a swapped argument compiles but wires the wrong view.
   */
  public RecordingMediaSimpleListItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView imageButtonPlay, ImageView logo, RelativeLayout mediaItem,
      TextView programPosterAired, TextView programPosterDescription, TextView programPosterTitle) {
    // The super call must come first in Java; the base class keeps the component, the root view
    // and the count of observable local fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.imageButtonPlay = imageButtonPlay;
    this.logo = logo;
    this.mediaItem = mediaItem;
    this.programPosterAired = programPosterAired;
    this.programPosterDescription = programPosterDescription;
    this.programPosterTitle = programPosterTitle;
  }

  public abstract void setContext(@Nullable Context context);

  @Nullable
  public Context getContext() {
    return mContext;
  }

  public abstract void setIndex(@Nullable Integer index);

  @Nullable
  public Integer getIndex() {
    return mIndex;
  }

  /**
   * Abstract; each variant's subclass implements it along with setContext and setIndex.
   */
  public abstract void setProgram(@Nullable RecordingProgramMedia program);

  @Nullable
  public RecordingProgramMedia getProgram() {
    return mProgram;
  }

  /**
   * The default component is null unless DataBindingUtil.setDefaultComponent was called;
   * attachToRoot true also adds the inflated row to root.
   */
  @NonNull
  public static RecordingMediaSimpleListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordingMediaSimpleListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The mapper picks the layout/ or layout-large/ binding class from the root tag.
    return ViewDataBinding.<RecordingMediaSimpleListItemBinding>inflateInternal(inflater, R.layout.recording_media_simple_list_item, root, attachToRoot, component);
  }

  /**
   * No parent is passed, so LayoutInflater ignores the layout_ attributes on the layout's root.
   */
  @NonNull
  public static RecordingMediaSimpleListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordingMediaSimpleListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<RecordingMediaSimpleListItemBinding>inflateInternal(inflater, R.layout.recording_media_simple_list_item, null, false, component);
  }

  /**
   * view must be the root of an inflated recording_media_simple_list_item hierarchy of either
   * variant.
   */
  public static RecordingMediaSimpleListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecordingMediaSimpleListItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes the mapper returns a subclass of this type for this id; anything else
    // throws ClassCastException.
    return (RecordingMediaSimpleListItemBinding)bind(component, view, R.layout.recording_media_simple_list_item);
  }
}
