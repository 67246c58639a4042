// Stand-in for NewPipe Extractor's InfoItem: one entry of a list (stream, playlist or channel).
package org.schabi.newpipe.extractor;

import java.io.Serializable;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class InfoItem implements Serializable {
    /**
     * Unlike NewPipe Extractor's InfoType, which also has COMMENT, only these three values exist
     * here, so fromJson's valueOf throws IllegalArgumentException for a "type" of "comment".
     */
    public enum InfoType { STREAM, PLAYLIST, CHANNEL }

    private final InfoType infoType;
    private final int serviceId;
    private final String url;
    private final String name;
    private String thumbnailUrl;

    public InfoItem(InfoType infoType, int serviceId, String url, String name) {
        this.infoType = infoType;
        this.serviceId = serviceId;
        this.url = url;
        this.name = name;
    }

    public InfoType getInfoType() { return infoType; }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public String getThumbnailUrl() { return thumbnailUrl; }

    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    /** Builds an item from one entry of the stand-in's list JSON ("type" is stream, playlist or channel). */
    static InfoItem fromJson(int serviceId, JSONObject o) {
        InfoType type = InfoType.valueOf(o.optString("type", "stream").toUpperCase(java.util.Locale.ENGLISH));
        InfoItem item;
        if (type == InfoType.STREAM) {
            StreamInfoItem s = new StreamInfoItem(serviceId, o.optString("url"), o.optString("name"));
            s.setUploaderName(o.optString("uploader"));
            s.setTextualUploadDate(o.optString("date"));
            s.setViewCount(o.optLong("views", -1));
            s.setDuration(o.optLong("duration", -1));
            item = s;
        } else {
            item = new InfoItem(type, serviceId, o.optString("url"), o.optString("name"));
        }
        item.setThumbnailUrl(o.optString("thumbnail", null));
        return item;
    }
}
