// Stands in for generated data-binding code; written by hand.
package fi.lanrovia.hbx.api.client.databinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

/**
 * Binding for the program_bucket_item layout: a bucket tile whose variables are the bucket, its
 * position and the context used for the item-count text.
 */
public abstract class ProgramBucketItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView logo;

  @NonNull
  public final RelativeLayout logoContainer;

  @NonNull
  public final RelativeLayout mediaItem;

  @NonNull
  public final TextView programPosterAired;

  @NonNull
  public final TextView programPosterDescription;

  @NonNull
  public final TextView programPosterTitle;

  /**
   * Null until setBucket runs; the getter returns the field as stored.
   */
  @Bindable
  protected MediaBucket mBucket;

  /**
   * Boxed, so it may be null; unboxing the result of getBucketIndex without a check throws
   * NullPointerException when no index was set.
   */
  @Bindable
  protected Integer mBucketIndex;

  /**
   * Holding the Context here keeps it reachable for as long as the binding is.
   */
  @Bindable
  protected Context mContext;

  /**
   * Positional: logoContainer and mediaItem are both RelativeLayout and the three TextViews share
   * a type, so swapped arguments compile but wire the wrong views.
   */
  public ProgramBucketItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView logo, RelativeLayout logoContainer, RelativeLayout mediaItem,
      TextView programPosterAired, TextView programPosterDescription, TextView programPosterTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.logo = logo;
    this.logoContainer = logoContainer;
    this.mediaItem = mediaItem;
    this.programPosterAired = programPosterAired;
    this.programPosterDescription = programPosterDescription;
    this.programPosterTitle = programPosterTitle;
  }

  /**
   * Abstract; the layout's subclass implements it, as for the other two setters.
   */
  public abstract void setBucket(@Nullable MediaBucket bucket);

  @Nullable
  public MediaBucket getBucket() {
    return mBucket;
  }

  public abstract void setBucketIndex(@Nullable Integer bucketIndex);

  @Nullable
  public Integer getBucketIndex() {
    return mBucketIndex;
  }

  public abstract void setContext(@Nullable Context context);

  @Nullable
  public Context getContext() {
    return mContext;
  }

  /**
   * getDefaultComponent is null unless DataBindingUtil.setDefaultComponent was called;
   * attachToRoot true also adds the tile to root, and a RecyclerView adapter would pass false
   * since RecyclerView adds item views itself.
   */
  @NonNull
  public static ProgramBucketItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProgramBucketItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ProgramBucketItemBinding>inflateInternal(inflater, R.layout.program_bucket_item, root, attachToRoot, component);
  }

  /**
   * No parent, so the root's layout_ attributes are dropped by LayoutInflater.
   */
  @NonNull
  public static ProgramBucketItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProgramBucketItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ProgramBucketItemBinding>inflateInternal(inflater, R.layout.program_bucket_item, null, false, component);
  }

  /**
   * view must be the root of an inflated program_bucket_item hierarchy; the mapper finds the
   * binding class from this layout id.
   */
  public static ProgramBucketItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProgramBucketItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the mapper returning this layout's subclass; a different binding would
    // throw ClassCastException here.
    return (ProgramBucketItemBinding)bind(component, view, R.layout.program_bucket_item);
  }
}
