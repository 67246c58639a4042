// Stand-in for NewPipe Extractor's Stream: a media URL and its format.
package org.schabi.newpipe.extractor.stream;

import java.io.Serializable;

import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream implements Serializable {
    private final String url;
    private final MediaFormat format;

    protected Stream(String url, MediaFormat format) {
        this.url = url;
        this.format = format;
    }

    public String getUrl() { return url; }

    public MediaFormat getFormat() { return format; }
}
