/*
 * Holds a single process-wide snapshot of a live channel catalog under a numeric id, so one caller
 * can open a catalog and another can fetch it by that id. Each open replaces the previous
 * snapshot. get and clear act only when the id matches the current one, so a stale id gets null
 * and cannot clear a newer snapshot. Every static method is synchronized on the class. The
 * Snapshot copies its inputs and maps category indexes to channel lists.
 */
package br.com.torlezo.data;

import br.com.torlezo.model.Category;
import br.com.torlezo.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LiveChannelQueue {
    public static final String CONTINUE_CATEGORY_ID = "__continue_watching";
    /**
     * Starts at zero, so the first open returns 1, and ids keep rising for the life of the
     * process.
     */
    private static long nextId;
    private static Snapshot current;

    private LiveChannelQueue() {}

    public static synchronized long open(List<Channel> channels, XtreamConfig config) {
        if (channels == null || channels.isEmpty() || config == null || !config.isValid()) {
            throw new IllegalArgumentException("Invalid live channel category");
        }
        // Wraps the channels in one category with an empty id, which channelsForCategory reads as
        // "all channels". There are no continue-watching entries and the starting index is 0.
        return open(Collections.singletonList(new Category("", "Todos")), channels,
            Collections.<Channel>emptyList(), 0, config);
    }

    public static synchronized long open(List<Category> categories,
                                         List<Channel> allChannels,
                                         List<Channel> continueChannels,
                                         int initialCategoryIndex,
                                         XtreamConfig config) {
        return open(categories, allChannels, continueChannels, Collections.<Channel>emptyList(),
            initialCategoryIndex, config);
    }

    public static synchronized long open(List<Category> categories,
                                         List<Channel> allChannels,
                                         List<Channel> continueChannels,
                                         List<Channel> favoriteChannels,
                                         int initialCategoryIndex,
                                         XtreamConfig config) {
        // The starting index must fall within the category list, and every list must be non-null,
        // or nothing is stored.
        if (categories == null || categories.isEmpty() || allChannels == null
            || continueChannels == null || favoriteChannels == null
            || initialCategoryIndex < 0 || initialCategoryIndex >= categories.size()
            || config == null || !config.isValid()) {
            throw new IllegalArgumentException("Invalid live channel catalog");
        }
        // The id is consumed before the Snapshot is built. If the selected category turns out
        // empty, the constructor throws and the previous snapshot stays current.
        long id = ++nextId;
        current = new Snapshot(id, categories, allChannels, continueChannels, favoriteChannels,
            initialCategoryIndex, config);
        return id;
    }

    public static synchronized Snapshot get(long id) {
        return current != null && current.id == id ? current : null;
    }

    public static synchronized void clear(long id) {
        if (current != null && current.id == id) current = null;
    }

    /**
     * An immutable view of one catalog, except for the favourites list, which updateFavorites can
     * replace.
     */
    public static final class Snapshot {
        public final long id;
        public final XtreamConfig config;
        public final List<Category> categories;
        private final List<Channel> allChannels;
        private final List<Channel> continueChannels;
        public final int initialCategoryIndex;
        /**
         * Fixed to the category chosen at open. indexOfStream, streamUrlAt and epgUrlAt index this
         * list, not whatever category is browsed later.
         */
        public final List<Channel> channels;
        private List<Channel> favoriteChannels;

        private Snapshot(long id, List<Category> categories, List<Channel> channels,
                         List<Channel> continueChannels, List<Channel> favoriteChannels,
                         int initialCategoryIndex, XtreamConfig config) {
            this.id = id;
            this.config = config;
            // The lists are copied, so later changes to the caller's lists do not reach the
            // snapshot.
            this.categories = Collections.unmodifiableList(new ArrayList<>(categories));
            this.allChannels = Collections.unmodifiableList(new ArrayList<>(channels));
            this.continueChannels = Collections.unmodifiableList(new ArrayList<>(continueChannels));
            this.favoriteChannels = Collections.unmodifiableList(new ArrayList<>(favoriteChannels));
            this.initialCategoryIndex = initialCategoryIndex;
            // This must run after all the lists are assigned, because channelsForCategory reads
            // them.
            this.channels = channelsForCategory(initialCategoryIndex);
            if (this.channels.isEmpty()) throw new IllegalArgumentException("Selected category has no channels");
        }

        /**
         * Checks the continue-watching id, then the favourites id, then an empty id meaning all
         * channels. Any other id is filtered from the full list by categoryId, and that filtered
         * list is rebuilt on every call.
         */
        public List<Channel> channelsForCategory(int index) {
            Category category = categories.get(index);
            if (CONTINUE_CATEGORY_ID.equals(category.id)) return continueChannels;
            if (ChannelFavorites.CATEGORY_ID.equals(category.id)) return favoriteChannels;
            if (category.id.isEmpty()) return allChannels;
            List<Channel> filtered = new ArrayList<>();
            for (Channel channel : allChannels) {
                if (category.id.equals(channel.categoryId)) filtered.add(channel);
            }
            return Collections.unmodifiableList(filtered);
        }

        /**
         * Returns every channel, whatever category was selected.
         */
        public List<Channel> catalogChannels() { return allChannels; }

        public void updateFavorites(List<Channel> favorites) {
            favoriteChannels = Collections.unmodifiableList(new ArrayList<>(favorites));
        }

        public int nextNonEmptyCategory(int current, int direction) {
            if (current < 0 || current >= categories.size() || (direction != -1 && direction != 1)) {
                throw new IllegalArgumentException("Invalid category navigation");
            }
            for (int offset = 1; offset <= categories.size(); offset++) {
                // Adding the size keeps the index non-negative. With 5 categories, current 0 and
                // direction -1, offset 1 gives (0 - 1 + 5) % 5 = 4, and current 4 with direction 1
                // gives 0. The last offset comes back to current itself.
                int candidate = (current + direction * offset + categories.size()) % categories.size();
                if (!channelsForCategory(candidate).isEmpty()) return candidate;
            }
            // Reached only when no category has channels, including current.
            return current;
        }

        /**
         * Searches only the initial category's channels and returns -1 when the stream is not
         * among them.
         */
        public int indexOfStream(int streamId) {
            for (int index = 0; index < channels.size(); index++) {
                if (channels.get(index).streamId == streamId) return index;
            }
            return -1;
        }

        /**
         * The index must be valid for channels, or List.get throws.
         */
        public String streamUrlAt(int index) {
            return config.liveStreamUrl(channels.get(index).streamId);
        }

        public String epgUrlAt(int index) {
            return config.shortEpgUrl(channels.get(index).streamId);
        }
    }
}
