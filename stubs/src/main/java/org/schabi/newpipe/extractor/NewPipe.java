// Stand-in for NewPipe Extractor's NewPipe entry point: hands out the one service, backed by the local stand-in server.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public final class NewPipe {
    private static final StreamingService SERVICE = new StreamingService(0);

    private NewPipe() { }

    public static StreamingService getService(int serviceId) throws ExtractionException {
        if (serviceId != SERVICE.getServiceId()) throw new ExtractionException("There's no service with the id = \"" + serviceId + "\"");
        return SERVICE;
    }
}
