// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.common.base.Strings;

import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption;
import fi.lanrovia.view.ServerCheckBox;
import fi.lanrovia.view.ServerRadioButton;

/**
 * Binds one RecordingTargetOption to a schedule option row: the checkbox carries the target name
 * and is checked while the option records something; the radio group shows while it is checked or
 * when only radio options are wanted; a radio click selects that choice on the option.
 */
public class RecordingOptionListItemBindingImpl extends RecordingOptionListItemBinding {

    /**
     * Every view of this layout carries a binding tag, so no view is looked up by id.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds = null;

    /**
     * The row's root layout; only its binding tag is cleared, and it is never bound to a value.
     */
    @NonNull
    private final LinearLayout mboundView0;

    // One listener per radio button; each selects its own choice on the bound option.
    private final View.OnClickListener mDoNotRecordClick =
            new SelectionClickListener(RecordingTargetOption.Selection.DO_NOT_RECORD);
    private final View.OnClickListener mThisEpisodeClick =
            new SelectionClickListener(RecordingTargetOption.Selection.RECORD);
    private final View.OnClickListener mAllEpisodesClick =
            new SelectionClickListener(RecordingTargetOption.Selection.SUBSCRIBE);

    /**
     * Entry point used when the layout is inflated or bound; mapBindings walks the view tree once
     * and fills the slot array that the private constructor casts.
     */
    public RecordingOptionListItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Slot 0 is the root, 1 to 6 are the views tagged binding_1 to binding_6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }
    private RecordingOptionListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base class takes the views in its own parameter order, which differs from slot
        // order: slot 5 is passed before slots 3 and 4, and the radio group in slot 2 comes last.
        super(bindingComponent, root, 0
            , (ServerCheckBox) bindings[1]
            , (ServerRadioButton) bindings[5]
            , (ServerRadioButton) bindings[3]
            , (ServerRadioButton) bindings[4]
            , (TextView) bindings[6]
            , (RadioGroup) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        // mapBindings has already read the binding tags, so clearing them here leaves each view's
        // tag free for other use.
        this.mboundView0.setTag(null);
        this.cbRecordingLocation.setTag(null);
        this.rgRecordingOptions.setTag(null);
        this.rbDoNotRecord.setTag(null);
        this.rbThisEpisode.setTag(null);
        this.rbAllEpisodes.setTag(null);
        this.recordingOptionError.setTag(null);
        // Stores this binding on the root view, so DataBindingUtil.getBinding on that root finds
        // this instance.
        setRootTag(root);
        // This runs after every view field is assigned, so the first pass, which touches all of
        // them, is scheduled only once the row is complete.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is in every mask used below, so it refreshes all views and sets the radio
                // click listeners.
                mDirtyFlags = 0x4L;
        }
        // requestRebind only schedules executeBindings; no view is written here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the all-ones start value, means the views still need a pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable ids 10 and 11 are recordingTargetOption and showOnlyRadioOptions.
        if (10 == variableId) {
            setRecordingTargetOption((RecordingTargetOption) variable);
        }
        else if (11 == variableId) {
            setShowOnlyRadioOptions((java.lang.Boolean) variable);
        }
        else {
            // An unknown id leaves every flag untouched and tells the caller that this layout has
            // no such variable.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRecordingTargetOption(@Nullable RecordingTargetOption RecordingTargetOption) {
        this.mRecordingTargetOption = RecordingTargetOption;
        synchronized(this) {
            // Bit 0x1 marks the group visibility, texts, check state and error row for the next
            // pass, but not the checkbox visibility or the listeners.
            mDirtyFlags |= 0x1L;
        }
        // The property id matches the variable id that setVariable maps to this setter.
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setShowOnlyRadioOptions(boolean ShowOnlyRadioOptions) {
        this.mShowOnlyRadioOptions = ShowOnlyRadioOptions;
        synchronized(this) {
            // Bit 0x2 reaches only the group visibility and the checkbox visibility; texts and
            // check state stay as they are.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is tracked (the local field count passed up is 0), so a field change
        // never needs a rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The flags are read and cleared under the same lock that the setters use, so a bit
            // set by a setter during this pass survives and brings a later pass.
            mDirtyFlags = 0;
        }
        RecordingTargetOption option = mRecordingTargetOption;
        boolean showOnlyRadioOptions = mShowOnlyRadioOptions;
        boolean recording = false;
        int groupVisibility = 0;
        java.lang.String target = null;
        java.lang.String error = null;
        int errorVisibility = 0;
        int checkBoxVisibility = 0;

        // 0x7: the group visibility needs both variables.
        if ((dirtyFlags & 0x7L) != 0) {
                if (option != null) {
                    RecordingTargetOption.Selection selection = option.getSelection();
                    // Any selection other than not recording or removing means this target
                    // records, so the checkbox is checked.
                    recording = selection != RecordingTargetOption.Selection.DO_NOT_RECORD
                            && selection != RecordingTargetOption.Selection.REMOVE_RECORDING;
                }
                // Example: with showOnlyRadioOptions false, an option on DO_NOT_RECORD gives
                // recording false and a GONE group, while RECORD gives true and VISIBLE; with
                // showOnlyRadioOptions true the group shows whatever the selection is.
                groupVisibility = (showOnlyRadioOptions || recording) ? View.VISIBLE : View.GONE;
        }
        // 0x5: option or invalidateAll.
        if ((dirtyFlags & 0x5L) != 0) {
                if (option != null) {
                    target = option.getTarget();
                    error = option.getError();
                }
                // The error row shows only after a failed save set an error on the option.
                errorVisibility = Strings.isNullOrEmpty(error) ? View.GONE : View.VISIBLE;
        }
        // 0x6: showOnlyRadioOptions or invalidateAll.
        if ((dirtyFlags & 0x6L) != 0) {
                // Radio-only rows hide the checkbox while the rule above shows the group, so once
                // both flags have been applied one of the two is always visible.
                checkBoxVisibility = showOnlyRadioOptions ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.cbRecordingLocation, target);
            // recording is computed in the 0x7 block, which every 0x5 bit also enters, so it is
            // current here.
            CompoundButtonBindingAdapter.setChecked(this.cbRecordingLocation, recording);
            TextViewBindingAdapter.setText(this.recordingOptionError, error);
            this.recordingOptionError.setVisibility(errorVisibility);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            this.cbRecordingLocation.setVisibility(checkBoxVisibility);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.rgRecordingOptions.setVisibility(groupVisibility);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Listeners are set only on the full pass because each one reads
            // mRecordingTargetOption when clicked, so a later setRecordingTargetOption needs no
            // new listener.
            this.rbDoNotRecord.setOnClickListener(mDoNotRecordClick);
            this.rbThisEpisode.setOnClickListener(mThisEpisodeClick);
            this.rbAllEpisodes.setOnClickListener(mAllEpisodesClick);
        }
    }

    /**
     * Selects a fixed choice on the option bound when the click happens; with no option bound the
     * click does nothing.
     */
    private final class SelectionClickListener implements View.OnClickListener {
        private final RecordingTargetOption.Selection selection;

        SelectionClickListener(RecordingTargetOption.Selection selection) {
            this.selection = selection;
        }

        @Override
        public void onClick(View v) {
            RecordingTargetOption option = mRecordingTargetOption;
            if (option != null) {
                option.select(selection);
            }
        }
    }

    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): recordingTargetOption
        flag 1 (0x2L): showOnlyRadioOptions
        flag 2 (0x4L): invalidateAll
    flag mapping end*/
}
