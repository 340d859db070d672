/*
 * Keeps the channels whose normalized name contains the normalized query, in their input order.
 * The query is normalized once and each channel name once per call.
 */
package br.com.torlezo.data;

import br.com.torlezo.model.Channel;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Accent- and case-insensitive channel lookup by name.
public final class ChannelSearch {
    private ChannelSearch() {}

    public static List<Channel> filter(List<Channel> channels, String rawQuery) {
        String query = normalize(rawQuery);
        // A null or blank query returns a new list holding every channel, so the caller can change
        // the result without touching the input.
        if (query.isEmpty()) return new ArrayList<>(channels);
        List<Channel> matches = new ArrayList<>();
        for (Channel channel : channels) {
            if (normalize(channel.name).contains(query)) matches.add(channel);
        }
        return matches;
    }

    /**
     * Trims the text, splits accented letters into a base letter plus combining marks (NFD), drops
     * those marks and lowercases the rest. For example "São " becomes "sao".
     */
    private static String normalize(String value) {
        String text = value == null ? "" : value.trim();
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder stripped = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) stripped.append(c);
        }
        // Locale.ROOT keeps the lowercasing the same whatever the device language is.
        return stripped.toString().toLowerCase(Locale.ROOT);
    }
}
