// Stand-in for NewPipe Extractor's StreamInfoItem: one track of a search result or playlist page.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private String uploaderName;
    private String textualUploadDate;
    private long viewCount = -1;
    private long duration = -1;

    /**
     * Takes no StreamType here, unlike the library's constructor, which also records the item's
     * stream type.
     */
    public StreamInfoItem(int serviceId, String url, String name) {
        super(InfoType.STREAM, serviceId, url, name);
    }

    public String getUploaderName() { return uploaderName; }

    public void setUploaderName(String uploaderName) { this.uploaderName = uploaderName; }

    public String getTextualUploadDate() { return textualUploadDate; }

    public void setTextualUploadDate(String textualUploadDate) { this.textualUploadDate = textualUploadDate; }

    public long getViewCount() { return viewCount; }

    public void setViewCount(long viewCount) { this.viewCount = viewCount; }

    /** Duration in seconds. */
    public long getDuration() { return duration; }

    public void setDuration(long duration) { this.duration = duration; }
}
