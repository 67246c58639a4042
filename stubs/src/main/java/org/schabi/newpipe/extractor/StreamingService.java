// Stand-in for NewPipe Extractor's StreamingService: builds extractors whose pages come from the stand-in server (-Dstandin.base).
package org.schabi.newpipe.extractor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class StreamingService {
    private final int serviceId;
    StreamingService(int serviceId) {
        this.serviceId = serviceId;
    }

    public int getServiceId() { return serviceId; }

    public SearchExtractor getSearchExtractor(String query) throws ExtractionException {
        if (query == null) throw new ExtractionException("query is null");
        try {
            return new SearchExtractor(this, Extractor.base() + "/search?q=" + URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new ExtractionException(e);
        }
    }

    public PlaylistExtractor getPlaylistExtractor(String url) throws ExtractionException {
        if (url == null || !url.contains("list=")) throw new ExtractionException("not a playlist url: " + url);
        return new PlaylistExtractor(this, url);
    }

    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        // Any URL containing "v=" is accepted here, whereas the library matches the URL against
        // the service's link patterns.
        if (url == null || !url.contains("v=")) throw new ExtractionException("not a stream url: " + url);
        return new StreamExtractor(this, url);
    }
}
