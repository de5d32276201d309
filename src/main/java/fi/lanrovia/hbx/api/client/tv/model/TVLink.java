/*
 * Represents one navigable entry: its kind, title, subtitle, optional drawable, and the
 * FilterContext that scopes the content it opens. It is built through the nested Builder and
 * passed between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * handle the fields in the same order, and the FilterContext travels as a Serializable inside the
 * Parcel.
 */
package fi.lanrovia.hbx.api.client.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;

import com.google.common.base.Preconditions;

@SuppressWarnings("WeakerAccess")
public class TVLink implements Parcelable {

    public enum Type {
        CHANNEL_CATEGORIES, CHANNEL_GRID, VOD_GRID, RECORDING_GRID, PROGRAMS_GRID, EPG_CURRENT_NEXT, EPG_PROGRAMS, SYSTEM_INFO, LOGOUT, EXPLICIT_PROVIDERS, PLAYBACK_RESTART, SELECT_SUBTITLES, SELECT_AUDIO;
    }

    /**
     * Parcelable requires this static CREATOR. createFromParcel delegates to the Parcel
     * constructor, and newArray returns a typed array of the requested size for the framework.
     */
    public static final Creator<TVLink> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new TVLink(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new TVLink[i];
        }
    };

    /**
     * Sentinel value for imageId meaning no drawable resource; it is the Builder default when
     * image() is not called.
     */
    public static final int ID_NO_IMAGE = -1;

    private final Type type;
    private final String title;
    private final String subtitle;
    private final @DrawableRes
    int imageId;
    private final FilterContext filterContext;


    /**
     * The defaults give a SYSTEM_INFO link with empty title and subtitle, no image and
     * FilterContext.DEFAULT_CONTEXT. The object setters reject null, and the TVLink constructor
     * checks those fields again.
     */
    public static class Builder {
        private Type type                  = Type.SYSTEM_INFO;
        private String title               = "";
        private String subtitle            = "";
        private @DrawableRes
        int image                          = TVLink.ID_NO_IMAGE;
        private FilterContext filterContext = FilterContext.DEFAULT_CONTEXT;

        private Builder() {}

        public Builder type(Type val) {
            type = Preconditions.checkNotNull(val);
            return this;
        }

        public Builder title(String val) {
            title = Preconditions.checkNotNull(val);
            return this;
        }

        public Builder subtitle(String val) {
            subtitle = Preconditions.checkNotNull(val);
            return this;
        }

        public Builder image(@DrawableRes int val) {
            image = val;
            return this;
        }

        public Builder filterContext(FilterContext val) {
            filterContext = Preconditions.checkNotNull(val);
            return this;
        }

        public TVLink build() {
            return new TVLink(type, title, subtitle, image, filterContext);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: type, title, subtitle, imageId,
     * filterContext. Changing either order without the other would assign values to the wrong
     * fields.
     */
    protected TVLink(Parcel in) {
        type = (Type) in.readSerializable();
        title = in.readString();
        subtitle = in.readString();
        imageId = in.readInt();
        filterContext = (FilterContext) in.readSerializable();
    }

    private TVLink(Type type,
                   String title,
                   String subtitle,
                   @DrawableRes int imageId,
                   FilterContext filterContext) {
        this.type = Preconditions.checkNotNull(type);
        this.title = Preconditions.checkNotNull(title);
        this.subtitle = Preconditions.checkNotNull(subtitle);
        this.imageId = imageId;
        this.filterContext = Preconditions.checkNotNull(filterContext);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FilterContext getFilterContext() {
        return filterContext;
    }

    public @DrawableRes
    int getImageId() {
        return imageId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Type enum is written as a Serializable. Keep this sequence matched to
        // TVLink(Parcel).
        parcel.writeSerializable(type);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeInt(imageId);
        parcel.writeSerializable(filterContext);
    }
}
