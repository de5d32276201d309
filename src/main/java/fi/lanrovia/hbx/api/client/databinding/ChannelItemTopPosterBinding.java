/*
 * Declares the binding for the channel_item_top_poster layout. It holds the final view fields that
 * inflation fills in and the bindable variables a channel row is drawn from: a channel, its
 * current and next program, an index, a Context and a Joda-Time formatter. Callers get an instance
 * through inflate or bind, then pass data in through the abstract setters. The concrete subclass
 * decides which setters trigger a rebind. The getters only read back the mX fields, so they return
 * whatever the subclass stored, or null before any set.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import org.joda.time.format.DateTimeFormatter;

public abstract class ChannelItemTopPosterBinding extends ViewDataBinding {
  @NonNull
  public final TextView channelName;

  @NonNull
  public final TextView channelNumber;

  @NonNull
  public final TextView channelProgram;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final RelativeLayout mediaItem;

  /**
   * These bindable variables are public and mutable. Assigning one directly skips whatever dirty
   * marking and rebind the subclass's setter performs.
   */
  @Bindable
  public Context mContext;

  @Bindable
  public ProgramMedia mNextProgram;

  @Bindable
  public Integer mIndex;

  @Bindable
  public DateTimeFormatter mDatetimePrinter;

  @Bindable
  public ProgramMedia mCurrentProgram;

  @NonNull
  public final ProgressBar programProgressBar;

  @NonNull
  public final TextView programStart;

  @Bindable
  public ChannelMedia mChannel;

  /**
   * Stores the views the subclass resolved from the inflated hierarchy. _localFieldCount goes to
   * ViewDataBinding, which sizes its array of observable-field listeners with it.
   */
  public ChannelItemTopPosterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView channelName, TextView channelNumber, TextView channelProgram, ImageView logo,
      RelativeLayout mediaItem, ProgressBar programProgressBar, TextView programStart) {
    super(_bindingComponent, _root, _localFieldCount);
    this.channelName = channelName;
    this.channelNumber = channelNumber;
    this.channelProgram = channelProgram;
    this.logo = logo;
    this.mediaItem = mediaItem;
    this.programProgressBar = programProgressBar;
    this.programStart = programStart;
  }

  /**
   * Each concrete binding decides whether setting this value, or any of the other variables below,
   * schedules a rebind or is only stored.
   */
  public abstract void setContext(@Nullable Context context);

  @Nullable
  public Context getContext() {
    return mContext;
  }

  public abstract void setNextProgram(@Nullable ProgramMedia nextProgram);

  @Nullable
  public ProgramMedia getNextProgram() {
    return mNextProgram;
  }

  public abstract void setIndex(@Nullable Integer index);

  @Nullable
  public Integer getIndex() {
    return mIndex;
  }

  public abstract void setDatetimePrinter(@Nullable DateTimeFormatter datetimePrinter);

  @Nullable
  public DateTimeFormatter getDatetimePrinter() {
    return mDatetimePrinter;
  }

  public abstract void setCurrentProgram(@Nullable ProgramMedia currentProgram);

  @Nullable
  public ProgramMedia getCurrentProgram() {
    return mCurrentProgram;
  }

  public abstract void setChannel(@Nullable ChannelMedia channel);

  @Nullable
  public ChannelMedia getChannel() {
    return mChannel;
  }

  /**
   * Uses DataBindingUtil's default component. With attachToRoot false, the root only supplies
   * layout params and the view is not added to it.
   */
  @NonNull
  public static ChannelItemTopPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates detached, with no parent, so the caller must add the returned root view to a
   * container itself.
   */
  @NonNull
  public static ChannelItemTopPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChannelItemTopPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.channel_item_top_poster and returns the binding created
    // for it, typed by the explicit generic argument.
    return ViewDataBinding.<ChannelItemTopPosterBinding>inflateInternal(inflater, R.layout.channel_item_top_poster, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ChannelItemTopPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ChannelItemTopPosterBinding>inflateInternal(inflater, R.layout.channel_item_top_poster, null, false, component);
  }

  /**
   * Binds to a view that is already inflated, using the default component instead of a
   * caller-supplied one.
   */
  public static ChannelItemTopPosterBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ChannelItemTopPosterBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on view having been inflated from channel_item_top_poster, since the base
    // bind resolves the binding by that layout id.
    return (ChannelItemTopPosterBinding)bind(component, view, R.layout.channel_item_top_poster);
  }
}
