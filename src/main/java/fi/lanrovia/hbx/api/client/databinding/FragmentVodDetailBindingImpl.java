/*
 * Binds one VodMedia object to a detail layout by showing or hiding the audio language, subtitle
 * language, access-end and available-until rows, filling their text views, and setting the
 * provider text. setVodMedia, or setVariable with id 12, stores the media, sets bit 0x1 in
 * mDirtyFlags and asks for a rebind, while invalidateAll sets bit 0x2. executeBindings later
 * copies and clears those flags under the object lock and works out every visibility and string
 * from the stored media. It writes them to the views only when bit 0x1 or 0x2 was present, and it
 * applies the logo margin only on the 0x2 path.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Strings;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.BindingUtilsJ;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.view.ServerTextView;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.base.AbstractInstant;

public class FragmentVodDetailBindingImpl extends FragmentVodDetailBinding {

    @Nullable
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    // bit 0x1: vodMedia changed, bit 0x2: full rebind requested
    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final LinearLayoutCompat audioLanguagesContainer;
    @NonNull
    public final LinearLayoutCompat subtitleLanguagesContainer;
    @NonNull
    public final LinearLayoutCompat movieServiceTimeLeftContainer;
    @NonNull
    public final LinearLayoutCompat serviceTimeLeftContainer;

    static {
        sViewsWithIds.put(R.id.backdrop, 11);
        sViewsWithIds.put(R.id.button_watch_trailer, 12);
        sViewsWithIds.put(R.id.image_watch_trailer, 13);
        sViewsWithIds.put(com.umee.tv.R.id.logo, 14);
        sViewsWithIds.put(R.id.media_header, 15);
        sViewsWithIds.put(com.umee.tv.R.id.media_title, 16);
        sViewsWithIds.put(R.id.ratingBar, 17);
        sViewsWithIds.put(R.id.media_year, 18);
        sViewsWithIds.put(R.id.media_duration_value, 19);
        sViewsWithIds.put(R.id.media_rating, 20);
        sViewsWithIds.put(R.id.media_genre, 21);
        sViewsWithIds.put(R.id.below_poster, 22);
        sViewsWithIds.put(R.id.media_description_container, 23);
        sViewsWithIds.put(com.umee.tv.R.id.media_description, 24);
        sViewsWithIds.put(R.id.media_description_controls, 25);
        sViewsWithIds.put(R.id.button_buy, 26);
        sViewsWithIds.put(com.umee.tv.R.id.button_watch, 27);
        sViewsWithIds.put(R.id.media_director, 28);
        sViewsWithIds.put(R.id.media_director_value, 29);
        sViewsWithIds.put(R.id.media_actors, 30);
        sViewsWithIds.put(R.id.media_actors_value, 31);
        sViewsWithIds.put(R.id.audio_languages_title, 32);
        sViewsWithIds.put(R.id.subtitle_languages_title, 33);
        sViewsWithIds.put(R.id.movie_service_time_left_title, 34);
        sViewsWithIds.put(R.id.service_time_left_title, 35);
        sViewsWithIds.put(R.id.provider_group, 36);
        sViewsWithIds.put(R.id.provider_title, 37);
        sViewsWithIds.put(R.id.vod_custom_image, 38);
        sViewsWithIds.put(R.id.rl_similar, 39);
        sViewsWithIds.put(R.id.moreVod, 40);
        sViewsWithIds.put(R.id.textView, 41);
        sViewsWithIds.put(R.id.hlist_similar, 42);
    }

    public FragmentVodDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array needs 43 slots because the highest index used, by the id table or by the
        // tagged views, is 42.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 43, null, sViewsWithIds));
    }
    private FragmentVodDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes each slot to the parent constructor in its parameter order, cast to the declared
        // view type. A literal null goes where this layout has no view, and a local field count of
        // 0 means no observable fields are watched.
        super(bindingComponent, root, 0
            , (ServerTextView) bindings[32]
            , (View) bindings[11]
            , null
            , (LinearLayoutCompat) bindings[22]
            , (ServerTextView) bindings[26]
            , (ServerTextView) bindings[27]
            , (FrameLayout) bindings[12]
            , null
            , (RecyclerView) bindings[42]
            , (ImageView) bindings[13]
            , (ImageView) bindings[14]
            , (FrameLayout) bindings[1]
            , (LinearLayoutCompat) bindings[30]
            , (TextView) bindings[31]
            , (TextView) bindings[24]
            , (LinearLayoutCompat) bindings[23]
            , (View) bindings[25]
            , null
            , (RelativeLayout) bindings[0]
            , (LinearLayoutCompat) bindings[28]
            , (TextView) bindings[29]
            , (TextView) bindings[19]
            , (TextView) bindings[21]
            , (View) bindings[15]
            , (TextView) bindings[20]
            , (TextView) bindings[16]
            , (TextView) bindings[18]
            , (View) bindings[40]
            , (ServerTextView) bindings[34]
            , null
            , (LinearLayoutCompat) bindings[36]
            , (ServerTextView) bindings[37]
            , (RatingBar) bindings[17]
            , (RelativeLayout) bindings[39]
            , (ServerTextView) bindings[35]
            , (ServerTextView) bindings[33]
            , (View) bindings[41]
            , (TextView) bindings[3]
            , (TextView) bindings[7]
            , (TextView) bindings[10]
            , (TextView) bindings[9]
            , (TextView) bindings[5]
            , (View) bindings[38]
            , null
            );
        // Slots 0 to 10 were matched through view tags rather than through sViewsWithIds, so each
        // captured view's tag is reset to null. The containers at slots 2, 4, 6 and 8 go into this
        // class's own fields.
        this.logoContainer.setTag(null);
        this.audioLanguagesContainer = (LinearLayoutCompat) bindings[2];
        this.audioLanguagesContainer.setTag(null);
        this.subtitleLanguagesContainer = (LinearLayoutCompat) bindings[4];
        this.subtitleLanguagesContainer.setTag(null);
        this.movieServiceTimeLeftContainer = (LinearLayoutCompat) bindings[6];
        this.movieServiceTimeLeftContainer.setTag(null);
        this.serviceTimeLeftContainer = (LinearLayoutCompat) bindings[8];
        this.serviceTimeLeftContainer.setTag(null);
        this.mediaDetailContainer.setTag(null);
        this.tvAudioLanguages.setTag(null);
        this.tvMovieServiceTimeLeft.setTag(null);
        this.tvProvider.setTag(null);
        this.tvServiceTimeLeft.setTag(null);
        this.tvSubtitleLanguages.setTag(null);
        // Registers this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Forces the first pass down the full 0x2 path, so the logo margin and every row are set
        // even if setVodMedia is never called. With no media set, all four rows end up hidden.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, so a pending 0x1 is dropped. Nothing is lost,
                // because 0x2 alone passes the same 0x3 checks and also applies the logo margin.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit counts as pending, including the initial -1.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 12 is handled. Any other id leaves the binding untouched and returns false, so
        // the caller can tell the variable was not accepted.
        if (12 == variableId) {
            setVodMedia((VodMedia) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVodMedia(@Nullable VodMedia VodMedia) {
        // The field is written before the dirty bit is set under the lock. A pass that later takes
        // the lock and sees the bit therefore also sees this media.
        this.mVodMedia = VodMedia;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Uses the same id 12 that setVariable routes here, so listeners on that property hear of
        // the change before the rebind is requested.
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always returns false because the parent was built with zero local fields, so no observed
        // field can mark this binding dirty.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshots and clears the flags in one locked step. A setVodMedia call during this
            // pass sets a fresh bit and requests another pass instead of being wiped unseen.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The field is read once so that every value in this pass comes from the same media
        // object, even if it is replaced meanwhile.
        VodMedia vodMedia = this.mVodMedia;
        boolean hasProvider = false;
        boolean hasAvailableUntil = false;
        boolean hasAccessEnd = false;
        int audioLanguagesVisibility = 0;
        int subtitleLanguagesVisibility = 0;
        int movieServiceTimeLeftVisibility = 0;
        int serviceTimeLeftVisibility = 0;
        String vodMediaAudioLanguages = null;
        String vodMediaSubtitleLanguages = null;
        String vodMediaProviderString = null;
        AbstractInstant vodMediaAvailableUntil = null;

        // Mask 0x3 means the media changed or a full rebind was requested. When neither bit is
        // set, no view is touched below.
        if ((dirtyFlags & 0x3L) != 0) {
                DateTime vodMediaAccessEnd = null;
                // With a null media all five values stay null, so every row is hidden and the
                // provider text becomes empty.
                if (vodMedia != null) {
                    vodMediaProviderString = vodMedia.getProviderString();
                    vodMediaAudioLanguages = vodMedia.getAudioLanguages();
                    vodMediaAvailableUntil = vodMedia.getAvailableUntil();
                    vodMediaAccessEnd = vodMedia.getAccessEnd();
                    vodMediaSubtitleLanguages = vodMedia.getSubtitleLanguages();
                }
                hasProvider = vodMediaProviderString != null;
                // isNullOrEmpty treats "" like null, so an empty language string hides its row.
                // The provider, by contrast, is tested only for null, so an empty provider string
                // is still written.
                boolean audioLanguagesEmpty = Strings.isNullOrEmpty(vodMediaAudioLanguages);
                hasAvailableUntil = vodMediaAvailableUntil != null;
                hasAccessEnd = vodMediaAccessEnd != null;
                boolean subtitleLanguagesEmpty = Strings.isNullOrEmpty(vodMediaSubtitleLanguages);
            // These nested checks repeat the enclosing 0x3 test and record each outcome as an
            // extra bit in the local copy. Later steps read bit 0x8000 (available-until date
            // present) and bit 0x80 (access end present).
            if((dirtyFlags & 0x3L) != 0) {
                if(hasProvider) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(audioLanguagesEmpty) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(hasAvailableUntil) {
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x4000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(hasAccessEnd) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(subtitleLanguagesEmpty) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
                // Example: audio "fi", subtitles "", an available-until date and no access end
                // give audio VISIBLE, subtitles GONE, service time left VISIBLE and movie service
                // time left GONE.
                audioLanguagesVisibility = audioLanguagesEmpty ? View.GONE : View.VISIBLE;
                serviceTimeLeftVisibility = hasAvailableUntil ? View.VISIBLE : View.GONE;
                movieServiceTimeLeftVisibility = hasAccessEnd ? View.VISIBLE : View.GONE;
                subtitleLanguagesVisibility = subtitleLanguagesEmpty ? View.GONE : View.VISIBLE;
        }
        String availableUntilText = null;
        // The date is formatted with the root context's formatter only when bit 0x8000 was set,
        // which happens only for a non-null date.
        if ((dirtyFlags & 0x8000L) != 0 && vodMediaAvailableUntil != null) {
                availableUntilText = vodMediaAvailableUntil.toString(DateFormatHelper.getDateTimeFormatter(getRoot().getContext()));
        }
        String providerText = null;
        if ((dirtyFlags & 0x3L) != 0) {
                // A null provider is replaced by the empty string before it is written.
                providerText = hasProvider ? vodMediaProviderString : "";
        }
        String accessEndPeriodText = null;
        // Bit 0x80 is set only when getAccessEnd returned non-null. The period itself comes from a
        // separate getAccessEndPeriod call and is passed to getPeriodString as returned.
        if ((dirtyFlags & 0x80L) != 0) {
                Period accessEndPeriod = vodMedia != null ? vodMedia.getAccessEndPeriod() : null;
                accessEndPeriodText = DateFormatHelper.getPeriodString(getRoot().getContext(), accessEndPeriod);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // A missing value gives "" rather than null, so the text in a hidden row is emptied as
            // well.
            if (!hasAccessEnd) {
                    accessEndPeriodText = "";
            }
            if (!hasAvailableUntil) {
                    availableUntilText = "";
            }
        }
        else {
            // Without bit 0x1 or 0x2 both strings are reset, and the writes below are skipped in
            // that case.
            accessEndPeriodText = null;
            availableUntilText = null;
        }
        if ((0x2L & dirtyFlags) != 0) {
                // Runs only on a full rebind. The logo container's bottom margin becomes the
                // backdrop dimension minus half the thumbnail height, in pixels; for example, 300
                // and 120 give 300 − 60 = 240.
                BindingUtilsJ.setBottomMargin(this.logoContainer, this.logoContainer.getResources().getDimension(R.dimen.movie_item_backdrop) - (this.logoContainer.getResources().getDimension(R.dimen.image_thumbnail_height)/2));
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Visibilities and texts are written in one block, so the rows and their values always
            // come from the same media snapshot.
            this.audioLanguagesContainer.setVisibility(audioLanguagesVisibility);
            this.subtitleLanguagesContainer.setVisibility(subtitleLanguagesVisibility);
            this.movieServiceTimeLeftContainer.setVisibility(movieServiceTimeLeftVisibility);
            this.serviceTimeLeftContainer.setVisibility(serviceTimeLeftVisibility);
            // Audio and subtitle strings are passed as read, possibly null. In that case their
            // containers have already been set to GONE.
            TextViewBindingAdapter.setText(this.tvAudioLanguages, vodMediaAudioLanguages);
            TextViewBindingAdapter.setText(this.tvMovieServiceTimeLeft, accessEndPeriodText);
            TextViewBindingAdapter.setText(this.tvProvider, providerText);
            TextViewBindingAdapter.setText(this.tvServiceTimeLeft, availableUntilText);
            TextViewBindingAdapter.setText(this.tvSubtitleLanguages, vodMediaSubtitleLanguages);
        }
    }
}
