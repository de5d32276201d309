package fi.lanrovia.hbx.mediaplayer;

import app.util.helpers.MiscHelpers;

/**
 * Wrapper class used to store the audio/subtitle track information to a structured format.
 */
public class LanroviaTrackInfo {
    // Static
    public static final LanroviaTrackInfo UNKNOWN = new LanroviaTrackInfo(0, -1, "");

    // Fields
    public final int type;
    public final int id;
    public final String language;

    /**
     * LanroviaTrackInfo
     *
     * @param type The track type.
     * @param id The track index.
     * @param language The track language.
     */
    public LanroviaTrackInfo(int type, int id, String language) {
        this.type = type;
        this.id = id;
        this.language = language;
    }

    public int getId() {
        return this.id;
    }

    public String getLanguage() {
        return this.language;
    }

    public int getType() {
        return this.type;
    }

    /**
     *
     * @return The string formatted to JSON.
     */
    public String toJSON() {
        // The language is inserted without escaping, so a quote or backslash in it yields invalid
        // JSON.
        String json = "";
        json += MiscHelpers.newBuilder("\"type\":").append(this.type).append(",").toString();
        json += "\"id\":" + this.id + ",";
        json += "\"language\":\"" + this.language + "\"";
        return "{" + json + "}";
    }

    @Override
    public String toString() {
        // Example output: LanroviaTrackInfo( type=1, id=2,language=en, with no closing parenthesis.
        return MiscHelpers.newBuilder("LanroviaTrackInfo( type=").append(this.type).append(", id=").append(this.id)
                .append(",language=").append(this.language).toString();
    }
}
