/*
 * Binds one program row: a ProgramMedia and a Context supply the title and a formatted start time
 * for two TextViews, while three image views are only looked up by id and never written here. The
 * setters for program and context store the value, set a bit in mDirtyFlags under the object's
 * lock and request a rebind. executeBindings later takes and clears those bits and refreshes only
 * the text whose inputs changed. The constructor ends with invalidateAll, so the first pass fills
 * every bound text.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umee.tv.R;

public class ProgramBindingImpl extends ProgramBinding {

    /**
     * Maps view ids to slots in the bindings array, so slots 3 to 5 are found by id. Slots 0 to 2
     * are filled from the layout's binding tags instead.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.recording_indicator, 3);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.favorite_indicator, 4);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.recording_indicator_playable, 5);
    }

    public ProgramBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots cover indices 0 to 5. mapBindings walks the view tree once and fills the array
        // that the private constructor then reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private ProgramBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0, so no observable fields are tracked and onFieldChange has
        // nothing to react to. Slot 0 is the ConstraintLayout root, slots 1 and 2 are TextViews
        // and slots 3 to 5 are ImageViews. A view type that differs from its cast throws
        // ClassCastException here.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[1]
            );
        // Tags are cleared only on the three views located through tags; the id-located image
        // views keep their own tags.
        this.linearLayout.setTag(null);
        this.mediaTitle.setTag(null);
        this.startTime.setTag(null);
        setRootTag(root);
        // Schedules the first pass; without it the texts keep their layout values until a setter
        // is called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. Bit 0x8 alone is enough because both masks in
                // executeBindings, 0xe and 0xa, include it, so one pass refreshes the title and
                // the start time.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including one left by a setter that ran after the
            // last pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Routes an id to its typed setter and returns false for any id this binding does not
        // hold. A value of the wrong type fails the cast with ClassCastException.
        if (7 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (9 == variableId) {
            setProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else if (4 == variableId) {
            setContext((android.content.Context) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        // Only stores the value. No dirty bit is set and no rebind is requested, and
        // executeBindings never reads mIndex, so changing it alone leaves the views as they are.
        this.mIndex = Index;
    }
    @Override
    public void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Program) {
        this.mProgram = Program;
        synchronized(this) {
            // Bit 0x2 marks the program as changed. It is set under the same lock that
            // executeBindings takes to read and clear the flags.
            mDirtyFlags |= 0x2L;
        }
        // Listeners hear of the change first; the views themselves are updated in the later
        // executeBindings pass.
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags in one locked step. A setter that runs during this pass sets
        // its bit again and gets a later pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String programTitle = null;
        fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia program = mProgram;
        android.content.Context context = mContext;
        org.joda.time.base.AbstractInstant startTime = null;
        java.lang.String startTimeJavaLangObjectNullProgramStartTimeJavaLangObjectNullEmpty = null;
        org.joda.time.format.DateTimeFormatter startTimeReferenceJavaLangObjectNormalDateTimeFormat = null;

        // Mask 0xe is program, context or invalidateAll, the three inputs of the start-time text.
        // Example: setContext alone leaves 0x4. Since 0x4 & 0xe is 4, the time is reformatted,
        // while 0x4 & 0xa is 0, so the title is left alone.
        if ((dirtyFlags & 0xeL) != 0) {
                if (program != null) {
                    // read program.startTime
                    startTime = program.getMStartTime();
                }
                startTimeReferenceJavaLangObjectNormalDateTimeFormat = fi.lanrovia.hbx.api.client.util.DateFormatHelper.getTimeFormat(context);
                // A null program or null start time gives null text rather than an exception. The
                // formatter is still fetched first, even when the context is null.
                startTimeJavaLangObjectNullProgramStartTimeJavaLangObjectNullEmpty = ((startTime) != (null)) ? (startTime.toString(startTimeReferenceJavaLangObjectNormalDateTimeFormat)) : (((java.lang.String)null));
        }
        if ((dirtyFlags & 0xaL) != 0) {
                if (program != null) {
                    // read Program.title
                    programTitle = program.getTitle();
                }
        }
        if ((dirtyFlags & 0xaL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mediaTitle, programTitle);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.startTime, startTimeJavaLangObjectNullProgramStartTimeJavaLangObjectNullEmpty);
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 1 (0x2L): program
        flag 2 (0x4L): context
        flag 3 (0x8L): invalidateAll
    flag mapping end*/
}
