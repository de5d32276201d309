/*
 * Binds one recording program to a list-item layout. Its title and description go into two text
 * views, and its start time, formatted with two formatters taken from the context, goes into a
 * third. The program and context setters each set a dirty bit under a lock and ask for a rebind.
 * executeBindings then takes and clears those bits and rewrites only the texts whose inputs
 * changed; the index is stored but never read.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umee.tv.R;

import app.util.helpers.MiscHelpers;

import fi.lanrovia.hbx.api.client.util.DateFormatHelper;

public class RecordingMediaSimpleListItemBindingImpl extends RecordingMediaSimpleListItemBinding  {

    /**
     * Views that have an id but no binding expression, each mapped to its slot in the bindings
     * array: the logo takes slot 4 and the play button takes slot 5.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.logo, 4);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.image_button_play, 5);
    }

    /**
     * mapBindings collects the layout's six views into one array in a single pass over root; slots
     * 0 to 3 hold the RelativeLayout and the three bound text views.
     */
    public RecordingMediaSimpleListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private RecordingMediaSimpleListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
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
        // The field initializer has already set every bit of mDirtyFlags by now; invalidateAll
        // narrows that to 0x8, which falls in both masks of executeBindings, so the first pass
        // fills all three texts.
        invalidateAll();
    }

    /**
     * Replaces the flags rather than OR-ing them, because 0x8 alone passes both the 0xe and 0xa
     * tests and so covers any pending program or context bit.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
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

    /**
     * An unknown id returns false and changes nothing; a known id paired with an object of the
     * wrong type throws ClassCastException at the cast.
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
     * Only stores the value, with no dirty bit, notification or rebind, because executeBindings
     * never reads mIndex.
     */
    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        this.mIndex = Index;
    }
    /**
     * Sets program bit 0x2 under the same lock executeBindings uses, then notifies property 9 and
     * schedules a rebind; null is accepted and leaves the title and description null.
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
     * Follows the same steps with bit 0x4 and property 4; of the three texts, only the aired text
     * depends on the context.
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
     * The local field count is 0, so no observable field is registered and there is no field
     * change to handle.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear happen in one locked step, so a setter that runs during this pass
        // sets a fresh bit and gets another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        org.joda.time.base.AbstractInstant program_startTime = null;
        android.content.Context context = mContext;
        java.lang.String stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCon1 = null;
        fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia program = mProgram;
        java.lang.String program_name = null;
        org.joda.time.format.DateTimeFormatter dateTimeFormatter = null;
        java.lang.String program_startTimeToString = null;
        org.joda.time.format.DateTimeFormatter timeFormat = null;
        java.lang.String program_startTimeToString1 = null;
        java.lang.String program_showTitle = null;
        java.lang.String stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCo1 = null;

        // program, context or a full rebind changed
        if ((dirtyFlags & 0xeL) != 0) {

                // With a null program the start time stays null, yet both formatters are still
                // fetched from the context.
                if (program != null) {
                    // read program.startTime
                    program_startTime = program.getMStartTime();
                }

            // read DateFormatHelper.getDateTimeFormatter(context)
            dateTimeFormatter = DateFormatHelper.getDateTimeFormatter(context);
            // read DateFormatHelper.getTimeFormat(context)
            timeFormat = DateFormatHelper.getTimeFormat(context);

                // Without a start time, both formatted parts stay null and are passed to
                // concatStrings that way; otherwise the aired text is the date-time string, a
                // space, then the time string.
                if (program_startTime != null) {
                    // read program.startTime.toString(DateFormatHelper.getDateTimeFormatter(context))
                    program_startTimeToString = program_startTime.toString(dateTimeFormatter);
                    // read program.startTime.toString(DateFormatHelper.getTimeFormat(context))
                    program_startTimeToString1 = program_startTime.toString(timeFormat);
                }
                // read MiscHelpers.concatStrings(program.startTime.toString(DateFormatHelper.getDateTimeFormatter(context)), " ")
                stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCo1 = MiscHelpers.concatStrings(program_startTimeToString, " ");
                // read MiscHelpers.concatStrings(MiscHelpers.concatStrings(program.startTime.toString(DateFormatHelper.getDateTimeFormatter(context)), " "), program.startTime.toString(DateFormatHelper.getTimeFormat(context)))
                stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCon1 = MiscHelpers.concatStrings(stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCo1, program_startTimeToString1);

            // program or a full rebind changed
            if ((dirtyFlags & 0xaL) != 0) {
                if (program != null) {
                    // read program.description
                    program_name = program.getDescription();
                    // read program.title
                    program_showTitle = program.getTitle();
                }
            }
        }
        // Example: setContext alone leaves 0x4. Since 0x4 & 0xe is 0x4, the aired text is
        // rewritten; since 0x4 & 0xa is 0, the title and description stay as they are.
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterAired, stringConcatMiscHelpersConcatStringsProgram_startTimeToStringDateTimeFormatterAppCon1);
        }
        // program_name holds the description, and program_showTitle holds the title.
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
