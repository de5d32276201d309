/*
 * Fills the language, access-end, available-until and provider rows of a detail layout from one
 * VodMedia; this layout also has a backdrop container, an intro block and a bottom padding view.
 * Updates arrive in two steps. First, setVodMedia or setVariable(12, …) stores the object and sets
 * bit 0x1, while invalidateAll sets 0x2, and each asks for a rebind. Then executeBindings copies
 * and zeroes the flags under the lock, computes the visibilities and strings, and writes them only
 * if bit 0x1 or 0x2 was present. The logo margin needs 0x2.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class FragmentVodDetailBindingLandImpl extends FragmentVodDetailBinding {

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
        sViewsWithIds.put(R.id.backdrop_container, 11);
        sViewsWithIds.put(R.id.backdrop, 12);
        sViewsWithIds.put(R.id.frameLayout, 13);
        sViewsWithIds.put(R.id.button_watch_trailer, 14);
        sViewsWithIds.put(R.id.image_watch_trailer, 15);
        sViewsWithIds.put(com.umee.tv.R.id.logo, 16);
        sViewsWithIds.put(R.id.vod_detail_intro, 17);
        sViewsWithIds.put(R.id.media_header, 18);
        sViewsWithIds.put(com.umee.tv.R.id.media_title, 19);
        sViewsWithIds.put(R.id.ratingBar, 20);
        sViewsWithIds.put(R.id.media_year, 21);
        sViewsWithIds.put(R.id.media_duration_value, 22);
        sViewsWithIds.put(R.id.media_rating, 23);
        sViewsWithIds.put(R.id.media_genre, 24);
        sViewsWithIds.put(R.id.media_description_controls, 25);
        sViewsWithIds.put(R.id.button_buy, 26);
        sViewsWithIds.put(com.umee.tv.R.id.button_watch, 27);
        sViewsWithIds.put(R.id.media_description_details_container, 28);
        sViewsWithIds.put(com.umee.tv.R.id.media_description, 29);
        sViewsWithIds.put(R.id.media_director, 30);
        sViewsWithIds.put(R.id.media_director_value, 31);
        sViewsWithIds.put(R.id.media_actors, 32);
        sViewsWithIds.put(R.id.media_actors_value, 33);
        sViewsWithIds.put(R.id.audio_languages_title, 34);
        sViewsWithIds.put(R.id.subtitle_languages_title, 35);
        sViewsWithIds.put(R.id.movie_service_time_left_title, 36);
        sViewsWithIds.put(R.id.service_time_left_title, 37);
        sViewsWithIds.put(R.id.provider_group, 38);
        sViewsWithIds.put(R.id.provider_title, 39);
        sViewsWithIds.put(R.id.vod_custom_image, 40);
        sViewsWithIds.put(R.id.rl_similar, 41);
        sViewsWithIds.put(R.id.moreVod, 42);
        sViewsWithIds.put(R.id.textView, 43);
        sViewsWithIds.put(R.id.hlist_similar, 44);
        sViewsWithIds.put(R.id.padding_bottom, 45);
    }

    public FragmentVodDetailBindingLandImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 46 slots are needed: one more than the largest index used, 45, which holds the padding
        // view.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 46, null, sViewsWithIds));
    }
    private FragmentVodDetailBindingLandImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes the slots in the parent's parameter order, cast to the declared view types. A
        // null fills each slot this layout has no view for, and 0 local fields means nothing is
        // observed for changes.
        super(bindingComponent, root, 0
            , (ServerTextView) bindings[34]
            , (View) bindings[12]
            , (RelativeLayout) bindings[11]
            , null
            , (ServerTextView) bindings[26]
            , (ServerTextView) bindings[27]
            , (FrameLayout) bindings[14]
            , (FrameLayout) bindings[13]
            , (RecyclerView) bindings[44]
            , (ImageView) bindings[15]
            , (ImageView) bindings[16]
            , (FrameLayout) bindings[1]
            , (LinearLayoutCompat) bindings[32]
            , (TextView) bindings[33]
            , (TextView) bindings[29]
            , null
            , (View) bindings[25]
            , (LinearLayout) bindings[28]
            , (RelativeLayout) bindings[0]
            , (LinearLayoutCompat) bindings[30]
            , (TextView) bindings[31]
            , (TextView) bindings[22]
            , (TextView) bindings[24]
            , (View) bindings[18]
            , (TextView) bindings[23]
            , (TextView) bindings[19]
            , (TextView) bindings[21]
            , (View) bindings[42]
            , (ServerTextView) bindings[36]
            , (FrameLayout) bindings[45]
            , (LinearLayoutCompat) bindings[38]
            , (ServerTextView) bindings[39]
            , (RatingBar) bindings[20]
            , (RelativeLayout) bindings[41]
            , (ServerTextView) bindings[37]
            , (ServerTextView) bindings[35]
            , (View) bindings[43]
            , (TextView) bindings[3]
            , (TextView) bindings[7]
            , (TextView) bindings[10]
            , (TextView) bindings[9]
            , (TextView) bindings[5]
            , (View) bindings[40]
            , (RelativeLayout) bindings[17]
            );
        // Slots 0 to 10 were matched by view tag, and each tag is reset to null once the view is
        // captured. The containers at slots 2, 4, 6 and 8 go into this class's own fields.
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
        // Registers this binding on the root so it can be retrieved from that view later.
        setRootTag(root);
        // Schedules the first full pass, which sets the logo margin and all rows even if no media
        // has been set. In that case all four rows are hidden.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR, so a pending 0x1 is replaced. Nothing is lost,
                // since 0x2 passes the same 0x3 checks.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true from construction until the first executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Accepts only variable id 12 and returns false for any other id, so callers can detect a
        // variable this layout does not take.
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
        // The media is stored before the dirty bit is set under the lock, so a pass that sees the
        // bit also sees the new media.
        this.mVodMedia = VodMedia;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners of property 12, the same id setVariable uses, before requesting the
        // rebind.
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No local fields are registered, so no field change can make this binding dirty.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags under one lock means a setter racing this pass sets a
            // new bit for a later pass instead of having it cleared unseen.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // A single read of the field keeps the pass consistent if a different media is set
        // meanwhile.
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

        // Every view write is inside a 0x3 check, so a pass with neither bit set changes nothing
        // on screen.
        if ((dirtyFlags & 0x3L) != 0) {
                DateTime vodMediaAccessEnd = null;
                // A null media leaves all values null, which hides every row and makes the
                // provider text "".
                if (vodMedia != null) {
                    vodMediaProviderString = vodMedia.getProviderString();
                    vodMediaAudioLanguages = vodMedia.getAudioLanguages();
                    vodMediaAvailableUntil = vodMedia.getAvailableUntil();
                    vodMediaAccessEnd = vodMedia.getAccessEnd();
                    vodMediaSubtitleLanguages = vodMedia.getSubtitleLanguages();
                }
                // Provider presence is a null test only, while the languages use isNullOrEmpty. So
                // "" hides a language row, but an empty provider string is still written.
                hasProvider = vodMediaProviderString != null;
                boolean audioLanguagesEmpty = Strings.isNullOrEmpty(vodMediaAudioLanguages);
                hasAvailableUntil = vodMediaAvailableUntil != null;
                hasAccessEnd = vodMediaAccessEnd != null;
                boolean subtitleLanguagesEmpty = Strings.isNullOrEmpty(vodMediaSubtitleLanguages);
            // These nested checks repeat the enclosing 0x3 test and record each outcome as a bit
            // in the local copy. Bits 0x8000 and 0x80, set for a present available-until date and
            // a present access end, are the ones later steps test.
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
                // Example: null audio, subtitles "en", no available-until date and an access end
                // present give audio GONE, subtitles VISIBLE, service time left GONE and movie
                // service time left VISIBLE.
                audioLanguagesVisibility = audioLanguagesEmpty ? View.GONE : View.VISIBLE;
                serviceTimeLeftVisibility = hasAvailableUntil ? View.VISIBLE : View.GONE;
                movieServiceTimeLeftVisibility = hasAccessEnd ? View.VISIBLE : View.GONE;
                subtitleLanguagesVisibility = subtitleLanguagesEmpty ? View.GONE : View.VISIBLE;
        }
        String availableUntilText = null;
        // Formats with the root context's date-time formatter, and only when bit 0x8000 marked a
        // non-null date.
        if ((dirtyFlags & 0x8000L) != 0 && vodMediaAvailableUntil != null) {
                availableUntilText = vodMediaAvailableUntil.toString(DateFormatHelper.getDateTimeFormatter(getRoot().getContext()));
        }
        String providerText = null;
        if ((dirtyFlags & 0x3L) != 0) {
                // A null provider is replaced by the empty string before the text is set.
                providerText = hasProvider ? vodMediaProviderString : "";
        }
        String accessEndPeriodText = null;
        // Gated by bit 0x80 (access end non-null), but the text comes from getAccessEndPeriod,
        // whose result goes to getPeriodString unchanged.
        if ((dirtyFlags & 0x80L) != 0) {
                Period accessEndPeriod = vodMedia != null ? vodMedia.getAccessEndPeriod() : null;
                accessEndPeriodText = DateFormatHelper.getPeriodString(getRoot().getContext(), accessEndPeriod);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // A missing value gets "" as its text, alongside its hidden row.
            if (!hasAccessEnd) {
                    accessEndPeriodText = "";
            }
            if (!hasAvailableUntil) {
                    availableUntilText = "";
            }
        }
        else {
            // Outside a 0x1 or 0x2 pass both strings are reset, and none of the writes below run.
            accessEndPeriodText = null;
            availableUntilText = null;
        }
        if ((0x2L & dirtyFlags) != 0) {
                // Full rebind only. The bottom margin is the backdrop dimension minus half the
                // thumbnail height, in pixels; for example, 400 and 100 give 400 − 50 = 350.
                BindingUtilsJ.setBottomMargin(this.logoContainer, this.logoContainer.getResources().getDimension(R.dimen.movie_item_backdrop) - (this.logoContainer.getResources().getDimension(R.dimen.image_thumbnail_height)/2));
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Visibilities and texts in this block all come from the single media snapshot taken
            // above.
            this.audioLanguagesContainer.setVisibility(audioLanguagesVisibility);
            this.subtitleLanguagesContainer.setVisibility(subtitleLanguagesVisibility);
            this.movieServiceTimeLeftContainer.setVisibility(movieServiceTimeLeftVisibility);
            this.serviceTimeLeftContainer.setVisibility(serviceTimeLeftVisibility);
            // Language strings go through unchanged, null included. Their containers were already
            // hidden when the strings are null or empty.
            TextViewBindingAdapter.setText(this.tvAudioLanguages, vodMediaAudioLanguages);
            TextViewBindingAdapter.setText(this.tvMovieServiceTimeLeft, accessEndPeriodText);
            TextViewBindingAdapter.setText(this.tvProvider, providerText);
            TextViewBindingAdapter.setText(this.tvServiceTimeLeft, availableUntilText);
            TextViewBindingAdapter.setText(this.tvSubtitleLanguages, vodMediaSubtitleLanguages);
        }
    }
}
