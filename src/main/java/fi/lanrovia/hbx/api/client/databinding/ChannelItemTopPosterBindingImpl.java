/*
 * Fills a channel row's text views from its data: the channel supplies the name and number, and
 * the current program supplies the title and a formatted start time. Three setters (printer,
 * current program, channel) store the value, set their own bit in mDirtyFlags, notify the property
 * and request a rebind. The other three only store the value. executeBindings takes and clears the
 * dirty bits under the object lock, derives which texts need recomputing, and writes only the
 * TextViews whose inputs changed. invalidateAll sets one bit that forces every text to be
 * rewritten on the next pass.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umee.tv.R;

public class ChannelItemTopPosterBindingImpl extends ChannelItemTopPosterBinding {

    /**
     * Maps the logo and progress bar ids to slots 5 and 6 of the bindings array. Slots 0 to 4 are
     * filled from the views' binding tags instead.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.logo, 5);
        sViewsWithIds.put(R.id.program_progress_bar, 6);
    }

    /**
     * mapBindings walks root and fills a seven-element array, one slot per view this binding
     * holds.
     */
    public ChannelItemTopPosterBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }
    private ChannelItemTopPosterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order fixes which view each field gets: 0 the root RelativeLayout, 1 the number, 2
        // the name, 3 the program title, 4 the start time, 5 the logo, 6 the progress bar. A
        // localFieldCount of 0 means no observable fields are tracked, which is why onFieldChange
        // always returns false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.ProgressBar) bindings[6]
            , (android.widget.TextView) bindings[4]
            );
        // The five tag-located views have their binding tags cleared once resolved. The logo and
        // progress bar were found through sViewsWithIds, not by tag.
        this.channelName.setTag(null);
        this.channelNumber.setTag(null);
        this.channelProgram.setTag(null);
        this.mediaItem.setTag(null);
        this.programStart.setTag(null);
        setRootTag(root);
        // This runs after the field initializer, so the all-ones initial mDirtyFlags is replaced
        // by 0x40 before any binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. The single 0x40 bit is part of every mask checked in
                // executeBindings (0x49, 0x48, 0x60), so on its own it makes every text recompute.
                mDirtyFlags = 0x40L;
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
        // Dispatches by id: 6 printer, 8 next program, 4 context, 5 current program, 7 index, 3
        // channel. Any other id returns false. A value of the wrong type throws ClassCastException
        // at the cast.
        if (6 == variableId) {
            setDatetimePrinter((org.joda.time.format.DateTimeFormatter) variable);
        }
        else if (8 == variableId) {
            setNextProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else if (4 == variableId) {
            setContext((android.content.Context) variable);
        }
        else if (5 == variableId) {
            setCurrentProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else if (7 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (3 == variableId) {
            setChannel((fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDatetimePrinter(@Nullable org.joda.time.format.DateTimeFormatter Datetime_Printer) {
        // Stores before marking dirty so the rebind that follows reads the new formatter.
        // notifyPropertyChanged(6) uses the same id that setVariable maps to this setter.
        this.mDatetimePrinter = Datetime_Printer;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void setNextProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Next_Program) {
        // Only stores the value, like setContext and setIndex: no dirty bit, no notification and
        // no rebind. executeBindings never reads this field.
        this.mNextProgram = Next_Program;
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
    }
    @Override
    public void setCurrentProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Current_Program) {
        this.mCurrentProgram = Current_Program;
        synchronized(this) {
            // Bit 0x8 falls inside both the 0x48 title mask and the 0x49 start-time mask, so a new
            // current program refreshes both texts.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        this.mIndex = Index;
    }
    @Override
    public void setChannel(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia Channel) {
        this.mChannel = Channel;
        synchronized(this) {
            // Bit 0x20 is covered only by the 0x60 mask, so a new channel rewrites the name and
            // number but neither program text.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        // The snapshot and reset happen under the lock, so a setter running during this pass sets
        // fresh bits instead of having them wiped by this reset.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        org.joda.time.format.DateTimeFormatter datetimePrinterValue = mDatetimePrinter;
        fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia currentProgramValue = mCurrentProgram;
        fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia channelValue = mChannel;
        boolean currentProgramNotNull = false;

        // Derived bits are added to the local copy only, choosing 0x80 or 0x100 for the title and
        // 0x200 or 0x400 for the start text, depending on whether currentProgram is null. Example:
        // setCurrentProgram(null) alone gives 0x8; then 0x80 and 0x200 are added, so the title
        // becomes tv_no_program and the start text becomes empty_text.
        if ((dirtyFlags & 0x49L) != 0) {
                currentProgramNotNull = currentProgramValue != null;
                // Title bits are chosen only when the current program or a full invalidate is
                // dirty. A printer-only change (0x1) skips them because the title does not use the
                // formatter.
                if ((dirtyFlags & 0x48L) != 0) {
                    if (currentProgramNotNull) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
                if ((dirtyFlags & 0x49L) != 0) {
                    if (currentProgramNotNull) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
        }

        java.lang.String channelNameValue = null;
        java.lang.String channelNumberValue = null;
        // When channel is null, the name and number stay null and both TextViews are given null
        // text.
        if ((dirtyFlags & 0x60L) != 0 && channelValue != null) {
            // read channel.channelNumber
            channelNumberValue = channelValue.getChannelNumber();
            // read channel.name
            channelNameValue = channelValue.getName();
        }

        java.lang.String startTimeText = null;
        // 0x400 is set only when the current program is present. If the formatter is null, the
        // start text stays null.
        if ((dirtyFlags & 0x400L) != 0) {
            org.joda.time.DateTime startTime = currentProgramValue != null ? currentProgramValue.getMStartTime() : null;
            if (datetimePrinterValue != null) {
                startTimeText = datetimePrinterValue.print(startTime);
            }
        }

        java.lang.String programNameText = (dirtyFlags & 0x100L) != 0 && currentProgramValue != null ? currentProgramValue.getName() : null;
        // Outside the 0x48 mask, programNameText is nulled. That null is never written, because
        // the title is only applied under the same mask below.
        if ((dirtyFlags & 0x48L) != 0) {
            if (!currentProgramNotNull) {
                programNameText = channelProgram.getResources().getString(fi.lanrovia.hbx.api.client.R.string.tv_no_program);
            }
        }
        else {
            programNameText = null;
        }

        java.lang.String programStartText = null;
        if ((dirtyFlags & 0x49L) != 0) {
            // currentProgramNotNull is computed only inside the 0x49 block, and this read sits
            // under the same mask, so it never sees an uncomputed default.
            programStartText = currentProgramNotNull ? startTimeText : programStart.getResources().getString(fi.lanrovia.hbx.api.client.R.string.empty_text);
        }

        // Each view is written only when its mask matches. Example: a printer-only change (0x1)
        // passes just the 0x49 check, so only programStart is rewritten.
        if ((dirtyFlags & 0x60L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.channelName, channelNameValue);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.channelNumber, channelNumberValue);
        }
        if ((dirtyFlags & 0x48L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.channelProgram, programNameText);
        }
        if ((dirtyFlags & 0x49L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programStart, programStartText);
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): datetimePrinter
        flag 3 (0x8L): currentProgram
        flag 5 (0x20L): channel
        flag 6 (0x40L): null
        flag 7 (0x80L): currentProgram == null, program text is @string/tv_no_program
        flag 8 (0x100L): currentProgram != null, program text is currentProgram.name
        flag 9 (0x200L): currentProgram == null, start text is @string/empty_text
        flag 10 (0x400L): currentProgram != null, start text is datetimePrinter.print(currentProgram.mStartTime)
    flag mapping end*/
}
