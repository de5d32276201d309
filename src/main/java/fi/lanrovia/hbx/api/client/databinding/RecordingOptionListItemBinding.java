// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption;
import fi.lanrovia.view.ServerCheckBox;
import fi.lanrovia.view.ServerRadioButton;

/**
 * Binding for the recording_option_list_item layout: one recording target of the schedule dialog,
 * with its location checkbox, the radio choices and the error of the last save.
 */
public abstract class RecordingOptionListItemBinding extends ViewDataBinding {
  @NonNull
  public final ServerCheckBox cbRecordingLocation;

  @NonNull
  public final ServerRadioButton rbAllEpisodes;

  @NonNull
  public final ServerRadioButton rbDoNotRecord;

  @NonNull
  public final ServerRadioButton rbThisEpisode;

  @NonNull
  public final TextView recordingOptionError;

  /**
   * A RadioGroup lets at most one RadioButton among its direct children be checked at a time;
   * clearCheck leaves none checked.
   */
  @NonNull
  public final RadioGroup rgRecordingOptions;

  /**
   * Null until setRecordingTargetOption is called; the getter returns the stored reference.
   */
  @Bindable
  protected RecordingTargetOption mRecordingTargetOption;

  /**
   * Primitive boolean, so it is false until the setter runs and getShowOnlyRadioOptions never
   * returns null, unlike the boxed fields of the other bindings.
   */
  @Bindable
  protected boolean mShowOnlyRadioOptions;

  /**
   * Positional: the three ServerRadioButton arguments share a type, so swapping two compiles but
   * binds each choice to the wrong view.
   */
  public RecordingOptionListItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ServerCheckBox cbRecordingLocation, ServerRadioButton rbAllEpisodes,
      ServerRadioButton rbDoNotRecord, ServerRadioButton rbThisEpisode,
      TextView recordingOptionError, RadioGroup rgRecordingOptions) {
    // Runs first, as Java requires; the base class keeps the component, the root and the count of
    // observable local fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.cbRecordingLocation = cbRecordingLocation;
    this.rbAllEpisodes = rbAllEpisodes;
    this.rbDoNotRecord = rbDoNotRecord;
    this.rbThisEpisode = rbThisEpisode;
    this.recordingOptionError = recordingOptionError;
    this.rgRecordingOptions = rgRecordingOptions;
  }

  /**
   * Abstract; the layout's subclass implements it along with setShowOnlyRadioOptions.
   */
  public abstract void setRecordingTargetOption(
      @Nullable RecordingTargetOption recordingTargetOption);

  @Nullable
  public RecordingTargetOption getRecordingTargetOption() {
    return mRecordingTargetOption;
  }

  /**
   * True when the dialog has a single target: the row then shows only the radio choices.
   */
  public abstract void setShowOnlyRadioOptions(boolean showOnlyRadioOptions);

  public boolean getShowOnlyRadioOptions() {
    return mShowOnlyRadioOptions;
  }

  /**
   * The default component is null unless DataBindingUtil.setDefaultComponent was called;
   * attachToRoot true also adds the row to root.
   */
  @NonNull
  public static RecordingOptionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordingOptionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<RecordingOptionListItemBinding>inflateInternal(inflater, R.layout.recording_option_list_item, root, attachToRoot, component);
  }

  /**
   * No parent, so the root's layout_ attributes are not applied by LayoutInflater.
   */
  @NonNull
  public static RecordingOptionListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordingOptionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<RecordingOptionListItemBinding>inflateInternal(inflater, R.layout.recording_option_list_item, null, false, component);
  }

  /**
   * view must be the root of an inflated recording_option_list_item hierarchy, as the mapper looks
   * up this layout id.
   */
  public static RecordingOptionListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecordingOptionListItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // A binding of another type for this id makes this cast throw ClassCastException.
    return (RecordingOptionListItemBinding)bind(component, view, R.layout.recording_option_list_item);
  }
}
