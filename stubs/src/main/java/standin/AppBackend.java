// Stand-in for the app's own backend (/app/: status, version, report, settings) plus the song look-up and the link page/playlist.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppBackend {
    private final StandInServer server;
    /** Config sections: "" is the base answer, the others override it for requests that carry their name. */
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    private final Map<String, String> directives = new LinkedHashMap<>();
    final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /** Sections applied to every settings answer (tests pick them; -Dstandin.sections=a,b for main). */
    final List<String> selected = Collections.synchronizedList(new ArrayList<>());

    AppBackend(StandInServer server) throws IOException {
        this.server = server;
        String section = "";
        sections.put(section, new LinkedHashMap<>());
        for (String line : readConfig().split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                sections.putIfAbsent(section, new LinkedHashMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) throw new IOException("bad settings line: " + line);
            String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
            if (k.startsWith("@")) directives.put(k.substring(1), v);
            else sections.get(section).put(k, v);
        }
    }

    /** standin/settings.conf from the class path, else from stubs/src/main/resources (or -Dstandin.settings=FILE). */
    private static String readConfig() throws IOException {
        String file = System.getProperty("standin.settings");
        InputStream in = file == null ? AppBackend.class.getResourceAsStream("/standin/settings.conf") : null;
        if (in == null) in = new FileInputStream(file != null ? file : "stubs/src/main/resources/standin/settings.conf");
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The settings answer for this request: base fields, then each section named by a posted value, query value or language. */
    Map<String, String> settings(StandInServer.Req r) {
        Map<String, String> out = new LinkedHashMap<>(sections.get(""));
        List<String> keys = new ArrayList<>(selected);
        keys.addAll(r.form.values());
        keys.addAll(r.query.values());
        String lang = r.header("Accept-Language");
        if (lang != null && lang.length() >= 2) keys.add(lang.substring(0, 2).toLowerCase());
        for (String key : keys) if (!key.isEmpty() && sections.containsKey(key)) out.putAll(sections.get(key));
        return out;
    }

    private String settingsJson(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(StandInServer.js(e.getKey())).append(':').append(e.getValue().replace("{base}", server.base)
                    .replace("{tracks}", String.valueOf(server.catalogue.tracks.size())));
        }
        return sb.append('}').toString();
    }

    boolean handle(StandInServer.Req r) throws IOException {
        String p = r.path;
        if (p.equals("/app") || p.equals("/app/")) {
            r.send(200, "text/plain", "stand-in backend up: " + server.catalogue.tracks.size() + " tracks, " + reports.size() + " reports");
        } else if (p.equals("/app/" + directives.get("version_path"))) {
            r.send(200, "text/plain", settings(r).getOrDefault(directives.get("version_key"), "0").trim());
        } else if (p.equals("/app/" + directives.get("report_path"))) {
            if (!r.method.equals("POST") || r.form.isEmpty()) {
                r.send(400, "text/plain", "post the report fields");
                return true;
            }
            reports.add(new LinkedHashMap<>(r.form));
            r.send(200, "text/plain", "ok " + reports.size() + " (" + r.form.size() + " fields)");
        } else if (p.equals("/app/" + directives.get("settings_path"))) {
            r.json(settingsJson(settings(r)));
        } else if (p.equals("/app/" + directives.get("download_path"))) {
            r.send(200, "text/html", "<html><body>Sounds version " + settings(r).get(directives.get("version_key")) + "</body></html>");
        } else if (p.equals("/lookup")) {
            lookup(r);
        } else if (p.startsWith("/link/")) {
            link(r, p.substring(6));
        } else if (p.startsWith("/hls/") && p.endsWith(".m3u8")) {
            Catalogue.Track t = server.catalogue.find(p.substring(5, p.length() - 5));
            if (t == null) r.send(404, "text/plain", "no such playlist");
            else r.send(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n"
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"m4a\",URI=\"" + server.base + "/media/" + t.id + ".m4a\"\n"
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"mp3\",URI=\"" + server.base + "/media/" + t.id + ".mp3\"\n");
        } else return false;
        return true;
    }

    /** {"count":n,"results":[{name,artist,thumb,art,id}]}: catalogue tracks sharing words with q, best first. */
    private void lookup(StandInServer.Req r) throws IOException {
        List<Catalogue.Track> found = server.catalogue.bestMatches(r.q("q") == null ? "" : r.q("q"));
        StringBuilder sb = new StringBuilder();
        for (Catalogue.Track t : found) {
            String thumb = server.base + "/thumb/" + t.id + ".png";
            sb.append(sb.length() > 0 ? "," : "").append(StandInServer.obj("id", t.id, "name", t.title, "artist", t.artist, "thumb", thumb, "art", thumb + "?size={size}"));
        }
        r.json(StandInServer.obj("count", found.size(), "results", StandInServer.raw("[" + sb + "]")));
    }

    private static final Pattern ID = Pattern.compile("\\b(t\\d\\d)\\b");

    /** The page of a shared link (its path after /link/): names the track's playlist, id and title. */
    private void link(StandInServer.Req r, String rest) throws IOException {
        Matcher m = ID.matcher(rest);
        Catalogue.Track t = m.find() ? server.catalogue.find(m.group(1)) : null;
        if (t == null) {
            List<Catalogue.Track> best = server.catalogue.bestMatches(rest);
            t = best.isEmpty() ? null : best.get(0);
        }
        if (t == null) r.send(404, "text/html", "<html><body>Nothing found</body></html>");
        else r.send(200, "text/html", "<html><body><div id=\"player\" data-playlist=\"/hls/" + t.id + ".m3u8\" data-id=\""
                + t.id + "\" data-title=\"" + t.name() + "\"></div></body></html>");
    }
}
