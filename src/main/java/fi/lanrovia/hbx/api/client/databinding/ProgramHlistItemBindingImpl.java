/*
 * Binds one program list item: the program's title and description go to two TextViews, and its
 * start time is formatted twice, as a short date and as a time, then joined into the aired text.
 * setProgram and setContext set dirty bits under the object's lock and request a rebind.
 * executeBindings takes and clears those bits and rewrites only the text whose inputs changed. The
 * logo is found by id and never written here. The constructor's invalidateAll call fills every
 * bound text on the first pass.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umee.tv.R;

import app.util.helpers.MiscHelpers;

public class ProgramHlistItemBindingImpl extends ProgramHlistItemBinding {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only the logo is located by id, in slot 4. Slots 0 to 3, the root RelativeLayout and
        // three TextViews, come from the layout's binding tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.logo, 4);
    }

    public ProgramHlistItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots cover indices 0 to 4; mapBindings fills them before the private constructor
        // casts them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }
    private ProgramHlistItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order must match the base constructor: logo, root, then the aired, description and
        // title views, taken from slots 4, 0, 1, 3 and 2. Swapping two TextView slots would put
        // text into the wrong view without any error.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // Tags are cleared on the four views located through tags; the logo keeps its own.
        this.mediaItem.setTag(null);
        this.programPosterAired.setTag(null);
        this.programPosterDescription.setTag(null);
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x8 lies in both masks, 0xe and 0xa, so it forces the aired, description and
                // title texts to refresh.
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
        // Ids 7, 9 and 4 go to setIndex, setProgram and setContext. Other ids return false, and a
        // value of the wrong type fails its cast.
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
        // Stored only. No bit is set and executeBindings never reads mIndex, so this alone causes
        // no refresh.
        this.mIndex = Index;
    }
    @Override
    public void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Program) {
        this.mProgram = Program;
        synchronized(this) {
            // Bit 0x2 marks the program, which feeds every text in this item.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // Bit 0x4 marks the context, which only the date and time formatters use.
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
        // The flags are copied and cleared together under the lock, so a setter that runs during
        // the pass re-marks its bit for a later pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String startTimeDateTimeReferenceJavaLangObjectNormalDateTimeFormat = null;
        fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Program = mProgram;
        android.content.Context Context = mContext;

        java.lang.String startTimeDateTimeReferenceJavaLangObjectNullMiscHelpersConcatStringsStartTimeDateTimeReferenceStartTimeTimeReference = null;
        java.lang.String programDescription = null;
        org.joda.time.base.AbstractInstant startTime = null;
        org.joda.time.format.DateTimeFormatter dateTimeReferenceJavaLangObjectNormalDateTimeFormat = null;
        java.lang.String programTitle = null;
        java.lang.String startTimeJavaLangObjectNullProgramStartTimeJavaLangObjectNullEmpty = null;
        org.joda.time.format.DateTimeFormatter startTimeTimeReferenceJavaLangObjectNormalDateTimeFormat = null;

        // Mask 0xe is program, context or invalidateAll. Example: setContext alone leaves 0x4.
        // Since 0x4 & 0xe is 4, the aired text is rebuilt, while 0x4 & 0xa is 0, so the title and
        // description stay.
        if ((dirtyFlags & 0xeL) != 0) {
                if (Program != null) {
                    // read Program.startTime
                    startTime = Program.getMStartTime();
                }
                // Both formatters are fetched from the context even when the program or its start
                // time is null.
                startTimeTimeReferenceJavaLangObjectNormalDateTimeFormat = fi.lanrovia.hbx.api.client.util.DateFormatHelper.getTimeFormat(Context);
                dateTimeReferenceJavaLangObjectNormalDateTimeFormat = fi.lanrovia.hbx.api.client.util.DateFormatHelper.getDateTimeFormatterShort(Context);
                // With no start time, both formatted parts stay null and are still passed to
                // concatStrings.
                if(startTime!= null) {
                    startTimeJavaLangObjectNullProgramStartTimeJavaLangObjectNullEmpty = startTime.toString(startTimeTimeReferenceJavaLangObjectNormalDateTimeFormat);
                    startTimeDateTimeReferenceJavaLangObjectNormalDateTimeFormat = startTime.toString(dateTimeReferenceJavaLangObjectNormalDateTimeFormat);
                }
                // short date, a space, then the time
                startTimeDateTimeReferenceJavaLangObjectNullMiscHelpersConcatStringsStartTimeDateTimeReferenceStartTimeTimeReference = MiscHelpers.concatStrings(MiscHelpers.concatStrings(startTimeDateTimeReferenceJavaLangObjectNormalDateTimeFormat, " "), startTimeJavaLangObjectNullProgramStartTimeJavaLangObjectNullEmpty);
        }
        // Mask 0xa is program or invalidateAll. Title and description are read together because
        // both depend on the program alone.
        if ((dirtyFlags & 0xaL) != 0) {
                if (Program != null) {
                    // read Program.description
                    programDescription = Program.getDescription();
                    // read Program.title
                    programTitle = Program.getTitle();
                }
        }
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterAired, startTimeDateTimeReferenceJavaLangObjectNullMiscHelpersConcatStringsStartTimeDateTimeReferenceStartTimeTimeReference);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterDescription, programDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterTitle, programTitle);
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
