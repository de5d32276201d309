// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption;
import fi.lanrovia.view.ServerCheckBox;

/**
 * Binding for the recording_remove_option_list_item layout: one recording target of the remove
 * dialog with its location checkbox.
 */
public abstract class RecordingRemoveOptionListItemBinding extends ViewDataBinding {
  /**
   * The only view the row exposes; the implementation fills it from slot 1 and binds both its text
   * and its check state.
   */
  @NonNull
  public final ServerCheckBox cbRecordingLocation;

  /**
   * Written by setRecordingTargetOption and read on each binding pass; null until it is set.
   */
  @Bindable
  protected RecordingTargetOption mRecordingTargetOption;

  public RecordingRemoveOptionListItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ServerCheckBox cbRecordingLocation) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cbRecordingLocation = cbRecordingLocation;
  }

  /**
   * The implementation marks the row dirty and schedules a rebind; the views change on the next
   * pass, not during this call.
   */
  public abstract void setRecordingTargetOption(
      @Nullable RecordingTargetOption recordingTargetOption);

  @Nullable
  public RecordingTargetOption getRecordingTargetOption() {
    return mRecordingTargetOption;
  }

  @NonNull
  public static RecordingRemoveOptionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component; with attachToRoot false, the root only supplies layout
    // params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordingRemoveOptionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<RecordingRemoveOptionListItemBinding>inflateInternal(inflater, R.layout.recording_remove_option_list_item, root, attachToRoot, component);
  }

  @NonNull
  public static RecordingRemoveOptionListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordingRemoveOptionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the row is inflated detached and without parent layout params.
    return ViewDataBinding.<RecordingRemoveOptionListItemBinding>inflateInternal(inflater, R.layout.recording_remove_option_list_item, null, false, component);
  }

  public static RecordingRemoveOptionListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecordingRemoveOptionListItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id picks which binding class is created, so the cast holds only for a view
    // inflated from recording_remove_option_list_item.
    return (RecordingRemoveOptionListItemBinding)bind(component, view, R.layout.recording_remove_option_list_item);
  }
}
