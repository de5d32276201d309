// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import org.joda.time.format.DateTimeFormatter;

/**
 * Binding for the channel_item_with_program layout (layout/ and layout-large/); the views are the
 * ones both variants share, and the m-prefixed fields hold the bound variables.
 */
public abstract class ChannelItemWithProgramBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout buttonWatch;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final RecyclerView programList;

  @NonNull
  public final ProgressBar programProgressBar;

  @Bindable
  protected ChannelMedia mChannel;

  @Bindable
  protected Context mContext;

  @Bindable
  protected ProgramMedia mCurrentProgram;

  /**
   * Joda formatters are immutable, so one instance can be set on any number of these bindings
   * without copying.
   */
  @Bindable
  protected DateTimeFormatter mDatetimePrinter;

  /**
   * Boxed Integer: it is null until set, so a reader of getIndex must check before unboxing or it
   * throws NullPointerException.
   */
  @Bindable
  protected Integer mIndex;

  /**
   * The views come from the inflated layout in the order of the parameters; _localFieldCount is
   * passed through to the base class.
   */
  public ChannelItemWithProgramBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout buttonWatch, TextView channelName, ImageView logo,
      RecyclerView programList, ProgressBar programProgressBar) {
    // The base class keeps the component and the root view; _localFieldCount sets how many
    // observable fields it can watch.
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonWatch = buttonWatch;
    this.channelName = channelName;
    this.logo = logo;
    this.programList = programList;
    this.programProgressBar = programProgressBar;
  }

  /**
   * Abstract, so each variant's subclass supplies the binding logic while callers use only this
   * type.
   */
  public abstract void setChannel(@Nullable ChannelMedia channel);

  @Nullable
  public ChannelMedia getChannel() {
    return mChannel;
  }

  public abstract void setContext(@Nullable Context context);

  @Nullable
  public Context getContext() {
    return mContext;
  }

  public abstract void setCurrentProgram(@Nullable ProgramMedia currentProgram);

  @Nullable
  public ProgramMedia getCurrentProgram() {
    return mCurrentProgram;
  }

  public abstract void setDatetimePrinter(@Nullable DateTimeFormatter datetimePrinter);

  @Nullable
  public DateTimeFormatter getDatetimePrinter() {
    return mDatetimePrinter;
  }

  public abstract void setIndex(@Nullable Integer index);

  @Nullable
  public Integer getIndex() {
    return mIndex;
  }

  /**
   * Uses the default component from DataBindingUtil, which is null unless setDefaultComponent was
   * called; root only supplies layout params when attachToRoot is false.
   */
  @NonNull
  public static ChannelItemWithProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChannelItemWithProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The mapper picks the layout/ or layout-large/ binding class from the root tag.
    return ViewDataBinding.<ChannelItemWithProgramBinding>inflateInternal(inflater, R.layout.channel_item_with_program, root, attachToRoot, component);
  }

  /**
   * No parent is given, so LayoutInflater drops the layout_ attributes on the layout's root; a
   * caller adding the view later must supply its own params.
   */
  @NonNull
  public static ChannelItemWithProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChannelItemWithProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ChannelItemWithProgramBinding>inflateInternal(inflater, R.layout.channel_item_with_program, null, false, component);
  }

  /**
   * view must be the root of an inflated channel_item_with_program hierarchy; the mapper looks up
   * the binding class by this layout id.
   */
  public static ChannelItemWithProgramBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ChannelItemWithProgramBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the mapper's result for this id is a subclass of this type; anything else
    // fails here with ClassCastException.
    return (ChannelItemWithProgramBinding)bind(component, view, R.layout.channel_item_with_program);
  }
}
