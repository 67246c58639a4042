// Stand-in catalogue: a few tracks with generated media (WAV tone, pseudo-video bytes, PNG thumbnail), search and computed playlists.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class Catalogue {
    static final int PAGE_SIZE = 11;
    static final String[] RESOLUTIONS = {"1080p", "720p", "480p"};

    static final class Track {
        final String id, artist, title, uploader, genre;
        final int ageDays, duration;
        final long views;
        final byte[] wav;
        final Map<String, byte[]> video = new LinkedHashMap<>();

        Track(int n, String artist, String title, String uploader, String genre, int ageDays, long views, int duration) {
            this.id = String.format(Locale.ROOT, "t%02d", n);
            this.artist = artist;
            this.title = title;
            this.uploader = uploader;
            this.genre = genre;
            this.ageDays = ageDays;
            this.views = views;
            this.duration = duration;
            this.wav = wav(220.0 * Math.pow(2, n / 12.0));
            for (String res : RESOLUTIONS) video.put(res, video(id, res));
        }

        String name() { return artist + " - " + title; }

        /** The upload date as text, e.g. "3 weeks ago". */
        String date() {
            int[] days = {365, 30, 7, 1};
            String[] units = {"year", "month", "week", "day"};
            for (int i = 0; i < days.length; i++) {
                int n = ageDays / days[i];
                if (n > 0) return n + " " + units[i] + (n > 1 ? "s" : "") + " ago";
            }
            return "today";
        }

        List<String> words() { return Catalogue.words(artist + " " + title + " " + uploader); }

        Color colour() { return Color.getHSBColor((id.hashCode() % 360) / 360f, 0.6f, 0.85f); }
    }

    final List<Track> tracks = Arrays.asList(
            new Track(1, "Aria Blue", "Morning Light", "Aria Blue Official", "pop", 21, 1520345, 214),
            new Track(2, "The Night Owls", "City Rain", "Night Owls", "rock", 400, 883120, 187),
            new Track(3, "Clara Weiss", "Moonlight Sonata", "Clara Weiss", "classical", 1900, 10234567, 362),
            new Track(4, "Miles Kettle", "Blue Train Walk", "Kettle Jazz Trio", "jazz", 65, 45012, 298),
            new Track(5, "Aria Blue", "Summer Nights", "Aria Blue Official", "pop", 4, 98765, 201),
            new Track(6, "Johann Brook", "Prelude in C", "Brook Classics", "classical", 2950, 2300450, 145),
            new Track(7, "Ella Stone", "Blue Moon Swing", "Ella Stone", "jazz", 190, 310200, 233),
            new Track(8, "DJ Pulse", "Night Drive", "Pulse Records", "electronic", 2, 12045, 256),
            new Track(9, "Blue Harbor", "Tides", "Blue Harbor", "rock", 1100, 640001, 199),
            new Track(10, "Nina Vale", "Feeling Blue", "Nina Vale Music", "jazz", 12, 77310, 176),
            new Track(11, "Sam Reed", "Blue Hour", "Sam Reed", "pop", 33, 55120, 205),
            new Track(12, "Harbor Lights", "Deep Blue", "Harbor Lights", "electronic", 80, 230400, 241),
            new Track(13, "Otis Lane", "Blue Monday Blues", "Lane Records", "jazz", 700, 120300, 222),
            new Track(14, "Marta Diaz", "Cielo Blue", "Marta Diaz", "pop", 9, 44010, 189),
            new Track(15, "The Quartet", "Blue Rondo", "Quartet Classics", "classical", 1500, 98000, 312),
            new Track(16, "Leo Frost", "Into the Blue", "Frost Music", "rock", 55, 61234, 230),
            new Track(17, "Ivy Moss", "Blue Velvet Road", "Ivy Moss", "pop", 140, 150999, 198));

    static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    Track find(String id) {
        for (Track t : tracks) if (t.id.equals(id)) return t;
        return null;
    }

    /** The track named by a watch URL (id after the last '='), a bare id, or null. */
    Track fromUrl(String url) {
        if (url == null) return null;
        return find(url.substring(url.lastIndexOf('=') + 1).trim());
    }

    /** Tracks having every query word as a word (or word prefix) of artist, title or uploader; most viewed first. */
    List<Track> search(String query) {
        List<String> q = words(query == null ? "" : query);
        List<Track> out = new ArrayList<>();
        for (Track t : tracks) {
            boolean all = true;
            for (String w : q) all &= t.words().stream().anyMatch(x -> x.startsWith(w));
            if (all) out.add(t);
        }
        out.sort(Comparator.comparingLong((Track t) -> t.views).reversed());
        return out;
    }

    /** Tracks sharing the most words with the text, best first (for the song look-up and link pages). */
    List<Track> bestMatches(String text) {
        List<String> q = words(text);
        List<Track> out = new ArrayList<>();
        for (Track t : tracks) if (score(t, q) > 0) out.add(t);
        out.sort(Comparator.comparingInt((Track t) -> -score(t, q)));
        return out;
    }

    private static int score(Track t, List<String> q) {
        int s = 0;
        for (String w : t.words()) if (q.contains(w)) s++;
        return s;
    }

    /** A computed selection and order of the catalogue per list name, or null for an unknown name. */
    List<Track> playlist(String name) {
        List<Track> out = new ArrayList<>(tracks);
        switch (name == null ? "" : name) {
            case "top": out.sort(Comparator.comparingLong((Track t) -> -t.views)); break;
            case "new": out.sort(Comparator.comparingInt((Track t) -> t.ageDays)); break;
            case "popular": out.sort(Comparator.comparingDouble((Track t) -> -(double) t.views / t.ageDays)); out = out.subList(0, 7); break;
            case "classical": case "jazz":
                out.removeIf(t -> !t.genre.equals(name));
                out.sort(Comparator.comparing((Track t) -> t.title));
                break;
            default: return null;
        }
        return out;
    }

    /** 0.6 s of 16 kHz 16-bit mono sine at the given frequency, as a WAV file. */
    static byte[] wav(double freq) {
        int rate = 16000, samples = rate * 6 / 10;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 12000));
        return b.array();
    }

    /** Stand-in "video": a text header naming track and resolution, then a byte pattern sized by the resolution. */
    static byte[] video(String id, String res) {
        byte[] head = ("STANDIN-VIDEO " + id + " " + res + "\n").getBytes(StandardCharsets.US_ASCII);
        int lines = Integer.parseInt(res.replace("p", ""));
        byte[] out = Arrays.copyOf(head, head.length + lines * 8);
        for (int i = head.length; i < out.length; i++) out[i] = (byte) (i * 31 + id.hashCode() + lines);
        return out;
    }

    static byte[] png(Color colour, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) img.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
