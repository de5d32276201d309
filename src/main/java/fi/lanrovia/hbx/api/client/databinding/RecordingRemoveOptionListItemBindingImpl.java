// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption;
import fi.lanrovia.view.ServerCheckBox;

/**
 * Binds one RecordingTargetOption to a remove option row: the checkbox carries the target name and
 * is checked while the option is selected for removal.
 */
public class RecordingRemoveOptionListItemBindingImpl extends RecordingRemoveOptionListItemBinding {

    /**
     * The checkbox carries a binding tag, so no view is looked up by id.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds = null;

    /**
     * The row's root layout; only its binding tag is cleared.
     */
    @NonNull
    private final LinearLayout mboundView0;

    public RecordingRemoveOptionListItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Slot 0 is the root, slot 1 the checkbox tagged binding_1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }
    /**
     * The array holds slot 0 for the root and slot 1 for the checkbox, as filled by mapBindings.
     */
    private RecordingRemoveOptionListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ServerCheckBox) bindings[1]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        // mapBindings has already read these tags, so clearing them frees each view's tag for
        // other use.
        this.mboundView0.setTag(null);
        this.cbRecordingLocation.setTag(null);
        // Stores this binding on the root view, where DataBindingUtil.getBinding finds it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 falls inside the 0x3 mask, so the first pass writes the text and check state
                // even before any option is set.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the all-ones start value, means a pass is still owed to the
            // view.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 10 is recordingTargetOption; other ids return false.
        if (10 == variableId) {
            setRecordingTargetOption((RecordingTargetOption) variable);
        }
        else {
            // An unknown id changes no flag.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRecordingTargetOption(@Nullable RecordingTargetOption RecordingTargetOption) {
        this.mRecordingTargetOption = RecordingTargetOption;
        synchronized(this) {
            // 0x1 also falls inside 0x3, so a new option, or null, rewrites both the text and the
            // check state.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is tracked, so a selection change inside the same option object
        // shows only after the option is set again.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing the flags under the setters' lock keeps a bit set during this
            // pass for a later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        RecordingTargetOption option = mRecordingTargetOption;
        java.lang.String target = null;
        boolean remove = false;

        // 0x3: option or invalidateAll. A null option clears the text and the check mark.
        if ((dirtyFlags & 0x3L) != 0) {
                if (option != null) {
                    target = option.getTarget();
                    // Example: an option on REMOVE_RECORDING shows checked, while one on RECORD,
                    // SUBSCRIBE or DO_NOT_RECORD shows unchecked.
                    remove = option.getSelection() == RecordingTargetOption.Selection.REMOVE_RECORDING;
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.cbRecordingLocation, target);
            CompoundButtonBindingAdapter.setChecked(this.cbRecordingLocation, remove);
        }
    }

    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): recordingTargetOption
        flag 1 (0x2L): invalidateAll
    flag mapping end*/
}
