/*
 * Fetches account, catalog and detail data from an Xtream-style player API and maps the JSON into
 * the app's model objects. Each public fetch builds its URL through XtreamConfig and goes through
 * getArray or getObject, which both call get. get returns a cached response younger than six
 * hours; otherwise it downloads the body, parses it and stores it in a file named by the MD5 of
 * the URL. If the download or parse fails, it falls back to any older cached copy. The shared
 * forceRefresh flag skips both cache reads and adds a cache-busting query parameter.
 */
package br.com.torlezo.data;

import br.com.torlezo.model.AccountInfo;
import br.com.torlezo.model.Category;
import br.com.torlezo.model.Channel;
import br.com.torlezo.model.ContentItem;
import br.com.torlezo.model.MediaDetails;
import br.com.torlezo.model.SeriesDetails;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the Xtream-style player API and keeps a per-URL disk cache of JSON responses. When no
 * cache root is given, nothing is read from or written to disk.
 */
public class XtreamClient {
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000. Older files are ignored by
     * readFreshCache, but readAnyCache still uses them as a fallback after a failed request.
     */
    private static final long API_CACHE_MAX_AGE_MS = 6L * 60L * 60L * 1000L;
    private final XtreamConfig config;
    /**
     * Null when no cache root was given; cacheFileFor then returns null, and every cache read and
     * write becomes a no-op.
     */
    private final File apiCacheDir;
    /**
     * Applies to every later request until reset. While true, get neither reads fresh nor stale
     * cache, but it still overwrites the cache file with the new response.
     */
    private boolean forceRefresh;

    /**
     * Builds a client with no disk cache.
     */
    public XtreamClient(XtreamConfig config) {
        this(config, null);
    }

    public XtreamClient(XtreamConfig config, File cacheRoot) {
        this.config = config;
        // The mkdirs result is not checked; if the directory can't be created, later writes fail
        // inside writeCache and are ignored.
        this.apiCacheDir = cacheRoot == null ? null : new File(cacheRoot, "api-cache");
        if (apiCacheDir != null && !apiCacheDir.exists()) apiCacheDir.mkdirs();
    }

    /**
     * Deletes only the .json files directly inside the cache directory, which are the only files
     * writeCache produces.
     */
    public void clearApiCache() {
        if (apiCacheDir == null || !apiCacheDir.exists() || !apiCacheDir.isDirectory()) return;
        File[] files = apiCacheDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".json")) file.delete();
        }
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    /**
     * Throws when user_info is absent. A missing server_info only blanks the URL, port and
     * timezone fields, and is_trial is "Sim" only for the exact string "1".
     */
    public AccountInfo getAccountInfo() throws Exception {
        JSONObject response = getObject(config.accountApiUrl());
        JSONObject user = response.optJSONObject("user_info");
        JSONObject server = response.optJSONObject("server_info");
        if (user == null) throw new IllegalStateException("Conta não encontrada na resposta do servidor.");
        return new AccountInfo(
                user.optString("username"),
                user.optString("status", "Não informado"),
                AccountInfo.formatUnixSeconds(user.optString("exp_date")),
                AccountInfo.formatUnixSeconds(user.optString("created_at")),
                user.optString("active_cons"),
                user.optString("max_connections"),
                "1".equals(user.optString("is_trial")) ? "Sim" : "Não",
                server == null ? "" : server.optString("url"),
                server == null ? "" : server.optString("port"),
                server == null ? "" : server.optString("timezone")
        );
    }

    public List<Category> getLiveCategories() throws Exception {
        JSONArray array = getArray(config.playerApiUrl("get_live_categories"));
        List<Category> result = new ArrayList<Category>();
        result.add(new Category("", "Todos"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            result.add(new Category(item.optString("category_id"), item.optString("category_name", "Categoria")));
        }
        return result;
    }

    public List<Channel> getLiveStreams() throws Exception {
        return getLiveStreams("");
    }

    /**
     * An empty or null categoryId fetches all live streams. A missing stream_id becomes 0 through
     * optInt.
     */
    public List<Channel> getLiveStreams(String categoryId) throws Exception {
        JSONArray array = getArray(config.playerApiUrl("get_live_streams", categoryId));
        List<Channel> result = new ArrayList<Channel>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            result.add(new Channel(
                    item.optInt("stream_id"),
                    item.optString("name", "Canal"),
                    item.optString("category_id"),
                    item.optString("stream_icon")
            ));
        }
        return result;
    }


    public List<Category> getVodCategories() throws Exception {
        return parseCategories(config.playerApiUrl("get_vod_categories"));
    }

    public List<ContentItem> getVodStreams() throws Exception {
        return getVodStreams("");
    }

    /**
     * The image comes from stream_icon, then cover, then cover_big, using whichever first has
     * text. The extension defaults to mp4 when absent.
     */
    public List<ContentItem> getVodStreams(String categoryId) throws Exception {
        JSONArray array = getArray(config.playerApiUrl("get_vod_streams", categoryId));
        List<ContentItem> result = new ArrayList<ContentItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            result.add(new ContentItem(
                    item.optInt("stream_id"),
                    item.optString("name", "Filme"),
                    item.optString("category_id"),
                    item.optString("container_extension", "mp4"),
                    firstNotEmpty(item.optString("stream_icon"), item.optString("cover"), item.optString("cover_big"))
            ));
        }
        return result;
    }

    public List<ContentItem> getHomeHighlights() throws Exception {
        // Destaques da tela inicial: VOD aleatório de até 3 categorias permitidas, no máximo 8 itens.
        List<Category> categories;
        try {
            categories = getVodCategories();
        } catch (Exception ignored) {
            return sampleHighlights(getVodStreams(), 8);
        }

        // Categories pass through CatalogPolicy with the current year as a string, and the loop
        // below walks them in the returned order.
        List<Category> safeCategories = CatalogPolicy.highlightCategories(categories, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        List<ContentItem> selected = new ArrayList<ContentItem>();

        int sampledCategories = 0;
        for (Category category : safeCategories) {
            // Counts attempted categories, including ones whose request failed, so at most three
            // requests are made here even when all fail.
            if (sampledCategories >= 3 || selected.size() >= 8) break;
            try {
                // Samples only the free slots. For example, with 5 items already picked, at most 3
                // are drawn; duplicates by id are then dropped, so a category can add fewer than
                // it sampled.
                List<ContentItem> categoryItems = sampleHighlights(getVodStreams(category.id), 8 - selected.size());
                for (ContentItem item : categoryItems) {
                    boolean alreadySelected = false;
                    for (ContentItem current : selected) {
                        if (current.id == item.id) {
                            alreadySelected = true;
                            break;
                        }
                    }
                    if (!alreadySelected) selected.add(item);
                }
            } catch (Exception ignored) {
                // Se uma categoria falhar, tenta a próxima permitida.
            }
            // Incremented after the catch block, so a failed category still uses up one of the
            // three attempts.
            sampledCategories++;
        }

        // Falls back to the whole VOD list when every category was empty or failed. An exception
        // from that request reaches the caller.
        if (selected.isEmpty()) return sampleHighlights(getVodStreams(), 8);
        return selected;
    }

    /**
     * Shuffles a copy so the caller's list keeps its order. maxItems is at least 1 from
     * getHomeHighlights, and copying the subList detaches the result from the shuffled list.
     */
    private List<ContentItem> sampleHighlights(List<ContentItem> source, int maxItems) {
        List<ContentItem> randomized = new ArrayList<ContentItem>(source);
        Collections.shuffle(randomized);
        return new ArrayList<ContentItem>(randomized.subList(0, Math.min(randomized.size(), maxItems)));
    }

    /**
     * Missing info or movie_data objects are replaced with empty ones, so every lookup below
     * yields its default instead of failing. The poster falls back to the list item's image.
     */
    public MediaDetails getVodDetails(ContentItem item) throws Exception {
        JSONObject root = getObject(config.vodInfoUrl(item.id));
        JSONObject info = root.optJSONObject("info");
        JSONObject movieData = root.optJSONObject("movie_data");
        if (info == null) info = new JSONObject();
        if (movieData == null) movieData = new JSONObject();

        String plot = firstNotEmpty(info.optString("plot"), info.optString("description"), "");
        String poster = firstNotEmpty(info.optString("movie_image"), info.optString("cover_big"), item.imageUrl);
        // backdrop_path may arrive as an array or as a string, so the raw value is passed on
        // untyped.
        String backdrop = backdropUrl(info.opt("backdrop_path"));
        String rating = firstNotEmpty(info.optString("rating"), info.optString("rating_5based"), "");
        String genre = info.optString("genre");
        String releaseDate = firstNotEmpty(info.optString("releasedate"), info.optString("releaseDate"), info.optString("release_date"));
        String duration = info.optString("duration");
        String cast = info.optString("cast");
        String director = info.optString("director");
        return new MediaDetails(item, plot, poster, backdrop, rating, genre, releaseDate, duration, cast, director);
    }

    public List<Category> getSeriesCategories() throws Exception {
        return parseCategories(config.playerApiUrl("get_series_categories"));
    }

    public List<ContentItem> getSeries() throws Exception {
        return getSeries("");
    }

    /**
     * Series use series_id as their id and an empty container extension; playable files come from
     * the per-episode extension in parseSeriesEpisodes.
     */
    public List<ContentItem> getSeries(String categoryId) throws Exception {
        JSONArray array = getArray(config.playerApiUrl("get_series", categoryId));
        List<ContentItem> result = new ArrayList<ContentItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            result.add(new ContentItem(
                    item.optInt("series_id"),
                    item.optString("name", "Serie"),
                    item.optString("category_id"),
                    "",
                    firstNotEmpty(item.optString("cover"), item.optString("cover_big"), item.optString("stream_icon"))
            ));
        }
        return result;
    }

    /**
     * One request supplies both the info block and the episode list. With info absent, the text
     * fields are empty and the poster stays the series list image.
     */
    public SeriesDetails getSeriesDetails(ContentItem series) throws Exception {
        JSONObject root = getObject(config.seriesInfoUrl(series.id));
        JSONObject info = root.optJSONObject("info");
        List<ContentItem> episodes = parseSeriesEpisodes(root);

        String description = info == null ? "" : firstNotEmpty(info.optString("plot"), info.optString("description"), "");
        String poster = info == null ? series.imageUrl : firstNotEmpty(info.optString("cover"), info.optString("cover_big"), series.imageUrl);
        String rating = info == null ? "" : firstNotEmpty(info.optString("rating"), info.optString("rating_5based"), "");
        String genre = info == null ? "" : info.optString("genre");
        String releaseDate = info == null ? "" : firstNotEmpty(info.optString("releaseDate"), info.optString("releasedate"), info.optString("release_date"));
        String cast = info == null ? "" : info.optString("cast");
        String director = info == null ? "" : info.optString("director");

        return new SeriesDetails(series, description, poster, rating, genre, releaseDate, cast, director, episodes);
    }

    /**
     * Requests the same URL as getSeriesDetails, so within six hours it is served from the same
     * cache file.
     */
    public List<ContentItem> getSeriesEpisodes(int seriesId) throws Exception {
        return parseSeriesEpisodes(getObject(config.seriesInfoUrl(seriesId)));
    }

    /**
     * Turns the episodes object, whose keys are season numbers, into one flat list ordered by
     * season and then by position in each season's array. It returns an empty list when episodes
     * is missing.
     */
    private List<ContentItem> parseSeriesEpisodes(JSONObject root) throws Exception {
        JSONObject episodes = root.optJSONObject("episodes");
        List<ContentItem> result = new ArrayList<ContentItem>();
        if (episodes == null) return result;

        // A TreeMap orders seasons numerically, so "10" comes after "2" rather than before it as
        // plain string order would put it.
        TreeMap<Integer, JSONArray> seasons = new TreeMap<Integer, JSONArray>();
        Iterator<String> keys = episodes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-numeric keys all map to season 0, and a later key with the same number replaces
            // the earlier array.
            seasons.put(parseSeasonNumber(key), episodes.optJSONArray(key));
        }

        for (Integer season : seasons.keySet()) {
            JSONArray seasonEpisodes = seasons.get(season);
            // Keys whose value is not an array are stored as null and skipped here.
            if (seasonEpisodes == null) continue;
            for (int i = 0; i < seasonEpisodes.length(); i++) {
                JSONObject episode = seasonEpisodes.getJSONObject(i);
                // Without episode_num, the 1-based position is used; the third entry becomes
                // episode 3.
                int episodeNumber = episode.optInt("episode_num", i + 1);
                String episodeTitle = firstNotEmpty(episode.optString("title"), episode.optString("name"), "Episódio " + episodeNumber);
                JSONObject info = episode.optJSONObject("info");
                String imageUrl = info == null ? "" : firstNotEmpty(info.optString("movie_image"), info.optString("cover_big"), info.optString("cover"));
                // The display name reads like "T2:E5 - Title", and the category id field holds the
                // season number as text.
                result.add(new ContentItem(
                        episode.optInt("id"),
                        "T" + season + ":E" + episodeNumber + " - " + episodeTitle,
                        String.valueOf(season),
                        episode.optString("container_extension", "mp4"),
                        imageUrl
                ));
            }
        }

        return result;
    }

    private int parseSeasonNumber(String value) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; }
    }

    /**
     * Returns the first argument that has text, unchanged and untrimmed, or "" when none does.
     */
    private String firstNotEmpty(String first, String second, String third) {
        if (hasText(first)) return first;
        if (hasText(second)) return second;
        return hasText(third) ? third : "";
    }

    private boolean hasText(String value) {
        // Blank strings and the literal text "null" in any case count as empty.
        return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
    }

    /**
     * Takes the first element of an array, or of a string that parses as a JSON array. Unparseable
     * bracketed text is kept as is. A path starting with "/" is prefixed with the image base URL,
     * so "/a.jpg" becomes that base followed by "/a.jpg"; full URLs pass through.
     */
    private String backdropUrl(Object value) {
        String path = "";
        if (value instanceof JSONArray) {
            JSONArray items = (JSONArray) value;
            if (items.length() > 0) path = items.optString(0, "");
        } else if (value != null && value != JSONObject.NULL) {
            path = String.valueOf(value);
            if (path.startsWith("[") && path.endsWith("]")) {
                try {
                    path = new JSONArray(path).optString(0, "");
                } catch (Exception ignored) {
                }
            }
        }
        path = path == null ? "" : path.trim();
        if (path.startsWith("/")) return "https://image.tmdb.org/t/p/w1280" + path;
        return path;
    }

    private List<Category> parseCategories(String url) throws Exception {
        JSONArray array = getArray(url);
        List<Category> result = new ArrayList<Category>();
        result.add(new Category("", "Todos"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            result.add(new Category(item.optString("category_id"), item.optString("category_name", "Categoria")));
        }
        return result;
    }

    private JSONArray getArray(String url) throws Exception {
        Object response = get(url);
        // A valid JSON object where a list is expected also ends up here.
        if (!(response instanceof JSONArray)) throw new IllegalStateException("O servidor não retornou uma lista válida do catálogo.");
        return (JSONArray) response;
    }

    private JSONObject getObject(String url) throws Exception {
        Object response = get(url);
        if (!(response instanceof JSONObject)) {
            throw new IllegalStateException("O servidor não retornou detalhes válidos do conteúdo.");
        }
        return (JSONObject) response;
    }


    /**
     * Accepts only text whose trimmed form starts and ends with matching brackets. Anything else,
     * such as an HTML error page or a cut-off body, throws IllegalStateException, and parser
     * errors are wrapped in the same exception.
     */
    private Object parseJson(String text) throws Exception {
        try {
            String clean = text.trim();
            if (clean.startsWith("[") && clean.endsWith("]")) return new JSONArray(clean);
            if (clean.startsWith("{") && clean.endsWith("}")) return new JSONObject(clean);
        } catch (Exception exception) {
            throw new IllegalStateException("O servidor enviou um catálogo incompleto ou inválido. Atualize o conteúdo e tente novamente.", exception);
        }
        throw new IllegalStateException("O servidor enviou um catálogo incompleto ou inválido. Atualize o conteúdo e tente novamente.");
    }

    private Object get(String url) throws Exception {
        // The cache file is keyed on the URL without the refresh parameter, so a forced refresh
        // overwrites the same file that normal requests read.
        File cacheFile = cacheFileFor(url);
        if (!forceRefresh) {
            String cached = readFreshCache(cacheFile);
            if (cached != null) {
                try {
                    // A cached copy that no longer parses falls through to a fresh download.
                    return parseJson(cached);
                } catch (Exception ignored) {
                    // Se uma cópia antiga estiver ruim, baixa novamente e substitui o cache.
                }
            }
        }

        // Appends _refresh with the current time in milliseconds, using "&" when the URL already
        // has a query, so every forced request URL differs.
        String requestUrl = forceRefresh ? url + (url.contains("?") ? "&" : "?") + "_refresh=" + System.currentTimeMillis() : url;
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        // Waits 15 seconds to connect and up to 180 seconds between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(180000);
        connection.setRequestProperty("User-Agent", "TorleZo/0.1");
        if (forceRefresh) {
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
        }
        try {
            int code = connection.getResponseCode();
            // Non-2xx statuses are thrown here and handled by the catch below, like any other
            // network failure.
            if (code < 200 || code >= 300) throw new IllegalStateException("Servidor respondeu HTTP " + code);
            BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            try {
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            } finally {
                input.close();
            }
            String text = output.toString(StandardCharsets.UTF_8.name());
            Object parsed = parseJson(text);
            // The cache is written only after parsing succeeds, so it holds only bodies that
            // parsed as JSON.
            writeCache(cacheFile, output);
            return parsed;
        } catch (Exception networkException) {
            // Se o servidor falhar, usa a última cópia salva no aparelho.
            String cached = forceRefresh ? null : readAnyCache(cacheFile);
            if (cached != null) {
                try {
                    return parseJson(cached);
                } catch (Exception ignored) {
                }
            }
            // Rethrows the original failure when no cached copy exists or the cached copy fails to
            // parse.
            throw networkException;
        } finally {
            connection.disconnect();
        }
    }


    /**
     * The file name is the 32 hex characters of the URL's MD5 plus ".json".
     */
    private File cacheFileFor(String url) {
        if (apiCacheDir == null) return null;
        return new File(apiCacheDir, md5(url) + ".json");
    }

    /**
     * Age is measured from the file's modification time, which each writeCache resets.
     */
    private String readFreshCache(File file) {
        if (file == null || !file.exists()) return null;
        if (System.currentTimeMillis() - file.lastModified() > API_CACHE_MAX_AGE_MS) return null;
        return readAnyCache(file);
    }

    /**
     * Reads the whole file as UTF-8. Any I/O error returns null, which callers treat as no cache.
     */
    private String readAnyCache(File file) {
        if (file == null || !file.exists()) return null;
        try {
            int length = (int) file.length();
            byte[] buffer = new byte[length];
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
            int offset = 0;
            try {
                while (offset < length) {
                    int read = input.read(buffer, offset, length - offset);
                    if (read == -1) break;
                    offset += read;
                }
            } finally {
                input.close();
            }
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Caching is best-effort; failed writes are ignored, and the response still reaches the
     * caller.
     */
    private void writeCache(File file, ByteArrayOutputStream output) {
        if (file == null || output == null) return;
        try {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                output.writeTo(stream);
            } finally {
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Formats each digest byte as two lowercase hex digits. If MD5 is unavailable, it uses the
     * decimal string hashCode instead.
     */
    private String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte item : result) builder.append(String.format("%02x", item));
            return builder.toString();
        } catch (Exception ignored) {
            return String.valueOf(text.hashCode());
        }
    }
}
