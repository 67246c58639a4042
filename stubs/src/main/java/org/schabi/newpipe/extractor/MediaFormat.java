// Stand-in for NewPipe Extractor's MediaFormat: the container formats the stand-in serves.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("mp4", "video/mp4"),
    WEBM("webm", "video/webm"),
    M4A("m4a", "audio/mp4"),
    WEBMA("webm", "audio/webm"),
    MP3("mp3", "audio/mpeg");

    public final String suffix;
    public final String mimeType;

    MediaFormat(String suffix, String mimeType) {
        this.suffix = suffix;
        this.mimeType = mimeType;
    }

    public String getSuffix() { return suffix; }

    public String getMimeType() { return mimeType; }

    /** The format with this suffix whose mime type starts with kind ("audio" or "video"), or null. */
    public static MediaFormat getFromSuffix(String suffix, String kind) {
        for (MediaFormat f : values()) {
            if (f.suffix.equals(suffix) && f.mimeType.startsWith(kind)) return f;
        }
        return null;
    }
}
