// Stand-in conversion services for StreamUrlResolver's strategies 0-3 and its page-scrape step: token pages, jobs, polls, files.
package standin;

import static standin.StandInServer.obj;
import static standin.StandInServer.raw;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Converters {
    /** One submitted conversion: the service that took it, its track, its session; the id is "kind-n-trackId". */
    static final class Job {
        final String id, kind, sid;
        final Catalogue.Track track;
        final boolean video;
        int polls, progress;

        Job(String id, String kind, Catalogue.Track track, String sid, boolean video) {
            this.id = id;
            this.kind = kind;
            this.track = track;
            this.sid = sid;
            this.video = video;
        }

        synchronized int poll(int step) {
            polls++;
            return progress = Math.min(100, progress + step);
        }
    }

    private final StandInServer server;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final Set<String> workerCache = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger();
    private final String secret = Long.toHexString(System.nanoTime());

    Converters(StandInServer server) {
        this.server = server;
    }

    /** A short signature of the text (ten hex digits), stable for this server's run. */
    String sign(String text) {
        long h = 1125899906842597L;
        for (char c : (secret + "|" + text).toCharArray()) h = 31 * h + c;
        return String.format("%010x", h & 0xffffffffffL);
    }

    private Job newJob(String kind, Catalogue.Track t, String sid, boolean video) {
        Job j = new Job(kind + "-" + counter.incrementAndGet() + "-" + t.id, kind, t, sid, video);
        jobs.put(j.id, j);
        return j;
    }

    private Job job(String id, String kind) {
        Job j = id == null ? null : jobs.get(id);
        return j != null && j.kind.equals(kind) ? j : null;
    }

    /** Errors are answered 200 with a JSON body lacking the awaited field, so the app's JSON read fails cleanly. */
    private static String err(String message) {
        return obj("error", message);
    }

    boolean handle(StandInServer.Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/s0/")) s0(r, p.substring(4));
        else if (p.startsWith("/s1/")) s1(r, p.substring(4));
        else if (p.startsWith("/s2/")) s2(r, "s2", p.substring(4));
        else if (p.startsWith("/s2v/")) s2(r, "s2v", p.substring(5));
        else if (p.startsWith("/s3/")) s3(r, p.substring(4));
        else return false;
        return true;
    }

    /**
     * The job's result: its track's tone (audio) or 720p bytes (video), once converted, named by job
     * id and format (strategy 3's address, ending in "/file", gives no name of its own).
     */
    private void file(StandInServer.Req r, String id, String kind) throws IOException {
        Job j = job(id, kind);
        if (j == null || j.progress < 100) {
            r.send(404, "text/plain", j == null ? "no such job" : "not ready");
            return;
        }
        r.addHeader("Content-Disposition", "attachment; filename=\"" + j.id + (j.video ? ".mp4" : ".mp3") + "\"");
        if (j.video) r.bytes(j.track.video.get("720p"), "video/mp4");
        else r.bytes(j.track.wav, "audio/x-wav");
    }

    private static String cut(String s, String prefix, String suffix) {
        return s.startsWith(prefix) && s.endsWith(suffix) ? s.substring(prefix.length(), s.length() - suffix.length()) : null;
    }

    // Strategy 0: token page (sets cookies), form submit checked against token, cookie and referer, done on the 2nd poll.
    private void s0(StandInServer.Req r, String p) throws IOException {
        if (p.equals("page")) {
            String url = r.q("url");
            Catalogue.Track t = server.catalogue.fromUrl(url);
            if (t == null) {
                r.send(200, "text/html", "<html><body><p>Video unavailable</p></body></html>");
                return;
            }
            // The session id is base64 with its padding, as such ids often come.
            String sid = java.util.Base64.getEncoder().encodeToString(sign("sid" + counter.incrementAndGet()).getBytes());
            r.addHeader("Set-Cookie", "s0sid=" + sid + "; Path=/; HttpOnly");
            r.addHeader("Set-Cookie", "s0lang=en; Path=/");
            r.send(200, "text/html", "<html><body><h1>" + t.name() + "</h1><form action=\"/s0/submit\" method=\"post\">"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + sign(sid + url) + "\"></form></body></html>");
        } else if (p.equals("submit")) {
            String sid = r.cookie("s0sid"), url = r.f("url"), referer = r.header("Referer");
            Catalogue.Track t = server.catalogue.fromUrl(url);
            if (t == null || t != server.catalogue.fromUrl(r.f("video_id"))) r.json(err("unknown video"));
            else if (sid == null || !sign(sid + url).equals(r.f("token"))) r.json(err("bad token or session"));
            else if (referer == null || !referer.contains("/s0/page?url=")) r.json(err("missing referer"));
            else if (!"mp3".equals(r.f("ftype"))) r.json(err("unsupported type " + r.f("ftype")));
            else r.json(obj("job", newJob("s0", t, sid, false).id, "status", "queued", "bitrate", StandInServer.parse(r.f("bitrate"), 128)));
        } else if (p.equals("poll")) {
            Job j = job(r.q("job"), "s0");
            if (j == null || !j.sid.equals(r.cookie("s0sid"))) r.json(err("unknown job or session"));
            else if (j.poll(50) < 100) r.json(obj("status", "processing", "progress", j.progress));
            else r.json(obj("status", "done", "progress", 100, "url", server.base + "/s0/dl/" + j.id + ".mp3"));
        } else if (cut(p, "dl/", ".mp3") != null) file(r, cut(p, "dl/", ".mp3"), "s0");
        else r.send(404, "text/plain", "not found");
    }

    // Strategy 1: api (analyze -> vid; server -> worker host and signed params), worker convert (302, Location /job?ref=JOB),
    // worker api (status 1 when the worker already converted the track, else 0; progress +100 a poll), worker file.
    private void s1(StandInServer.Req r, String p) throws IOException {
        String data = r.f("data"), command = StandInServer.jsonValue(data, "command");
        if (p.equals("api")) {
            Catalogue.Track t = "analyze".equals(command) ? server.catalogue.fromUrl(StandInServer.jsonValue(data, "url"))
                    : "server".equals(command) ? server.catalogue.find(StandInServer.jsonValue(data, "id")) : null;
            int w = t == null ? 0 : 1 + Math.abs(t.id.hashCode()) % 3;
            if (t == null) r.json(err("unknown video or command"));
            else if ("analyze".equals(command)) r.json(obj("vid", t.id, "title", t.name()));
            else r.json(obj("host", "127.0.0.1:" + server.port() + "/s1/w" + w, "params", raw(obj("vid", t.id, "ftype", "mp3", "sig", sign(t.id + w)))));
            return;
        }
        String worker = p.length() > 3 && p.matches("w[123]/.*") ? p.substring(0, 2) : null, rest = worker == null ? "" : p.substring(3);
        Job j = worker == null ? null : job(StandInServer.jsonValue(data, "vid"), "s1" + worker);
        if (worker == null) r.send(404, "text/plain", "no such worker");
        else if (rest.equals("convert")) {
            Catalogue.Track t = server.catalogue.find(r.f("vid"));
            boolean ok = t != null && sign(t.id + worker.substring(1)).equals(r.f("sig")) && "mp3".equals(r.f("ftype"));
            r.redirect("/job?ref=" + (ok ? newJob("s1" + worker, t, null, false).id : "none"));
        } else if (!rest.equals("api")) {
            if (cut(rest, "file/", ".mp3") != null) file(r, cut(rest, "file/", ".mp3"), "s1" + worker);
            else r.send(404, "text/plain", "not found");
        } else if (j == null) r.json(err("unknown ref"));
        else if ("status".equals(command)) {
            String referer = r.header("Referer");
            if (referer == null || !referer.endsWith("ref=" + j.id)) r.json(err("bad referer"));
            else r.json(obj("status", workerCache.contains(worker + j.track.id) && j.poll(100) == 100 ? 1 : 0, "title", j.track.name()));
        } else if ("progress".equals(command)) {
            if (j.poll(100) == 100) workerCache.add(worker + j.track.id);
            r.json(obj("progress", j.progress));
        } else r.json(err("unknown command"));
    }

    // Strategy 2 ("s2", audio) and the page-scrape step ("s2v", video): version page, convert checked against
    // X-Requested-With and X-Page-Version, status finished on the first poll, file.
    private void s2(StandInServer.Req r, String kind, String p) throws IOException {
        String version = sign(kind + "version").substring(0, 8), ext = kind.equals("s2") ? "mp3" : "mp4";
        if (p.isEmpty()) {
            r.send(200, "text/html", "<html><head><meta name=\"app\" data-version=\"" + version + "\"></head><body>converter</body></html>");
        } else if (p.equals("api/convert")) {
            Catalogue.Track t = server.catalogue.fromUrl(r.f("url"));
            String problem = t == null ? "unknown video" : !"XMLHttpRequest".equals(r.header("X-Requested-With")) ? "not an ajax request"
                    : !version.equals(r.header("X-Page-Version")) ? "stale page version" : !ext.equals(r.f("format")) ? "unsupported format" : null;
            r.json(obj("data", raw(problem != null ? err(problem) : obj("proxy", newJob(kind, t, null, kind.equals("s2v")).id, "title", t.name()))));
        } else if (p.startsWith("api/status/")) {
            Job j = job(p.substring(11), kind);
            r.json(obj("data", raw(j == null ? err("unknown job") : obj("status", j.poll(100) == 100 ? "finished" : "converting",
                    "progress", String.valueOf(j.progress), "file", server.base + "/" + kind + "/dl/" + j.id + "." + ext))));
        } else if (cut(p, "dl/", "." + ext) != null) file(r, cut(p, "dl/", "." + ext), kind);
        else r.send(404, "text/plain", "not found");
    }

    // Strategy 3: the job submit answers the session in Set-Cookie, polls need that cookie, ready on the 2nd poll.
    private void s3(StandInServer.Req r, String p) throws IOException {
        if (p.equals("jobs") && r.method.equals("POST")) {
            Catalogue.Track t = server.catalogue.fromUrl(r.f("videoId"));
            if (t == null || !"XMLHttpRequest".equals(r.header("X-Requested-With"))) {
                r.json(err(t == null ? "unknown video" : "not an ajax request"));
                return;
            }
            String sid = sign("s3" + counter.incrementAndGet());
            Job j = newJob("s3", t, sid, !"1".equals(r.f("audioOnly")));
            r.addHeader("Set-Cookie", "s3sid=" + sid + "; Path=/s3; HttpOnly");
            r.json(obj("jobId", j.id));
        } else if (cut(p, "jobs/", "/file") != null) file(r, cut(p, "jobs/", "/file"), "s3");
        else {
            Job j = p.startsWith("jobs/") ? job(p.substring(5), "s3") : null;
            if (j == null) r.json(err("unknown job"));
            else if (!j.sid.equals(r.cookie("s3sid"))) r.json(err("session cookie missing"));
            else r.json(obj("status", j.poll(50) == 100 ? "ready" : "converting", "progress", j.progress));
        }
    }
}
