// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

/**
 * Binding for the program_media_simple_list_item layout: one program row with its start time,
 * title and the two indicators. The root layout has no field here; the subclass keeps it.
 */
public abstract class ProgramMediaSimpleListItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView favoriteIndicator;

  @NonNull
  public final TextView programPosterAiring;

  @NonNull
  public final TextView programPosterTitle;

  @NonNull
  public final ImageView recordingIndicator;

  /**
   * Held as long as the binding is reachable, so the row keeps its Context alive too.
   */
  @Bindable
  protected Context mContext;

  /**
   * Boxed Integer, null until setIndex runs; check before unboxing the value from getIndex.
   */
  @Bindable
  protected Integer mIndex;

  /**
   * Null until setProgram is called; the getter hands back the same reference that was stored.
   */
  @Bindable
  protected ProgramMedia mProgram;

  /**
   * Positional: favoriteIndicator and recordingIndicator are both ImageView and the two TextViews
   * share a type, so swapping them compiles but wires the wrong views.
   */
  public ProgramMediaSimpleListItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView favoriteIndicator, TextView programPosterAiring,
      TextView programPosterTitle, ImageView recordingIndicator) {
    // Must run first in Java; the base class records the component, the root view and how many
    // observable fields it tracks.
    super(_bindingComponent, _root, _localFieldCount);
    this.favoriteIndicator = favoriteIndicator;
    this.programPosterAiring = programPosterAiring;
    this.programPosterTitle = programPosterTitle;
    this.recordingIndicator = recordingIndicator;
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
   * Abstract, like setContext and setIndex; the subclass for this layout supplies the body.
   */
  public abstract void setProgram(@Nullable ProgramMedia program);

  @Nullable
  public ProgramMedia getProgram() {
    return mProgram;
  }

  /**
   * Passes the default component, null unless DataBindingUtil.setDefaultComponent was called; root
   * gives layout params and, if attachToRoot is true, receives the view.
   */
  @NonNull
  public static ProgramMediaSimpleListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProgramMediaSimpleListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ProgramMediaSimpleListItemBinding>inflateInternal(inflater, R.layout.program_media_simple_list_item, root, attachToRoot, component);
  }

  @NonNull
  public static ProgramMediaSimpleListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProgramMediaSimpleListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ProgramMediaSimpleListItemBinding>inflateInternal(inflater, R.layout.program_media_simple_list_item, null, false, component);
  }

  /**
   * view must be the root of an inflated program_media_simple_list_item hierarchy, since the
   * mapper looks up this layout id.
   */
  public static ProgramMediaSimpleListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProgramMediaSimpleListItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // A binding of another type returned for this id would throw ClassCastException at this cast.
    return (ProgramMediaSimpleListItemBinding)bind(component, view, R.layout.program_media_simple_list_item);
  }
}
