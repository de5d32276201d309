/*
 * Maps the layout resources of the app's data-bound layouts to their binding classes. A layout
 * resource id is first turned into a local constant from 1 to 13 through
 * INTERNAL_LAYOUT_ID_LOOKUP. The view's tag, in the form folder/name_0, then chooses which binding
 * class to build for that layout's folder variant. Two further tables translate tag strings back
 * to resource ids and local property ids to property names. Layouts not listed here are left to
 * the dependency mapper returned by collectDependencies.
 */
package fi.lanrovia.hbx.api.client;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.hbx.api.client.databinding.ChannelItemTopPosterBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ChannelItemWithProgramBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ChannelItemWithProgramBindingLargeImpl;
import fi.lanrovia.hbx.api.client.databinding.FragmentVodDetailBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.FragmentVodDetailBindingLandImpl;
import fi.lanrovia.hbx.api.client.databinding.ProgramBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ProgramBucketItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ProgramHlistItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ProgramMediaSimpleListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingBucketItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingMediaSimpleListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingMediaSimpleListItemBindingLargeImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingOptionListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingProgramItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingRemoveOptionListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.VodMetadataRowBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The local ids start at 1 because the lookup returns 0 for an unknown resource id, and 0 is
   * used to mean not handled here.
   */
  private static final int LAYOUT_CHANNELITEMTOPPOSTER = 1;

  private static final int LAYOUT_CHANNELITEMWITHPROGRAM = 2;

  private static final int LAYOUT_FRAGMENTVODDETAIL = 3;

  private static final int LAYOUT_PROGRAM = 4;

  private static final int LAYOUT_PROGRAMBUCKETITEM = 5;

  private static final int LAYOUT_PROGRAMHLISTITEM = 6;

  private static final int LAYOUT_PROGRAMMEDIASIMPLELISTITEM = 7;

  private static final int LAYOUT_RECORDINGBUCKETITEM = 8;

  private static final int LAYOUT_RECORDINGMEDIASIMPLELISTITEM = 9;

  private static final int LAYOUT_RECORDINGOPTIONLISTITEM = 10;

  private static final int LAYOUT_RECORDINGPROGRAMITEM = 11;

  private static final int LAYOUT_RECORDINGREMOVEOPTIONLISTITEM = 12;

  private static final int LAYOUT_VODMETADATAROW = 13;

  /**
   * The keys are R.layout resource ids and the values are the LAYOUT_ constants above, one entry
   * per layout.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(13);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.channel_item_top_poster, LAYOUT_CHANNELITEMTOPPOSTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.channel_item_with_program, LAYOUT_CHANNELITEMWITHPROGRAM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_vod_detail, LAYOUT_FRAGMENTVODDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.program, LAYOUT_PROGRAM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.program_bucket_item, LAYOUT_PROGRAMBUCKETITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.program_hlist_item, LAYOUT_PROGRAMHLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.program_media_simple_list_item, LAYOUT_PROGRAMMEDIASIMPLELISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_bucket_item, LAYOUT_RECORDINGBUCKETITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_media_simple_list_item, LAYOUT_RECORDINGMEDIASIMPLELISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_option_list_item, LAYOUT_RECORDINGOPTIONLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_program_item, LAYOUT_RECORDINGPROGRAMITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_remove_option_list_item, LAYOUT_RECORDINGREMOVEOPTIONLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.vod_metadata_row, LAYOUT_VODMETADATAROW);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // SparseIntArray.get returns 0 when the key is absent, so a layout that is not in the table
    // fails the check below and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag records which layout folder the view was inflated from. A known layout whose view
      // has no tag is an error rather than a fallthrough.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case compares the tag against every folder variant of its layout and throws if none
      // match. A tag from another layout therefore never produces a binding of the wrong class.
      switch(localizedLayoutId) {
        case  LAYOUT_CHANNELITEMTOPPOSTER: {
          if ("layout/channel_item_top_poster_0".equals(tag)) {
            return new ChannelItemTopPosterBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for channel_item_top_poster is invalid. Received: " + tag);
        }
        case  LAYOUT_CHANNELITEMWITHPROGRAM: {
          // The large-screen variant is checked first and gets its own binding class; the plain
          // layout folder is the fallback.
          if ("layout-large/channel_item_with_program_0".equals(tag)) {
            return new ChannelItemWithProgramBindingLargeImpl(bindingComponent, view);
          }
          if ("layout/channel_item_with_program_0".equals(tag)) {
            return new ChannelItemWithProgramBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for channel_item_with_program is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVODDETAIL: {
          if ("layout/fragment_vod_detail_0".equals(tag)) {
            return new FragmentVodDetailBindingImpl(bindingComponent, view);
          }
          // The landscape folder has a separate binding class from the default one.
          if ("layout-land/fragment_vod_detail_0".equals(tag)) {
            return new FragmentVodDetailBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_vod_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_PROGRAM: {
          if ("layout/program_0".equals(tag)) {
            return new ProgramBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for program is invalid. Received: " + tag);
        }
        case  LAYOUT_PROGRAMBUCKETITEM: {
          if ("layout/program_bucket_item_0".equals(tag)) {
            return new ProgramBucketItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for program_bucket_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PROGRAMHLISTITEM: {
          if ("layout/program_hlist_item_0".equals(tag)) {
            return new ProgramHlistItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for program_hlist_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PROGRAMMEDIASIMPLELISTITEM: {
          if ("layout/program_media_simple_list_item_0".equals(tag)) {
            return new ProgramMediaSimpleListItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for program_media_simple_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECORDINGBUCKETITEM: {
          if ("layout/recording_bucket_item_0".equals(tag)) {
            return new RecordingBucketItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for recording_bucket_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECORDINGMEDIASIMPLELISTITEM: {
          if ("layout-large/recording_media_simple_list_item_0".equals(tag)) {
            return new RecordingMediaSimpleListItemBindingLargeImpl(bindingComponent, view);
          }
          if ("layout/recording_media_simple_list_item_0".equals(tag)) {
            return new RecordingMediaSimpleListItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for recording_media_simple_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECORDINGOPTIONLISTITEM: {
          if ("layout/recording_option_list_item_0".equals(tag)) {
            return new RecordingOptionListItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for recording_option_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECORDINGPROGRAMITEM: {
          if ("layout/recording_program_item_0".equals(tag)) {
            return new RecordingProgramItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for recording_program_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECORDINGREMOVEOPTIONLISTITEM: {
          if ("layout/recording_remove_option_list_item_0".equals(tag)) {
            return new RecordingRemoveOptionListItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for recording_remove_option_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_VODMETADATAROW: {
          // This layout is accepted only with the television-qualified tag, so a plain layout tag
          // is rejected here.
          if ("layout-television/vod_metadata_row_0".equals(tag)) {
            return new VodMetadataRowBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for vod_metadata_row is invalid. Received: " + tag);
        }
      }
    }
    // This is reached only when the layout id is unknown, which lets the caller try another
    // mapper.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // An empty or null array gives null before any lookup is made.
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the first view's tag is checked, and even a known layout with a tag falls through to
    // null, so this method returns null or throws.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The tag must match a key exactly, including its folder prefix and _0 suffix; an unknown tag
    // gives 0, just as a null tag does.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for an id outside 0 to 12.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // This mapper covers only this module's layouts, so others are handled by the base adapters
    // mapper listed here.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  public static class InnerBrLookup {
    /**
     * Local property ids 0 to 12 map to the names of the variables bound in the layouts, with 0
     * reserved for "_all".
     */
    public static final SparseArray<String> sKeys = new SparseArray<String>(13);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "bucket");
      sKeys.put(2, "bucketIndex");
      sKeys.put(3, "channel");
      sKeys.put(4, "context");
      sKeys.put(5, "currentProgram");
      sKeys.put(6, "datetimePrinter");
      sKeys.put(7, "index");
      sKeys.put(8, "nextProgram");
      sKeys.put(9, "program");
      sKeys.put(10, "recordingTargetOption");
      sKeys.put(11, "showOnlyRadioOptions");
      sKeys.put(12, "vodMedia");
    }
  }

  public static class InnerLayoutIdLookup {
    /**
     * The table has 16 tag keys for 13 layouts, because the large and landscape variants share
     * their layout's resource id. A tag from either variant therefore gives the same id that
     * INTERNAL_LAYOUT_ID_LOOKUP accepts.
     */
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(16);

    static {
      sKeys.put("layout/channel_item_top_poster_0", R.layout.channel_item_top_poster);
      sKeys.put("layout-large/channel_item_with_program_0", R.layout.channel_item_with_program);
      sKeys.put("layout/channel_item_with_program_0", R.layout.channel_item_with_program);
      sKeys.put("layout/fragment_vod_detail_0", R.layout.fragment_vod_detail);
      sKeys.put("layout-land/fragment_vod_detail_0", R.layout.fragment_vod_detail);
      sKeys.put("layout/program_0", R.layout.program);
      sKeys.put("layout/program_bucket_item_0", R.layout.program_bucket_item);
      sKeys.put("layout/program_hlist_item_0", R.layout.program_hlist_item);
      sKeys.put("layout/program_media_simple_list_item_0", R.layout.program_media_simple_list_item);
      sKeys.put("layout/recording_bucket_item_0", R.layout.recording_bucket_item);
      sKeys.put("layout-large/recording_media_simple_list_item_0", R.layout.recording_media_simple_list_item);
      sKeys.put("layout/recording_media_simple_list_item_0", R.layout.recording_media_simple_list_item);
      sKeys.put("layout/recording_option_list_item_0", R.layout.recording_option_list_item);
      sKeys.put("layout/recording_program_item_0", R.layout.recording_program_item);
      sKeys.put("layout/recording_remove_option_list_item_0", R.layout.recording_remove_option_list_item);
      sKeys.put("layout-television/vod_metadata_row_0", R.layout.vod_metadata_row);
    }
  }
}
