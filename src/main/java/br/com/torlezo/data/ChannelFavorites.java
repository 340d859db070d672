/*
 * Keeps each account's favourite stream ids as a JSON array in SharedPreferences, under a key
 * hashed from host and username. The constructor loads the set into memory. contains and from read
 * that copy, toggle changes it and writes it back with apply, and reload re-reads it from storage.
 */
package br.com.torlezo.data;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.torlezo.model.Channel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public final class ChannelFavorites {
    /**
     * LiveChannelQueue.Snapshot treats a category with this id as the favourites list.
     */
    public static final String CATEGORY_ID = "__favorites";
    private static final String PREFS = "channel_favorites";

    private final SharedPreferences preferences;
    private final String key;
    /**
     * The in-memory copy never holds a non-positive id, because parseIds and toggle both reject
     * them.
     */
    private final Set<Integer> ids = new HashSet<>();

    public ChannelFavorites(Context context, XtreamConfig config) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        key = accountKey(config);
        reload();
    }

    public void reload() {
        ids.clear();
        ids.addAll(parseIds(preferences.getString(key, "[]")));
    }

    /**
     * Malformed JSON makes the constructor throw, and the exception leaves an empty set.
     * Non-numeric or non-positive entries are skipped, so "[3,\"x\",0,7]" gives {3, 7}.
     */
    static Set<Integer> parseIds(String json) {
        Set<Integer> parsed = new HashSet<>();
        try {
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int index = 0; index < array.length(); index++) {
                int id = array.optInt(index, -1);
                if (id > 0) parsed.add(id);
            }
        } catch (Exception ignored) {}
        return parsed;
    }

    public boolean contains(int streamId) { return ids.contains(streamId); }

    /**
     * If remove finds the id, the result is false and the id stays out. Otherwise it is added and
     * the result is true. Either way the whole set is rewritten. Ids of zero or below change
     * nothing and return false.
     */
    public boolean toggle(int streamId) {
        if (streamId <= 0) return false;
        boolean favorite = !ids.remove(streamId);
        if (favorite) ids.add(streamId);
        preferences.edit().putString(key, serializeIds(ids)).apply();
        return favorite;
    }

    static String serializeIds(Set<Integer> ids) {
        JSONArray array = new JSONArray();
        for (Integer id : ids) array.put(id);
        return array.toString();
    }

    public List<Channel> from(List<Channel> channels) {
        List<Channel> result = new ArrayList<>();
        for (Channel channel : channels) {
            if (contains(channel.streamId)) result.add(channel);
        }
        return result;
    }

    /**
     * Builds "favorites_" followed by 64 lowercase hex characters. The newline keeps host "a" with
     * user "bc" apart from host "ab" with user "c", so each account gets its own key.
     */
    static String accountKey(XtreamConfig config) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((config.host + "\n" + config.username).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder("favorites_");
            for (byte value : digest) {
                result.append(Character.forDigit((value >> 4) & 15, 16));
                result.append(Character.forDigit(value & 15, 16));
            }
            return result.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}
