/*
 * Declares the typed base for the program_hlist_item layout: five view references fixed at
 * construction, three bindable variables with getters, abstract setters a subclass must implement,
 * and static factories. The inflate and bind methods hand the layout id to ViewDataBinding and
 * cast what it returns to this type. The overloads that take no component pass DataBindingUtil's
 * default component.
 */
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
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

public abstract class ProgramHlistItemBinding extends ViewDataBinding {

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
   * The bindable variables are public and read through the getters. Subclasses write them in their
   * setters, and each setter decides whether a change triggers a rebind.
   */
  @Bindable
  public Context mContext;

  @Bindable
  public Integer mIndex;

  @Bindable
  public ProgramMedia mProgram;

  /**
   * The local field count is passed on to ViewDataBinding. The view arguments are stored as given,
   * so callers must pass them in exactly this parameter order.
   */
  public ProgramHlistItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView logo, RelativeLayout mediaItem, TextView programPosterAired,
      TextView programPosterDescription, TextView programPosterTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.logo = logo;
    this.mediaItem = mediaItem;
    this.programPosterAired = programPosterAired;
    this.programPosterDescription = programPosterDescription;
    this.programPosterTitle = programPosterTitle;
  }

  public abstract void setContext(@Nullable Context context);

  public abstract void setIndex(@Nullable Integer index);

  public abstract void setProgram(@Nullable ProgramMedia program);

  @Nullable
  public Context getContext() {
    return mContext;
  }

  @Nullable
  public Integer getIndex() {
    return mIndex;
  }

  @Nullable
  public ProgramMedia getProgram() {
    return mProgram;
  }

  @NonNull
  public static ProgramHlistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component. When attachToRoot is true, the inflated view is added
    // to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ProgramHlistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (ProgramHlistItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.program_hlist_item, root, attachToRoot, component);
  }

  @NonNull
  public static ProgramHlistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ProgramHlistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so no parent's layout params are applied and the
    // caller must add the view itself.
    return (ProgramHlistItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.program_hlist_item, null, false, component);
  }

  public static ProgramHlistItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProgramHlistItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from this layout and casts the result to this type.
    return (ProgramHlistItemBinding)bind(component, view, R.layout.program_hlist_item);
  }
}
