/*
 * Declares the typed view fields and bindable variables for the recording_program_item layout,
 * leaving the setters to a subclass that tracks changes and fills the views. The static inflate
 * and bind methods pass layout inflation or view lookup to ViewDataBinding and cast the result to
 * this type. They use DataBindingUtil's default component unless one is passed in.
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

import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

public abstract class RecordingProgramItemBinding extends ViewDataBinding {
    /**
     * Views handed over by the subclass constructor once the layout has been mapped; they are
     * final and assigned only once.
     */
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
    @NonNull
    public final ProgressBar programProgress;
    /**
     * Bindable variables that the subclass setters write and the getters below return; each may be
     * null.
     */
    @Bindable
    public Context mContext;
    @Bindable
    public Integer mIndex;
    @Bindable
    public RecordingProgramMedia mProgram;

    /**
     * Stores the views the subclass has already mapped; _localFieldCount tells ViewDataBinding how
     * many observable fields this binding tracks.
     */
    public RecordingProgramItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView imageButtonPlay, ImageView logo, RelativeLayout mediaItem, TextView programPosterAired,
        TextView programPosterDescription, TextView programPosterTitle, ProgressBar programProgress) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageButtonPlay = imageButtonPlay;
        this.logo = logo;
        this.mediaItem = mediaItem;
        this.programPosterAired = programPosterAired;
        this.programPosterDescription = programPosterDescription;
        this.programPosterTitle = programPosterTitle;
        this.programProgress = programProgress;
    }

    /**
     * In the shown subclass, the context and program setters also mark a dirty bit and request a
     * rebind, while setIndex only stores the value.
     */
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

    public abstract void setProgram(@Nullable RecordingProgramMedia program);

    @Nullable
    public RecordingProgramMedia getProgram() {
        return mProgram;
    }

    @NonNull
    public static RecordingProgramItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component and delegates to the overload that takes a component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static RecordingProgramItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching to one.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Binds a view that was already inflated from this layout, using the default component.
     */
    public static RecordingProgramItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static RecordingProgramItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates recording_program_item and creates its binding; the cast relies
        // on that layout producing a RecordingProgramItemBinding subclass.
        return (RecordingProgramItemBinding) ViewDataBinding.inflateInternal(inflater, fi.lanrovia.hbx.api.client.R.layout.recording_program_item, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static RecordingProgramItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return (RecordingProgramItemBinding) ViewDataBinding.inflateInternal(inflater, fi.lanrovia.hbx.api.client.R.layout.recording_program_item, null, false, component);
    }

    @Deprecated
    public static RecordingProgramItemBinding bind(@NonNull View view, @Nullable Object component) {
        return (RecordingProgramItemBinding)bind(component, view, fi.lanrovia.hbx.api.client.R.layout.recording_program_item);
    }
}
