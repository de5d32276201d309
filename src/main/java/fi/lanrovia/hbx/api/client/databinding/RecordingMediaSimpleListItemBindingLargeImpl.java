/*
 * Fills the same list-item views as RecordingMediaSimpleListItemBindingImpl in the same way. The
 * title and description come from the program, and the aired text joins the start time formatted
 * by the context's date-time formatter and by its time formatter. setProgram and setContext mark
 * bits 0x2 and 0x4 and request a rebind, and executeBindings consumes the bits to decide which
 * texts to rewrite. setIndex keeps its value without affecting the views.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umee.tv.R;

import app.util.helpers.MiscHelpers;

import fi.lanrovia.hbx.api.client.util.DateFormatHelper;

public class RecordingMediaSimpleListItemBindingLargeImpl extends RecordingMediaSimpleListItemBinding  {

    /**
     * Slot numbers for the two views that are only referenced by id, the logo (4) and the play
     * button (5); the bound text views take slots 1 to 3.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.logo, 4);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.image_button_play, 5);
    }

    /**
     * Builds a six-slot array of views from root in one pass, then passes the array to the private
     * constructor.
     */
    public RecordingMediaSimpleListItemBindingLargeImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private RecordingMediaSimpleListItemBindingLargeImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        this.mediaItem.setTag(null);
        this.programPosterAired.setTag(null);
        this.programPosterDescription.setTag(null);
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        // Overwrites the all-ones value from the field initializer with just the invalidate-all
        // bit, which is enough for executeBindings to set all three texts on its first run.
        invalidateAll();
    }

    /**
     * A single 0x8 stands for everything, because both the 0xe and 0xa masks contain it.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    /**
     * Stays true from construction until executeBindings clears the flags, and again after any
     * program or context change.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for ids other than 7, 9 and 4; the casts assume the variable type matches the
     * id.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // variable ids: 7 = index, 9 = program, 4 = context
        boolean variableSet = true;
        if (7 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (9 == variableId) {
            setProgram((fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia) variable);
        }
        else if (4 == variableId) {
            setContext((android.content.Context) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The stored index is read by nothing in executeBindings, so it is not marked dirty.
     */
    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        this.mIndex = Index;
    }
    /**
     * The bit is set under the lock before the rebind is requested, so the pass that runs sees it.
     * A null program gives null title and description texts.
     */
    @Override
    public void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia Program) {
        this.mProgram = Program;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    /**
     * Changing the context only affects the aired text, because only the formatters are read from
     * it.
     */
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    /**
     * There are no observable local fields, so this always reports no change.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing the flags under the lock means a setter call that races with binding
        // marks a new bit and triggers another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCo = null;
        org.joda.time.base.AbstractInstant program_startTime = null;
        fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia program = mProgram;
        android.content.Context context = mContext;
        java.lang.String stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCon1 = null;
        java.lang.String program_startTimeToString = null;
        java.lang.String program_name = null;
        org.joda.time.format.DateTimeFormatter dateTimeFormatter = null;
        org.joda.time.format.DateTimeFormatter timeFormat = null;
        java.lang.String program_startTimeToString1 = null;
        java.lang.String program_showTitle = null;

        // program, context or a full rebind changed
        if ((dirtyFlags & 0xeL) != 0) {

                // The formatters below are fetched even when the program is null.
                if (program != null) {
                    // read program.startTime
                    program_startTime = program.getMStartTime();
                }

            // read DateFormatHelper.getDateTimeFormatter(context)
            dateTimeFormatter = DateFormatHelper.getDateTimeFormatter(context);
            // read DateFormatHelper.getTimeFormat(context)
            timeFormat = DateFormatHelper.getTimeFormat(context);

                // Both formatted strings stay null when there is no start time. The final text
                // nests concatStrings: first the date-time string with a space, then the time
                // string appended.
                if (program_startTime != null) {
                    // read program.startTime.toString(DateFormatHelper.getDateTimeFormatter(context))
                    program_startTimeToString = program_startTime.toString(dateTimeFormatter);
                    // read program.startTime.toString(DateFormatHelper.getTimeFormat(context))
                    program_startTimeToString1 = program_startTime.toString(timeFormat);
                }
                // read MiscHelpers.concatStrings(program.startTime.toString(DateFormatHelper.getDateTimeFormatter(context)), " ")
                stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCo = MiscHelpers.concatStrings(program_startTimeToString, " ");
                // read MiscHelpers.concatStrings(MiscHelpers.concatStrings(program.startTime.toString(DateFormatHelper.getDateTimeFormatter(context)), " "), program.startTime.toString(DateFormatHelper.getTimeFormat(context)))
                stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCon1 = MiscHelpers.concatStrings(stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCo, program_startTimeToString1);

            // program or a full rebind changed
            if ((dirtyFlags & 0xaL) != 0) {
                // This block is reached for bits 0x2 or 0x8 but not for 0x4 alone: 0x4 & 0xa is 0.
                if (program != null) {
                    // read program.description
                    program_name = program.getDescription();
                    // read program.title
                    program_showTitle = program.getTitle();
                }
            }
        }
        // Example: after setProgram the flags are 0x2. Since 0x2 & 0xe and 0x2 & 0xa are both 0x2,
        // all three texts are rewritten.
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterAired, stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCon1);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterDescription, program_name);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterTitle, program_showTitle);
        }

    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 1 (0x2L): program
        flag 2 (0x4L): context
        flag 3 (0x8L): invalidate all
    flag mapping end*/
}
