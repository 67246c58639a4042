// Stand-in for NewPipe Extractor's Extractor: fetches its page as JSON from the stand-in server over HTTP.
package org.schabi.newpipe.extractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public abstract class Extractor {
    static final String DEFAULT_BASE = "http://localhost:18765";
    private final StreamingService service;
    private final String url;
    private JSONObject page;

    protected Extractor(StreamingService service, String url) {
        this.service = service;
        this.url = url;
    }

    public StreamingService getService() { return service; }

    public String getUrl() { return url; }

    public void fetchPage() throws IOException, ExtractionException {
        if (page == null) page = fetchJson(url);
    }

    protected JSONObject getPageJson() throws ExtractionException {
        // Reading the page before fetchPage throws a checked ExtractionException in this stub,
        // whereas the library's extractors throw IllegalStateException with this message.
        if (page == null) throw new ExtractionException("Page is not fetched. Make sure you call fetchPage()");
        return page;
    }

    static String base() {
        return System.getProperty("standin.base", DEFAULT_BASE);
    }

    /** GETs a stand-in URL (the default address is moved to -Dstandin.base); 404/400 become ExtractionException. */
    protected static JSONObject fetchJson(String address) throws IOException, ExtractionException {
        if (address.startsWith(DEFAULT_BASE)) address = base() + address.substring(DEFAULT_BASE.length());
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            int code = conn.getResponseCode();
            if (code == 404 || code == 400) throw new ExtractionException("HTTP " + code + " for " + address);
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + address);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ExtractionException("bad answer from " + address, e);
        } finally {
            conn.disconnect();
        }
    }
}
