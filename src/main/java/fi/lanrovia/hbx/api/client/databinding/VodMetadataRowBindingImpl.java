// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.common.base.Strings;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

/**
 * Binds one VodMedia to the TV metadata row: genre, director, actors, audio and subtitle languages,
 * each row hidden while its value is empty, and the provider name. The provider logo is not bound
 * here; VodMetadataRowPresenter loads it.
 */
public class VodMetadataRowBindingImpl extends VodMetadataRowBinding {

    /**
     * Maps the one untagged view, by its id, to the slot after the tagged ones.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 0 to 11 are the root and the tagged views; the logo is found by id.
        sViewsWithIds.put(R.id.provider_logo, 12);
    }

    /**
     * The row's root layout; only its binding tag is cleared.
     */
    @NonNull
    private final LinearLayout mboundView0;
    /**
     * Each row layout is shown or hidden as a whole, while the value view that follows it carries
     * the text.
     */
    @NonNull
    private final LinearLayout genreRow;
    @NonNull
    private final TextView genreValue;
    @NonNull
    private final LinearLayout directorRow;
    @NonNull
    private final TextView directorValue;
    @NonNull
    private final LinearLayout actorsRow;
    @NonNull
    private final TextView actorsValue;
    @NonNull
    private final LinearLayout audioLanguagesRow;
    @NonNull
    private final TextView audioLanguagesValue;
    @NonNull
    private final LinearLayout subtitleLanguagesRow;
    @NonNull
    private final TextView subtitleLanguagesValue;
    /**
     * Unlike the other values, the provider name has no row of its own and is hidden directly.
     */
    @NonNull
    private final TextView providerName;

    public VodMetadataRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 slots: 0 to 11 come from binding tags and 12 from the id map.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, null, sViewsWithIds));
    }
    private VodMetadataRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Only the logo goes to the base class; the bound views stay private to this class.
        super(bindingComponent, root, 0
            , (ImageView) bindings[12]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        // mapBindings has already read these tags, so clearing them frees each view's tag for
        // other use.
        this.mboundView0.setTag(null);
        this.genreRow = (LinearLayout) bindings[1];
        this.genreRow.setTag(null);
        this.genreValue = (TextView) bindings[2];
        this.genreValue.setTag(null);
        this.directorRow = (LinearLayout) bindings[3];
        this.directorRow.setTag(null);
        this.directorValue = (TextView) bindings[4];
        this.directorValue.setTag(null);
        this.actorsRow = (LinearLayout) bindings[5];
        this.actorsRow.setTag(null);
        this.actorsValue = (TextView) bindings[6];
        this.actorsValue.setTag(null);
        this.audioLanguagesRow = (LinearLayout) bindings[7];
        this.audioLanguagesRow.setTag(null);
        this.audioLanguagesValue = (TextView) bindings[8];
        this.audioLanguagesValue.setTag(null);
        this.subtitleLanguagesRow = (LinearLayout) bindings[9];
        this.subtitleLanguagesRow.setTag(null);
        this.subtitleLanguagesValue = (TextView) bindings[10];
        this.subtitleLanguagesValue.setTag(null);
        this.providerName = (TextView) bindings[11];
        this.providerName.setTag(null);
        // Stores this binding on the root view, where DataBindingUtil.getBinding finds it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 falls inside the 0x3 mask, so the first pass writes all six values and
                // visibilities before any media is set.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the all-ones start value, means a pass is still owed to the
            // views.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 12 is vodMedia; other ids return false.
        if (12 == variableId) {
            setVodMedia((VodMedia) variable);
        }
        else {
            // An unknown id changes no flag.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVodMedia(@Nullable VodMedia VodMedia) {
        this.mVodMedia = VodMedia;
        synchronized(this) {
            // 0x1 also falls inside 0x3, so any new media, or null, rewrites every value and
            // visibility.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is tracked, so changes inside the same VodMedia show only after it
        // is set again.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Reading and clearing the flags under the setters' lock keeps a bit set during this
            // pass for a later pass.
            mDirtyFlags = 0;
        }
        VodMedia vodMedia = mVodMedia;
        java.lang.String genre = null;
        java.lang.String director = null;
        java.lang.String actors = null;
        java.lang.String audioLanguages = null;
        java.lang.String subtitleLanguages = null;
        java.lang.String provider = null;

        // 0x3: vodMedia or invalidateAll. With no media every row is hidden.
        if ((dirtyFlags & 0x3L) != 0) {
                if (vodMedia != null) {
                    // Each getter's result is used as given; an empty string hides its row in the
                    // same way as null.
                    genre = vodMedia.getMediaCategoriesString();
                    director = vodMedia.getDirector();
                    actors = vodMedia.getActors();
                    audioLanguages = vodMedia.getAudioLanguages();
                    subtitleLanguages = vodMedia.getSubtitleLanguages();
                    provider = vodMedia.getProviderString();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // The text is written even for a hidden row, so a row shown again never keeps the
            // previous media's value; for example, director "" hides directorRow, and a later
            // media with director "X" sets the text and shows the row.
            TextViewBindingAdapter.setText(this.genreValue, genre);
            this.genreRow.setVisibility(Strings.isNullOrEmpty(genre) ? View.GONE : View.VISIBLE);
            TextViewBindingAdapter.setText(this.directorValue, director);
            this.directorRow.setVisibility(Strings.isNullOrEmpty(director) ? View.GONE : View.VISIBLE);
            TextViewBindingAdapter.setText(this.actorsValue, actors);
            this.actorsRow.setVisibility(Strings.isNullOrEmpty(actors) ? View.GONE : View.VISIBLE);
            TextViewBindingAdapter.setText(this.audioLanguagesValue, audioLanguages);
            this.audioLanguagesRow.setVisibility(Strings.isNullOrEmpty(audioLanguages) ? View.GONE : View.VISIBLE);
            TextViewBindingAdapter.setText(this.subtitleLanguagesValue, subtitleLanguages);
            this.subtitleLanguagesRow.setVisibility(Strings.isNullOrEmpty(subtitleLanguages) ? View.GONE : View.VISIBLE);
            TextViewBindingAdapter.setText(this.providerName, provider);
            // The provider name hides itself rather than a surrounding row.
            this.providerName.setVisibility(Strings.isNullOrEmpty(provider) ? View.GONE : View.VISIBLE);
        }
    }

    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vodMedia
        flag 1 (0x2L): invalidateAll
    flag mapping end*/
}
