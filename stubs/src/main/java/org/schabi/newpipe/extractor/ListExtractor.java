// Stand-in for NewPipe Extractor's ListExtractor: pages of items read from the stand-in's list JSON ({"items":[..],"next":url}).
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public abstract class ListExtractor<T extends InfoItem> extends Extractor {

    protected ListExtractor(StreamingService service, String url) {
        super(service, url);
    }

    /**
     * Builds the page from the fetched JSON here; in the library getInitialPage is abstract and
     * each service implements it.
     */
    public InfoItemsPage<T> getInitialPage() throws IOException, ExtractionException {
        return toPage(getPageJson());
    }

    public InfoItemsPage<T> getPage(Page page) throws IOException, ExtractionException {
        if (!Page.isValid(page)) throw new IllegalArgumentException("Page doesn't contain an URL");
        return toPage(fetchJson(page.getUrl()));
    }

    /** Whether an item of this type belongs in this list's pages. */
    protected abstract boolean accepts(InfoItem item);

    @SuppressWarnings("unchecked")
    private InfoItemsPage<T> toPage(JSONObject json) {
        List<T> items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            InfoItem item = InfoItem.fromJson(getService().getServiceId(), array.optJSONObject(i));
            if (accepts(item)) items.add((T) item);
        }
        String next = json.optString("next", "");
        return new InfoItemsPage<>(items, next.isEmpty() || json.isNull("next") ? null : new Page(next));
    }

    /**
     * Carries no list of extraction errors, unlike the library's InfoItemsPage, which also exposes
     * getErrors.
     */
    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> itemsList;
        private final Page nextPage;

        public InfoItemsPage(List<T> itemsList, Page nextPage) {
            this.itemsList = Collections.unmodifiableList(itemsList);
            this.nextPage = nextPage;
        }

        public boolean hasNextPage() { return Page.isValid(nextPage); }

        public Page getNextPage() { return nextPage; }

        public List<T> getItems() { return itemsList; }
    }
}
