/*
 * Holds the views of a channel-with-program row without pushing any data into them. The
 * constructor resolves six views into a bindings array, passes five to the parent type and keeps
 * the root LinearLayout itself. Each of the five setters only stores its value, with no dirty bit
 * or rebind, and executeBindings just clears mDirtyFlags. The views therefore keep whatever the
 * layout or other code gives them. The only pending state comes from invalidateAll and lasts until
 * the first binding pass.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umee.tv.R;

public class ChannelItemWithProgramBindingImpl extends ChannelItemWithProgramBinding {

    /**
     * Five views are found by id into slots 1 to 5. Slot 0, the root LinearLayout, is not in this
     * map and is located through its binding tag.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.button_watch, 1);
        sViewsWithIds.put(R.id.logo, 2);
        sViewsWithIds.put(R.id.channel_name, 3);
        sViewsWithIds.put(R.id.program_progress_bar, 4);
        sViewsWithIds.put(R.id.program_list, 5);
    }
    @NonNull
    public final android.widget.LinearLayout rootLayout;

    public ChannelItemWithProgramBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root plus the five id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private ChannelItemWithProgramBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // In the parent constructor's parameter order, slot 1 is the watch button FrameLayout, 3
        // the channel name, 2 the logo, 5 the program list RecyclerView and 4 the progress bar. A
        // localFieldCount of 0 means no observable fields are tracked.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (android.widget.ProgressBar) bindings[4]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Only the root was located by tag, so only its tag is cleared.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is the only bit this class ever sets. It keeps hasPendingBindings true
                // until executeBindings clears it.
                mDirtyFlags = 0x20L;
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
        // Ids 5, 7, 6, 4 and 3 map to current program, index, printer, context and channel. There
        // is no case for 8, so that id or any other returns false.
        if (5 == variableId) {
            setCurrentProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else if (7 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (6 == variableId) {
            setDatetimePrinter((org.joda.time.format.DateTimeFormatter) variable);
        }
        else if (4 == variableId) {
            setContext((android.content.Context) variable);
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
    public void setCurrentProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Current_Program) {
        // Stores only, as do the four setters below. Nothing marks dirty or requests a rebind, so
        // changing a variable after construction never touches the views.
        this.mCurrentProgram = Current_Program;
    }
    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        this.mIndex = Index;
    }
    @Override
    public void setDatetimePrinter(@Nullable org.joda.time.format.DateTimeFormatter Datetime_Printer) {
        this.mDatetimePrinter = Datetime_Printer;
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
    }
    @Override
    public void setChannel(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia Channel) {
        this.mChannel = Channel;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, consistent with a localFieldCount of 0.
        return false;
    }

    @Override
    public void executeBindings() {
        // No view is written. The pass only resets the dirty state set by invalidateAll.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
