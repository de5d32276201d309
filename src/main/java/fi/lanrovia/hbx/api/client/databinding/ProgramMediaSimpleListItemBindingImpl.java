/*
 * Binds a simple program list row: the program's title, and its start time formatted with a
 * time-only format from the context, go to two TextViews. The favorite and recording indicator
 * images are found by id and not written here, and the root LinearLayout is held in a field of
 * this class rather than the base. Setters mark dirty bits under the object's lock and request a
 * rebind; executeBindings takes and clears the bits and refreshes only the changed texts. Here the
 * context bit is 0x2 and the program bit is 0x4, the reverse of the other program bindings in this
 * package.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umee.tv.R;

public class ProgramMediaSimpleListItemBindingImpl extends ProgramMediaSimpleListItemBinding {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots 3 and 4, the recording and favorite indicators, are found by id. Slots 0 to 2 come
        // from the layout's binding tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.recording_indicator, 3);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.favorite_indicator, 4);
    }
    @NonNull
    public final android.widget.LinearLayout rootLayout;

    public ProgramMediaSimpleListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }
    private ProgramMediaSimpleListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base receives slots 4, 1, 2 and 3. Slot 0, the root LinearLayout, goes into
        // rootLayout instead.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            );
        // Assigned after super returns, because the base constructor does not take the root
        // layout.
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.programPosterAiring.setTag(null);
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        // Schedules the first pass, so both texts are filled before any setter runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x8 belongs to both masks, 0xe and 0xc, so it refreshes the time and the
                // title.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 7, 4 and 9 map to setIndex, setContext and setProgram. The test order has no effect
        // because the ids differ; other ids return false.
        if (7 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (4 == variableId) {
            setContext((android.content.Context) variable);
        }
        else if (9 == variableId) {
            setProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        // Stored only. No bit is set and executeBindings does not read mIndex, so this alone
        // causes no refresh.
        this.mIndex = Index;
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // In this class context uses bit 0x2. The masks in executeBindings depend on this
            // assignment, so a mask copied from another binding would select the wrong texts.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Program) {
        this.mProgram = Program;
        synchronized(this) {
            // Program uses bit 0x4, which both masks, 0xe and 0xc, include.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy and clear happen together under the lock, so a setter that runs mid-pass leaves
            // its bit for another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.content.Context Context = mContext;
        java.lang.String startTimeJavaLangObjectNullProgramStartTimeJavaLangObjectNullEmpty = null;
        org.joda.time.base.AbstractInstant startTime = null;
        fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Program = mProgram;
        java.lang.String programTitle = null;
        org.joda.time.format.DateTimeFormatter startTimeTimeReferenceJavaLangObjectNormalDateTimeFormat = null;

        // Mask 0xe is context, program or invalidateAll. Example: setContext alone leaves 0x2.
        // Since 0x2 & 0xe is 2, the time is reformatted, but 0x2 & 0xc is 0, so the title is not
        // touched.
        if ((dirtyFlags & 0xeL) != 0) {
                startTimeTimeReferenceJavaLangObjectNormalDateTimeFormat = fi.lanrovia.hbx.api.client.util.DateFormatHelper.getTimeFormat(Context);
                if (Program != null) {
                    // read Program.startTime
                    startTime = Program.getMStartTime();
                }
                // A null program or null start time gives null text. The formatter is fetched
                // first in either case.
                startTimeJavaLangObjectNullProgramStartTimeJavaLangObjectNullEmpty = ((startTime) != (null)) ? (startTime.toString(startTimeTimeReferenceJavaLangObjectNormalDateTimeFormat)) : (((java.lang.String)null));
        }
        // Mask 0xc is program or invalidateAll, the only inputs of the title.
        if ((dirtyFlags & 0xcL) != 0) {
                if (Program != null) {
                    // read Program.title
                    programTitle = Program.getTitle();
                }
        }
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterAiring, startTimeJavaLangObjectNullProgramStartTimeJavaLangObjectNullEmpty);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterTitle, programTitle);
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 1 (0x2L): context
        flag 2 (0x4L): program
        flag 3 (0x8L): invalidateAll
    flag mapping end*/
}
