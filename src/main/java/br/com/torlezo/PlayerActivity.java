package br.com.torlezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import br.com.torlezo.data.ChannelFavorites;
import br.com.torlezo.data.LiveChannelQueue;
import br.com.torlezo.data.PlaybackRetryPolicy;
import br.com.torlezo.data.XtreamClient;
import br.com.torlezo.data.XtreamConfig;
import br.com.torlezo.model.Channel;
import br.com.torlezo.model.ContentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays a live channel of a LiveChannelQueue snapshot (whose id travels in the Intent, since channel
 * lists are too large for extras), or one movie or episode by URL.
 */
public class PlayerActivity extends Activity {
    static final String SNAPSHOT = "snapshot";
    static final String STREAM = "stream";
    static final String URL = "url";
    static final String TITLE = "title";
    static final String SERIES = "series";
    static final String EPISODE = "episode";
    private static final String RECENT = "recent_channels";
    private static final int RECENT_MAX = 20;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoView video;
    private TextView title;
    private TextView epg;
    private TextView status;
    private Button favorite;
    private LiveChannelQueue.Snapshot snapshot;
    private ChannelFavorites favorites;
    private int index;
    private int episodeId;
    private String url;
    private int failures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        video = new VideoView(this);
        page.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        title = MainActivity.text(page, "");
        epg = MainActivity.text(page, "");
        status = MainActivity.text(page, "");
        HorizontalScrollView bar = new HorizontalScrollView(this);
        page.addView(bar);
        LinearLayout controls = new LinearLayout(this);
        bar.addView(controls);
        setContentView(page);
        video.setOnPreparedListener(player -> failures = 0);
        video.setOnErrorListener((player, what, extra) -> {
            retry();
            return true;
        });

        Intent intent = getIntent();
        if (intent.hasExtra(SNAPSHOT)) {
            snapshot = LiveChannelQueue.get(intent.getLongExtra(SNAPSHOT, 0));
            index = snapshot == null ? -1 : snapshot.indexOfStream(intent.getIntExtra(STREAM, 0));
            if (index < 0) {
                finish();
                return;
            }
            favorites = new ChannelFavorites(this, snapshot.config);
            MainActivity.button(controls, "Canal anterior", R.drawable.app_button_bg, 0, v -> moveChannel(-1));
            MainActivity.button(controls, "Próximo canal", R.drawable.app_button_bg, R.drawable.ic_skip_next, v -> moveChannel(1));
            MainActivity.button(controls, "Categoria anterior", R.drawable.category_item_bg, 0, v -> moveCategory(-1));
            MainActivity.button(controls, "Próxima categoria", R.drawable.category_item_bg, 0, v -> moveCategory(1));
            favorite = MainActivity.button(controls, "☆", R.drawable.app_button_bg, 0, v -> toggleFavorite());
            playChannel();
        } else {
            episodeId = intent.getIntExtra(EPISODE, 0);
            if (episodeId > 0) {
                MainActivity.button(controls, "Próximo episódio", R.drawable.app_button_bg, R.drawable.ic_skip_next, v -> nextEpisode());
            }
            play(intent.getStringExtra(URL), intent.getStringExtra(TITLE));
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (snapshot != null) LiveChannelQueue.clear(snapshot.id);
        super.onDestroy();
    }

    private void play(String url, String name) {
        this.url = url;
        failures = 0;
        title.setText(name);
        status.setText("");
        video.setVideoURI(Uri.parse(url));
        video.start();
    }

    /** Plays the same URL again after the policy's delay, until it gives up. */
    private void retry() {
        long delay = PlaybackRetryPolicy.delayForFailure(failures++);
        if (delay < 0) {
            status.setText("Não foi possível reproduzir este conteúdo.");
            return;
        }
        final String failed = url;
        handler.postDelayed(() -> {
            if (!failed.equals(url)) return;
            video.setVideoURI(Uri.parse(failed));
            video.start();
        }, delay);
    }

    private void playChannel() {
        Channel channel = snapshot.channels.get(index);
        String streamUrl = snapshot.streamUrlAt(index);
        favorite.setText(favorites.contains(channel.streamId) ? "★" : "☆");
        play(streamUrl, channel.name);
        record(streamUrl);
        epg.setText("");
        final String epgUrl = snapshot.epgUrlAt(index);
        new Thread(() -> {
            try {
                final String text = shortEpg(new String(MainActivity.download(epgUrl), "UTF-8"));
                runOnUiThread(() -> {
                    if (epgUrl.equals(snapshot.epgUrlAt(index))) epg.setText(text);
                });
            } catch (Exception ignored) {
                // A channel without a guide just shows none.
            }
        }).start();
    }

    /** The first two listings as "Agora: …" and "A seguir: …"; their titles come in Base64. */
    private static String shortEpg(String json) throws Exception {
        JSONArray listings = new JSONObject(json).getJSONArray("epg_listings");
        String[] labels = {"Agora: ", "A seguir: "};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(labels.length, listings.length()); i++) {
            byte[] title = Base64.decode(listings.getJSONObject(i).optString("title"), Base64.DEFAULT);
            text.append(i == 0 ? "" : "\n").append(labels[i]).append(new String(title, "UTF-8"));
        }
        return text.toString();
    }

    private void moveChannel(int direction) {
        int size = snapshot.channels.size();
        index = (index + direction + size) % size;
        playChannel();
    }

    private void moveCategory(int direction) {
        int category = snapshot.nextNonEmptyCategory(snapshot.initialCategoryIndex, direction);
        List<Channel> catalog = snapshot.catalogChannels();
        List<Channel> recent = Collections.emptyList();
        for (int i = 0; i < snapshot.categories.size(); i++) {
            if (LiveChannelQueue.CONTINUE_CATEGORY_ID.equals(snapshot.categories.get(i).id)) recent = snapshot.channelsForCategory(i);
        }
        snapshot = LiveChannelQueue.get(LiveChannelQueue.open(snapshot.categories, catalog, recent, favorites.from(catalog),
            category, snapshot.config));
        index = 0;
        playChannel();
    }

    private void toggleFavorite() {
        favorite.setText(favorites.toggle(snapshot.channels.get(index).streamId) ? "★" : "☆");
        snapshot.updateFavorites(favorites.from(snapshot.catalogChannels()));
    }

    /** Live URLs played, newest first, at most RECENT_MAX. */
    static List<String> recentUrls(Context context) {
        List<String> urls = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences(RECENT, MODE_PRIVATE).getString("urls", "[]"));
            for (int i = 0; i < array.length(); i++) urls.add(array.getString(i));
        } catch (Exception ignored) {
            // A broken list reads as empty.
        }
        return urls;
    }

    private void record(String streamUrl) {
        List<String> urls = recentUrls(this);
        urls.remove(streamUrl);
        urls.add(0, streamUrl);
        if (urls.size() > RECENT_MAX) urls = urls.subList(0, RECENT_MAX);
        getSharedPreferences(RECENT, MODE_PRIVATE).edit().putString("urls", new JSONArray(urls).toString()).apply();
    }

    private void nextEpisode() {
        final XtreamConfig config = MainActivity.activeConfig(this);
        final int seriesId = getIntent().getIntExtra(SERIES, 0);
        new Thread(() -> {
            try {
                List<ContentItem> episodes = new XtreamClient(config, getCacheDir()).getSeriesEpisodes(seriesId);
                ContentItem next = null;
                for (int i = 0; i + 1 < episodes.size(); i++) {
                    if (episodes.get(i).id == episodeId) next = episodes.get(i + 1);
                }
                final ContentItem found = next;
                runOnUiThread(() -> {
                    if (found == null) {
                        status.setText("Não há próximo episódio.");
                    } else {
                        episodeId = found.id;
                        play(config.seriesStreamUrl(found.id, found.extension), found.name);
                    }
                });
            } catch (final Exception exception) {
                runOnUiThread(() -> status.setText(exception.getMessage()));
            }
        }).start();
    }
}
