/*
 * Binds one bucket entry: a MediaBucket and a Context supply the bucket's name as the title and a
 * pluralized item count as the description. setBucket and setContext each set a dirty bit under
 * the object's lock and request a rebind. executeBindings takes and clears the bits and recomputes
 * only the text whose inputs changed. The logo, its container and the aired text view are found by
 * id and are not written here.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.lanrovia.hbx.api.client.R;

public class ProgramBucketItemBindingImpl extends ProgramBucketItemBinding {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 3 to 5 are resolved by view id. Slot 0, the root RelativeLayout, and slots 1 and
        // 2, the two TextViews, come from the layout's binding tags.
        sViewsWithIds.put(R.id.logo_container, 3);
        sViewsWithIds.put(com.umee.tv.R.id.logo, 4);
        sViewsWithIds.put(R.id.program_poster_aired, 5);
    }

    public ProgramBucketItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private ProgramBucketItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the view type at that slot in the layout, or construction throws
        // ClassCastException. The local field count is 0, so no observable fields are tracked.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mediaItem.setTag(null);
        this.programPosterDescription.setTag(null);
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        // Schedules the first binding pass, so both texts are filled without any setter being
        // called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x8 is part of both masks, 0xd and 0x9, so this one bit refreshes the
                // description and the title.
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
        // Ids 1, 2 and 4 go to setBucket, setBucketIndex and setContext. Any other id returns
        // false, so the caller can tell the value was not applied.
        if (1 == variableId) {
            setBucket((fi.lanrovia.hbx.api.hal.datastructures.MediaBucket) variable);
        }
        else if (2 == variableId) {
            setBucketIndex((java.lang.Integer) variable);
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
    public void setBucket(@Nullable fi.lanrovia.hbx.api.hal.datastructures.MediaBucket Bucket) {
        this.mBucket = Bucket;
        synchronized(this) {
            // Bit 0x1 marks the bucket as changed; it feeds both the name and the count text.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setBucketIndex(@Nullable java.lang.Integer BucketIndex) {
        // Stored only. No bit is set and executeBindings does not read mBucketIndex, so a change
        // on its own triggers no refresh.
        this.mBucketIndex = BucketIndex;
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // Bit 0x4 feeds only the count text, which needs resources from the context.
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
        synchronized(this) {
            // The flags are copied and zeroed together under the lock, so a setter that runs
            // mid-pass schedules another pass instead of being dropped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String bucketNameItemCount = null;
        int bucketCount = 0;
        fi.lanrovia.hbx.api.hal.datastructures.MediaBucket bucket = mBucket;
        android.content.res.Resources contextGetResourcesBucketName = null;
        android.content.Context context = mContext;
        java.lang.String bucketName = null;

        // Mask 0xd covers bucket, context and invalidateAll. Example: setContext alone gives 0x4.
        // Since 0x4 & 0xd is 4, the count text is rebuilt, but 0x4 & 0x9 is 0, so the name is
        // kept.
        if ((dirtyFlags & 0xdL) != 0) {
                // A null bucket leaves the count at 0, so with a context present the description
                // still shows the plural phrase for 0.
                if (bucket != null) {
                    // read Bucket.count
                    bucketCount = bucket.getCount();
                }
                if (context != null) {
                    contextGetResourcesBucketName = context.getResources();
                }
                // Without a context there are no resources, and the description is set to null.
                // The count serves both as the plural selector and as the format argument; for
                // example, a count of 3 picks the form for 3 and inserts 3.
                if (contextGetResourcesBucketName != null) {
                    bucketNameItemCount = contextGetResourcesBucketName.getQuantityString(R.plurals.general_item_count, bucketCount, java.lang.Integer.valueOf(bucketCount));
                }
        }
        if ((dirtyFlags & 0x9L) != 0) {
                if (bucket != null) {
                    // read Bucket.name
                    bucketName = bucket.getName();
                }
        }
        if ((dirtyFlags & 0xdL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterDescription, bucketNameItemCount);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterTitle, bucketName);
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bucket
        flag 2 (0x4L): context
        flag 3 (0x8L): invalidateAll
    flag mapping end*/
}
