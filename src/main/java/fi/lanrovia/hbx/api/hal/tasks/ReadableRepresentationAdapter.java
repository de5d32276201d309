package fi.lanrovia.hbx.api.hal.tasks;

import androidx.annotation.NonNull;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;

import java.util.List;

public interface ReadableRepresentationAdapter {
  /**
   * Adds multiple entities to the adapter from a list of ReadableRepresentation objects
   */
  void addFromReadableRepresentation(List<? extends ReadableRepresentation> sources);

  void add(List<? extends HalResource> resources);

  /**
   * Adds new set of results to this adapters underlying data list that will override the existing
   * list completely.
   *
   * @param results List of fetched results.
   */
  void set(@NonNull List<? extends HalResource> results);

  void initAdapter(MediaLayoutSelector selector, ImageFetcher fetcher);
}
