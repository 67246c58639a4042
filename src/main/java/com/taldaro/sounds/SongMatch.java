/*
 * Looks up a song through a remote JSON service and keeps the first returned entry whose words
 * appear in the searched text. The constructor does the whole lookup, storing title, url,
 * thumbnail and a template, and sets matched. The getters then read those fields, and
 * formatWithIndex fills the stored template with an index.
 */
package com.taldaro.sounds;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SongMatch {
    private String title = null, url = null, thumbnail = null;
    private boolean matched = false;
    private String template = null;

    SongMatch(String name, String artist) {
        // ApiClient.get runs synchronously inside this constructor, so constructing a SongMatch
        // blocks the calling thread.
        // The request uses only the normalized name, taken before the artist is appended below.
        String query = AppUtils.normalize(name, true, false);
        // The comparison text joins the lowercased name and artist with a space, so "Night Song"
        // by "The Band" gives "night song the band". Tokens are tested with contains, so a token
        // such as "on" also matches inside "song".
        name = name.toLowerCase(Locale.ENGLISH) + (artist != null?Constants.SPACE + artist.toLowerCase(Locale.ENGLISH):Constants.EMPTY);
        String lookupUrl = LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.SubdividesAccommodateIllegalUsa) + query;
        try {
            JSONObject json = new JSONObject(ApiClient.get(lookupUrl));
            // When the integer field read here is 0, all found values stay null and matched keeps
            // its default of false.
            if (json.getInt(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.SeriesRehearsalsResting)) == 0) {
                this.title = null;
                this.url = null;
                this.thumbnail = null;
            } else {
                final String skip = LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.DuplexRubberSavesPaddedLowering);
                JSONArray array = json.getJSONArray(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.NoveltyFletcherGenresSongwritingManipulate));
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject entry = array.getJSONObject(i);
                    String entryName = AppUtils.normalize(entry.getString(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.AmplifiersLighterGradualClaviharpLiszt)), false);
                    String[] tokens = entryName.split(Constants.SPACE);
                    this.matched = true;
                    // With several entries, every token must occur in the searched name
                    if (array.length() > 1) {
                        for (String token : tokens) {
                            if (!token.equals(skip) && !name.contains(token)) {
                                this.matched = false;
                                break;
                            }
                        }
                    }
                    if (!this.matched) continue;
                    // An entry name of two tokens or fewer also needs each token of the field read
                    // at the title key, other than skip, to occur in the comparison text. This
                    // check runs even when the array holds a single entry.
                    if (tokens.length <= 2) {
                        String entryArtist = AppUtils.normalize(entry.getString(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.HighestCurrentlyClaraHofmannAssociated)), false);
                        tokens = entryArtist.split(Constants.SPACE);
                        for (String token : tokens) {
                            if (!token.equals(skip) && !name.contains(token)) {
                                this.matched = false;
                                break;
                            }
                        }
                    }
                    if (!this.matched) continue;
                    this.title = entry.getString(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.HighestCurrentlyClaraHofmannAssociated));
                    this.url = entry.getString(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.AmplifiersLighterGradualClaviharpLiszt));
                    this.thumbnail = entry.getString(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.BloomingtonSoundsPianofortePrograms));
                    this.template = entry.getString(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.PerformancesSpringsImprovementsBeadsLaminating));
                    this.matched = true;
                    // Returning keeps the first entry that passes both checks; if none passes or
                    // the array is empty, matched ends false.
                    return;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            // A parse error or a missing key ends the lookup with matched false.
            this.matched = false;
        } catch (Exception | Error ex) {
                    ex.printStackTrace();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Replaces each occurrence of one resource marker in the template with the index, a second
     * resource string and the index again; returns null when no template was stored.
     */
    String formatWithIndex(int i) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(this.template)) {
            return this.template.replace(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.CabinetPyramidElseAdjustTheoretically), i
                            + LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.ShiftsDerivedResisting)
                            + i);
        }
        return null;
    }

    String getTitle() { return this.title; }
    String getUrl() { return this.url; }
    String getThumbnail() { return this.thumbnail; }
    boolean isMatched() { return this.matched; }
}
