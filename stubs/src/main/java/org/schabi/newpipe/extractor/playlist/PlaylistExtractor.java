// Stand-in for NewPipe Extractor's PlaylistExtractor: the stream pages of a stand-in /playlist?list=NAME.
package org.schabi.newpipe.extractor.playlist;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class PlaylistExtractor extends ListExtractor<StreamInfoItem> {

    public PlaylistExtractor(StreamingService service, String url) {
        super(service, url);
    }

    @Override
    protected boolean accepts(InfoItem item) { return item instanceof StreamInfoItem; }
}
