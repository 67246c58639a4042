// Stand-in for NewPipe Extractor's SearchExtractor: search result pages from the stand-in's /search.
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.StreamingService;

public class SearchExtractor extends ListExtractor<InfoItem> {
    public SearchExtractor(StreamingService service, String url) {
        super(service, url);
    }

    @Override
    protected boolean accepts(InfoItem item) { return true; }
}
