/*
 * Holds a server address and credentials, and builds every player API and stream URL from them.
 * The host is stored without trailing slashes so joins with "/" don't double up, and each URL
 * encodes the username and password with Uri.encode. ownsStreamUrl recognizes URLs by the same
 * prefixes the live, movie and series builders produce.
 */
package br.com.torlezo.data;

import android.net.Uri;

public class XtreamConfig {
    public final String host;
    public final String username;
    public final String password;

    public XtreamConfig(String host, String username, String password) {
        this.host = normalizeHost(host);
        // Username and password must be non-null; they are trimmed before use.
        this.username = username.trim();
        this.password = password.trim();
    }

    /**
     * Valid only when the host, username and password are all non-empty after trimming.
     */
    public boolean isValid() {
        return !host.isEmpty() && !username.isEmpty() && !password.isEmpty();
    }

    /**
     * Matches prefixes like host/movie/user/pass/, so a URL from movieStreamUrl or seriesStreamUrl
     * with these credentials returns true.
     */
    public boolean ownsStreamUrl(String playbackUrl) {
        if (playbackUrl == null || playbackUrl.isEmpty()) return false;
        String[] types = {"live", "movie", "series"};
        for (String type : types) {
            String prefix = host + "/" + type + "/" + Uri.encode(username) + "/" + Uri.encode(password) + "/";
            if (playbackUrl.startsWith(prefix)) return true;
        }
        return false;
    }

    public String accountApiUrl() {
        return host + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
    }

    public String playerApiUrl(String action) {
        return host + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&action=" + action;
    }

    public String playerApiUrl(String action, String categoryId) {
        String base = playerApiUrl(action);
        if (categoryId == null || categoryId.isEmpty()) return base;
        return base + "&category_id=" + categoryId;
    }

    public String liveStreamUrl(int streamId) {
        return host + "/live/" + Uri.encode(username) + "/" + Uri.encode(password) + "/" + streamId + ".ts";
    }

    public String shortEpgUrl(int streamId) {
        return playerApiUrl("get_short_epg") + "&stream_id=" + streamId + "&limit=3";
    }

    /**
     * A null or empty extension becomes mp4; seriesStreamUrl applies the same rule.
     */
    public String movieStreamUrl(int streamId, String extension) {
        String ext = extension == null || extension.isEmpty() ? "mp4" : extension;
        return host + "/movie/" + Uri.encode(username) + "/" + Uri.encode(password) + "/" + streamId + "." + ext;
    }

    public String seriesInfoUrl(int seriesId) {
        return playerApiUrl("get_series_info") + "&series_id=" + seriesId;
    }

    public String vodInfoUrl(int streamId) {
        return playerApiUrl("get_vod_info") + "&vod_id=" + streamId;
    }

    public String seriesStreamUrl(int streamId, String extension) {
        String ext = extension == null || extension.isEmpty() ? "mp4" : extension;
        return host + "/series/" + Uri.encode(username) + "/" + Uri.encode(password) + "/" + streamId + "." + ext;
    }

    /**
     * Strips every trailing slash, so a host ending in "//" loses both; null becomes "".
     */
    private static String normalizeHost(String host) {
        String clean = host == null ? "" : host.trim();
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return clean;
    }
}
