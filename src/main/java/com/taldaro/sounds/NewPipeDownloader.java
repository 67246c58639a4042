package com.taldaro.sounds;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * Hands out the extractor service that searches, lists and resolves streams.
 */
class NewPipeDownloader {

    static StreamingService getService(int id) throws ExtractionException {
        return NewPipe.getService(id);
    }
}
