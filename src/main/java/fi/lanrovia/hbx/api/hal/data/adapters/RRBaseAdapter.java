/*
 * A list adapter base that implements the HAL adapter interface with empty bodies: it shows no
 * rows and ignores every resource passed to set, add or addFromReadableRepresentation. It holds an
 * inflater built from the constructor's context, plus a layout selector and an image fetcher
 * supplied later through initAdapter, all as public fields for subclasses and callers.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

import java.util.List;

public class RRBaseAdapter extends BaseAdapter implements ReadableRepresentationAdapter {

    public LayoutInflater mInflater;
    public ImageFetcher mImageFetcher;
    public MediaLayoutSelector mMediaLayoutSelector;

    public RRBaseAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Until this is called, both the selector and fetcher fields are null.
     */
    @Override
    public void initAdapter(MediaLayoutSelector layoutSelector, ImageFetcher imageFetcher) {
        this.mMediaLayoutSelector = layoutSelector;
        this.mImageFetcher = imageFetcher;
    }

    @Override
    public void set(@NonNull List<? extends HalResource> resources) {
    }

    @Override
    public void addFromReadableRepresentation(List<? extends ReadableRepresentation> resources) {

    }

    @Override
    public void add(List<? extends HalResource> resources) {
    }

    /**
     * A count of zero means a ListView bound to this adapter asks for no rows, so the null view
     * below is reached only if a subclass raises the count.
     */
    public int getCount() {
        return 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
