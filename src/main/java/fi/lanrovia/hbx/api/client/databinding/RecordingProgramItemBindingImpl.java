/*
 * Binds one recording program to the recording_program_item views. The title and description come
 * straight from the program, and the aired text is the start time in the context's short date-time
 * format, a space, then its time format. The progress bar is mapped into programProgress, but the
 * bindings here never set it. Setting the program or the context marks a dirty bit and requests a
 * rebind. executeBindings clears the bits and rewrites only the affected texts.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umee.tv.R;

import app.util.helpers.MiscHelpers;

import fi.lanrovia.hbx.api.client.util.DateFormatHelper;

public class RecordingProgramItemBindingImpl extends RecordingProgramItemBinding  {

    /**
     * Three views are held by id only: the logo in slot 4, the play button in slot 5 and the
     * progress bar in slot 6.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.logo, 4);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.image_button_play, 5);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.program_progress, 6);
    }

    /**
     * Seven slots are needed here: the RelativeLayout, three bound text views and the three
     * id-only views.
     */
    public RecordingProgramItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }
    /**
     * Following the superclass parameter order, slot 0 becomes mediaItem, 1 the title, 2 the aired
     * text, 3 the description, 4 the logo, 5 the play button and 6 programProgress.
     */
    private RecordingProgramItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ProgressBar) bindings[6]
            );
        this.mediaItem.setTag(null);
        this.programPosterAired.setTag(null);
        this.programPosterDescription.setTag(null);
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        // Replaces the all-ones value from the field initializer with 0x8, so the first
        // executeBindings fills every text.
        invalidateAll();
    }

    /**
     * 0x8 alone suffices because it lies in both masks tested by executeBindings.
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
     * Ids 7, 9 and 4 map to the index, program and context; any other id returns false without
     * changing state.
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
     * No rebind is needed, because executeBindings does not read mIndex.
     */
    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        this.mIndex = Index;
    }
    /**
     * Marks bit 0x2 under the lock, notifies property 9 and requests a rebind; a null program
     * clears the title and description texts.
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
     * Marks bit 0x4; the context only feeds the two formatters behind the aired text.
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
     * There are no observable local fields, so no change ever needs handling.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // The bits are copied and zeroed atomically, so setter calls made during binding set new
        // bits for a later pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia program = mProgram;
        android.content.Context context = mContext;
        java.lang.String program_startTimeToString1 = null;
        java.lang.String program_startTimeToString = null;
        org.joda.time.base.AbstractInstant program_startTime = null;
        java.lang.String program_name = null;
        java.lang.String stringConcatDateFormatHelperGetDateTimeFormatterShortContextProgram_startTimeToStrin = null;
        org.joda.time.format.DateTimeFormatter dateTimeFormatterShort = null;
        org.joda.time.format.DateTimeFormatter timeFormat = null;
        java.lang.String stringConcatDateFormatHelperGetDateTimeFormatterShortContextProgram_startTimeToStrin1 = null;
        java.lang.String program_showTitle = null;

        // program, context or a full rebind changed
        if ((dirtyFlags & 0xeL) != 0) {

                // The formatters are still fetched when the program is null.
                if (program != null) {
                    // read program.startTime
                    program_startTime = program.getMStartTime();
                }

            // read DateFormatHelper.getTimeFormat(context)
            timeFormat = DateFormatHelper.getTimeFormat(context);
                // read DateFormatHelper.getDateTimeFormatterShort(context)
                dateTimeFormatterShort = DateFormatHelper.getDateTimeFormatterShort(context);

                // Both strings stay null without a start time. The aired text is built in two
                // steps: the short date-time string plus a space, then the time string appended.
                if (program_startTime != null) {
                    // read program.startTime.toString(DateFormatHelper.getTimeFormat(context))
                    program_startTimeToString1 = program_startTime.toString(timeFormat);
                    // read program.startTime.toString(DateFormatHelper.getDateTimeFormatterShort(context))
                    program_startTimeToString = program_startTime.toString(dateTimeFormatterShort);
                }


                // read MiscHelpers.concatStrings(program.startTime.toString(DateFormatHelper.getDateTimeFormatterShort(context)), " ")
                stringConcatDateFormatHelperGetDateTimeFormatterShortContextProgram_startTimeToStrin1 = MiscHelpers.concatStrings(program_startTimeToString, " ");
                // read MiscHelpers.concatStrings(MiscHelpers.concatStrings(program.startTime.toString(DateFormatHelper.getDateTimeFormatterShort(context)), " "), program.startTime.toString(DateFormatHelper.getTimeFormat(context)))
                stringConcatDateFormatHelperGetDateTimeFormatterShortContextProgram_startTimeToStrin = MiscHelpers.concatStrings(stringConcatDateFormatHelperGetDateTimeFormatterShortContextProgram_startTimeToStrin1, program_startTimeToString1);

            // program or a full rebind changed
            if ((dirtyFlags & 0xaL) != 0) {
                // Reached on bits 0x2 or 0x8 only; a context-only change (0x4 & 0xa = 0) skips it.
                if (program != null) {
                    // read program.description
                    program_name = program.getDescription();
                    // read program.title
                    program_showTitle = program.getTitle();
                }
            }
        }
        // Example: setContext alone leaves 0x4. Since 0x4 & 0xe is nonzero, the aired text is
        // rewritten, and the next check fails, leaving the title and description as they were.
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterAired, stringConcatDateFormatHelperGetDateTimeFormatterShortContextProgram_startTimeToStrin);
        }
        // program_name carries the description, and program_showTitle carries the title.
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
