// Stand-in for NewPipe Extractor's StreamExtractor: reads a stand-in /watch?v=ID page (JSON) and lists its streams.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamExtractor extends Extractor {

    public StreamExtractor(StreamingService service, String url) {
        super(service, url);
    }

    /**
     * Streams come from the fetched JSON's "audio" and "video" arrays; in the library these
     * methods are abstract, implemented by each service.
     */
    public List<AudioStream> getAudioStreams() throws IOException, ExtractionException {
        List<AudioStream> list = new ArrayList<>();
        JSONArray array = getPageJson().optJSONArray("audio");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            MediaFormat format = MediaFormat.getFromSuffix(o.optString("format"), "audio");
            if (format != null) list.add(new AudioStream(o.optString("url"), format, o.optInt("bitrate")));
        }
        return list;
    }

    public List<VideoStream> getVideoStreams() throws IOException, ExtractionException {
        List<VideoStream> list = new ArrayList<>();
        JSONArray array = getPageJson().optJSONArray("video");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            MediaFormat format = MediaFormat.getFromSuffix(o.optString("format"), "video");
            if (format != null) list.add(new VideoStream(o.optString("url"), format, o.optString("resolution"), o.optBoolean("videoOnly")));
        }
        return list;
    }
}
