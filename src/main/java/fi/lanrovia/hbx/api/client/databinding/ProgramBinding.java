/*
 * Holds the views of the program layout: six non-null view references set once in the constructor,
 * plus three bindable variables (context, index, program) whose setters a subclass must implement.
 * The static inflate and bind helpers create or attach a binding for R.layout.program. The short
 * forms pass DataBindingUtil's default component to the deprecated forms, which take an explicit
 * one.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

public abstract class ProgramBinding extends ViewDataBinding {
  @NonNull
  public final ImageView favoriteIndicator;

  @NonNull
  public final ConstraintLayout linearLayout;

  @NonNull
  public final TextView mediaTitle;

  @NonNull
  public final ImageView recordingIndicator;

  @NonNull
  public final ImageView recordingIndicatorPlayable;

  @NonNull
  public final TextView startTime;

  /**
   * The getters below return these fields as stored, and each stays null until it is assigned.
   */
  @Bindable
  public Context mContext;

  @Bindable
  public Integer mIndex;

  @Bindable
  public ProgramMedia mProgram;

  public ProgramBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView favoriteIndicator, ConstraintLayout linearLayout, TextView mediaTitle,
      ImageView recordingIndicator, ImageView recordingIndicatorPlayable, TextView startTime) {
    super(_bindingComponent, _root, _localFieldCount);
    this.favoriteIndicator = favoriteIndicator;
    this.linearLayout = linearLayout;
    this.mediaTitle = mediaTitle;
    this.recordingIndicator = recordingIndicator;
    this.recordingIndicatorPlayable = recordingIndicatorPlayable;
    this.startTime = startTime;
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

  public abstract void setProgram(@Nullable ProgramMedia program);

  @Nullable
  public ProgramMedia getProgram() {
    return mProgram;
  }

  @NonNull
  public static ProgramBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default component, so both inflate paths end in inflateInternal with the same
    // layout id.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ProgramBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return ViewDataBinding.<ProgramBinding>inflateInternal(inflater, R.layout.program, root, attachToRoot, component);
  }

  @NonNull
  public static ProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ProgramBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent, so the view is detached and gets no parent layout parameters.
    return ViewDataBinding.<ProgramBinding>inflateInternal(inflater, R.layout.program, null, false, component);
  }

  public static ProgramBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProgramBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from R.layout.program and casts the result to this type.
    return (ProgramBinding)bind(component, view, R.layout.program);
  }
}
