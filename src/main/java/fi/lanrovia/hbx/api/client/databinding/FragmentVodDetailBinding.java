// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.view.ServerTextView;

/**
 * Binding for the fragment_vod_detail layout. The fields are the union of the views of the
 * portrait (layout/) and landscape (layout-land/) variants: both subclasses pass the same argument
 * list, with null for a view their variant does not have. The only variable is the VodMedia shown.
 */
public abstract class FragmentVodDetailBinding extends ViewDataBinding {
  @NonNull
  public final ServerTextView audioLanguagesTitle;

  /**
   * Typed as plain View, like mediaDescriptionControls, mediaHeader, moreVod, textView and
   * vodCustomImage, so only View methods are reachable without a cast.
   */
  @NonNull
  public final View backdrop;

  /** Only in the landscape layout; null in the other variant. */
  @Nullable
  public final RelativeLayout backdropContainer;

  /** Only in the portrait layout; null in the other variant. */
  @Nullable
  public final LinearLayoutCompat belowPoster;

  @NonNull
  public final ServerTextView buttonBuy;

  @NonNull
  public final ServerTextView buttonWatch;

  @NonNull
  public final FrameLayout buttonWatchTrailer;

  /** Only in the landscape layout; null in the other variant. */
  @Nullable
  public final FrameLayout frameLayout;

  /**
   * A RecyclerView lays out no items until it has an adapter and a layout manager, and this class
   * sets neither.
   */
  @NonNull
  public final RecyclerView hlistSimilar;

  @NonNull
  public final ImageView imageWatchTrailer;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final FrameLayout logoContainer;

  @NonNull
  public final LinearLayoutCompat mediaActors;

  @NonNull
  public final TextView mediaActorsValue;

  @NonNull
  public final TextView mediaDescription;

  /** Only in the portrait layout; null in the other variant. */
  @Nullable
  public final LinearLayoutCompat mediaDescriptionContainer;

  @NonNull
  public final View mediaDescriptionControls;

  /** Only in the landscape layout; null in the other variant. */
  @Nullable
  public final LinearLayout mediaDescriptionDetailsContainer;

  @NonNull
  public final RelativeLayout mediaDetailContainer;

  @NonNull
  public final LinearLayoutCompat mediaDirector;

  @NonNull
  public final TextView mediaDirectorValue;

  @NonNull
  public final TextView mediaDurationValue;

  @NonNull
  public final TextView mediaGenre;

  @NonNull
  public final View mediaHeader;

  @NonNull
  public final TextView mediaRating;

  @NonNull
  public final TextView mediaTitle;

  @NonNull
  public final TextView mediaYear;

  @NonNull
  public final View moreVod;

  @NonNull
  public final ServerTextView movieServiceTimeLeftTitle;

  /** Only in the landscape layout; null in the other variant. */
  @Nullable
  public final FrameLayout paddingBottom;

  @NonNull
  public final LinearLayoutCompat providerGroup;

  @NonNull
  public final ServerTextView providerTitle;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final RelativeLayout rlSimilar;

  @NonNull
  public final ServerTextView serviceTimeLeftTitle;

  @NonNull
  public final ServerTextView subtitleLanguagesTitle;

  @NonNull
  public final View textView;

  @NonNull
  public final TextView tvAudioLanguages;

  @NonNull
  public final TextView tvMovieServiceTimeLeft;

  @NonNull
  public final TextView tvProvider;

  @NonNull
  public final TextView tvServiceTimeLeft;

  @NonNull
  public final TextView tvSubtitleLanguages;

  @NonNull
  public final View vodCustomImage;

  /** Only in the landscape layout; null in the other variant. */
  @Nullable
  public final RelativeLayout vodDetailIntro;

  @Bindable
  protected VodMedia mVodMedia;

  /**
   * Arguments are positional (views in alphabetical field order after the three base arguments);
   * FragmentVodDetailBindingImpl and FragmentVodDetailBindingLandImpl both call this constructor.
   */
  public FragmentVodDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ServerTextView audioLanguagesTitle,
      View backdrop,
      RelativeLayout backdropContainer,
      LinearLayoutCompat belowPoster,
      ServerTextView buttonBuy,
      ServerTextView buttonWatch,
      FrameLayout buttonWatchTrailer,
      FrameLayout frameLayout,
      RecyclerView hlistSimilar,
      ImageView imageWatchTrailer,
      ImageView logo,
      FrameLayout logoContainer,
      LinearLayoutCompat mediaActors,
      TextView mediaActorsValue,
      TextView mediaDescription,
      LinearLayoutCompat mediaDescriptionContainer,
      View mediaDescriptionControls,
      LinearLayout mediaDescriptionDetailsContainer,
      RelativeLayout mediaDetailContainer,
      LinearLayoutCompat mediaDirector,
      TextView mediaDirectorValue,
      TextView mediaDurationValue,
      TextView mediaGenre,
      View mediaHeader,
      TextView mediaRating,
      TextView mediaTitle,
      TextView mediaYear,
      View moreVod,
      ServerTextView movieServiceTimeLeftTitle,
      FrameLayout paddingBottom,
      LinearLayoutCompat providerGroup,
      ServerTextView providerTitle,
      RatingBar ratingBar,
      RelativeLayout rlSimilar,
      ServerTextView serviceTimeLeftTitle,
      ServerTextView subtitleLanguagesTitle,
      View textView,
      TextView tvAudioLanguages,
      TextView tvMovieServiceTimeLeft,
      TextView tvProvider,
      TextView tvServiceTimeLeft,
      TextView tvSubtitleLanguages,
      View vodCustomImage,
      RelativeLayout vodDetailIntro) {
    // Passes the component, root view and _localFieldCount up first; Java requires the super call
    // before any field is assigned, and every final field below must be assigned exactly once.
    super(_bindingComponent, _root, _localFieldCount);
    // Arguments are matched to fields only by position; swapping two of the same type, such as the
    // many TextViews, still compiles but binds the wrong views.
    this.audioLanguagesTitle = audioLanguagesTitle;
    this.backdrop = backdrop;
    // The portrait subclass passes null here and for the other @Nullable views, so any code that
    // touches them must test for null first.
    this.backdropContainer = backdropContainer;
    this.belowPoster = belowPoster;
    this.buttonBuy = buttonBuy;
    this.buttonWatch = buttonWatch;
    this.buttonWatchTrailer = buttonWatchTrailer;
    this.frameLayout = frameLayout;
    this.hlistSimilar = hlistSimilar;
    this.imageWatchTrailer = imageWatchTrailer;
    this.logo = logo;
    this.logoContainer = logoContainer;
    this.mediaActors = mediaActors;
    this.mediaActorsValue = mediaActorsValue;
    this.mediaDescription = mediaDescription;
    this.mediaDescriptionContainer = mediaDescriptionContainer;
    this.mediaDescriptionControls = mediaDescriptionControls;
    this.mediaDescriptionDetailsContainer = mediaDescriptionDetailsContainer;
    this.mediaDetailContainer = mediaDetailContainer;
    this.mediaDirector = mediaDirector;
    this.mediaDirectorValue = mediaDirectorValue;
    this.mediaDurationValue = mediaDurationValue;
    this.mediaGenre = mediaGenre;
    this.mediaHeader = mediaHeader;
    this.mediaRating = mediaRating;
    this.mediaTitle = mediaTitle;
    this.mediaYear = mediaYear;
    this.moreVod = moreVod;
    this.movieServiceTimeLeftTitle = movieServiceTimeLeftTitle;
    this.paddingBottom = paddingBottom;
    this.providerGroup = providerGroup;
    this.providerTitle = providerTitle;
    this.ratingBar = ratingBar;
    this.rlSimilar = rlSimilar;
    this.serviceTimeLeftTitle = serviceTimeLeftTitle;
    this.subtitleLanguagesTitle = subtitleLanguagesTitle;
    this.textView = textView;
    this.tvAudioLanguages = tvAudioLanguages;
    this.tvMovieServiceTimeLeft = tvMovieServiceTimeLeft;
    this.tvProvider = tvProvider;
    this.tvServiceTimeLeft = tvServiceTimeLeft;
    this.tvSubtitleLanguages = tvSubtitleLanguages;
    this.vodCustomImage = vodCustomImage;
    // Every final field is set by this point, so the views are all in place before the subclass
    // constructor continues.
    this.vodDetailIntro = vodDetailIntro;
  }

  /**
   * Abstract because the portrait and landscape subclasses bind different sets of views; callers
   * set the media once here whichever variant they hold.
   */
  public abstract void setVodMedia(@Nullable VodMedia vodMedia);

  @Nullable
  public VodMedia getVodMedia() {
    // Returns the stored media as is, or null if none has been set yet.
    return mVodMedia;
  }

  /**
   * The resource system chooses layout/ or layout-land/ from the orientation at inflation time, so
   * an existing binding keeps the views of the orientation it was inflated in.
   */
  @NonNull
  public static FragmentVodDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is null unless DataBindingUtil.setDefaultComponent was called; the
    // binding then runs with no component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Unlike the three-argument form, the caller chooses the component here; passing null runs the
   * binding without one.
   */
  @NonNull
  @Deprecated
  public static FragmentVodDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The mapper picks the portrait or landscape binding class from the root tag.
    return ViewDataBinding.<FragmentVodDetailBinding>inflateInternal(inflater, R.layout.fragment_vod_detail, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so LayoutInflater drops the layout_ attributes of the root; the
   * three-argument form with the container and attachToRoot false keeps them without attaching.
   */
  @NonNull
  public static FragmentVodDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVodDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the overload above with root null and attachToRoot false, but it takes the component
    // directly.
    return ViewDataBinding.<FragmentVodDetailBinding>inflateInternal(inflater, R.layout.fragment_vod_detail, null, false, component);
  }

  /**
   * view must be the root view of an already inflated fragment_vod_detail hierarchy, for example
   * one returned by a plain LayoutInflater call.
   */
  public static FragmentVodDetailBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentVodDetailBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds for either orientation's subclass of this type; a binding for another layout
    // would fail here with ClassCastException.
    return (FragmentVodDetailBinding)bind(component, view, R.layout.fragment_vod_detail);
  }
}
