/*
 * Plain JUnit tests of the data-layer rules the screen tests depend on: URL building from a padded
 * config, category ordering, APK integrity checks, update and retry policies, date formatting, and
 * the single live-channel snapshot kept by LiveChannelQueue.
 */
package br.com.torlezo.data;

import static org.junit.Assert.*;

import br.com.torlezo.model.AccountInfo;
import br.com.torlezo.model.Category;
import br.com.torlezo.model.Channel;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules of the data layer that the jobs rest on. */
public class DataRulesTest {
    /**
     * Spaces around every field and a doubled trailing slash on the host.
     */
    private final XtreamConfig config = new XtreamConfig(" http://tv.local:8080// ", " ana ", " s3 ");

    @Test
    public void configTrimsItsFieldsAndDefaultsTheExtension() {
        // Fields are trimmed, one slash comes before movie, and a blank extension becomes mp4.
        assertEquals("http://tv.local:8080/movie/ana/s3/7.mp4", config.movieStreamUrl(7, ""));
        assertEquals("http://tv.local:8080/series/ana/s3/7.mkv", config.seriesStreamUrl(7, "mkv"));
        assertFalse(new XtreamConfig(null, "ana", "s3").isValid());
    }

    @Test
    public void highlightedCategoriesComeFirstAndBlankIdsGo() {
        List<Category> sorted = CatalogPolicy.highlightCategories(Arrays.asList(new Category("1", "Drama"),
            new Category(" ", "Sem id"), new Category("2", "Estreias 2026"), new Category("3", "NETFLIX")), "2026");
        // The blank-id category is dropped. "Estreias 2026", which contains the year passed, and
        // "NETFLIX" move ahead of Drama in that order.
        assertEquals(3, sorted.size());
        assertEquals(Arrays.asList("2", "3", "1"), Arrays.asList(sorted.get(0).id, sorted.get(1).id, sorted.get(2).id));
    }

    @Test
    public void apkIntegrityRefusesEachMismatch() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("apk".getBytes("UTF-8"));
        // %064x left-pads with zeros to 64 hex digits. The upper-cased copy is accepted, so case
        // is ignored.
        String sha = String.format("%064x", new BigInteger(1, digest));
        ApkIntegrity.verify(3, sha.toUpperCase(), 3, digest);
        // Refused in turn: an expected size of 0, a hash that is too short, 2 bytes received out
        // of 3, and a digest that does not match.
        assertRefused("sem tamanho", 0, sha, 0, digest);
        assertRefused("sem tamanho", 3, "abc", 3, digest);
        assertRefused("incompleto", 3, sha, 2, digest);
        assertRefused("Não foi possível verificar", 3, sha, 3, new byte[16]);
    }

    private static void assertRefused(String message, long size, String sha, long actualSize, byte[] digest) {
        try {
            ApkIntegrity.verify(size, sha, actualSize, digest);
            fail("accepted");
        } catch (IOException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains(message));
        }
    }

    @Test
    public void updatesRetriesAndDatesFollowTheirPolicies() {
        // shouldOffer(1, 2, 0) offers; equal first and second values, or a third value equal to
        // the second, do not.
        assertTrue(UpdatePromptPolicy.shouldOffer(1, 2, 0));
        assertFalse(UpdatePromptPolicy.shouldOffer(2, 2, 0));
        assertFalse(UpdatePromptPolicy.shouldOffer(1, 2, 2));
        // Delays grow from 1000 ms after the first failure to 4000 ms after the third. A count of
        // 3 or a negative one gives -1, meaning no retry.
        assertEquals(1000, PlaybackRetryPolicy.delayForFailure(0));
        assertEquals(4000, PlaybackRetryPolicy.delayForFailure(2));
        assertEquals(-1, PlaybackRetryPolicy.delayForFailure(3));
        assertEquals(-1, PlaybackRetryPolicy.delayForFailure(-1));
        // Noon UTC is the same date in every time zone the devices use.
        assertEquals("01/01/2024", AccountInfo.formatUnixSeconds(" 1704110400 "));
        for (String missing : new String[] {"", "null", "amanhã"}) {
            assertEquals("Não informado", AccountInfo.formatUnixSeconds(missing));
        }
    }

    @Test
    public void liveQueueKeepsOneSnapshotAndWrapsAround() {
        // Index 0 has a blank id; A and C hold one channel each, and B holds none.
        List<Category> categories = Arrays.asList(new Category("", "Todos"), new Category("a", "A"),
            new Category("b", "B"), new Category("c", "C"));
        List<Channel> channels = Arrays.asList(new Channel(1, "Um", "a", ""), new Channel(2, "Dois", "c", ""));
        List<Channel> none = Collections.emptyList();
        long first = LiveChannelQueue.open(categories, channels, none, 1, config);
        try {
            // Opening on empty B throws and leaves the first snapshot in place; opening on C then
            // replaces it.
            LiveChannelQueue.open(categories, channels, none, 2, config);
            fail("opened an empty category");
        } catch (IllegalArgumentException expected) {
            assertNotNull(LiveChannelQueue.get(first));
        }
        long second = LiveChannelQueue.open(categories, channels, none, 3, config);
        assertNull(LiveChannelQueue.get(first));
        // Clearing the replaced id must not touch the current snapshot.
        LiveChannelQueue.clear(first);
        LiveChannelQueue.Snapshot snapshot = LiveChannelQueue.get(second);
        // Going forward from C, the search wraps to index 0; going back from index 0, it wraps to
        // C.
        assertEquals(0, snapshot.nextNonEmptyCategory(3, 1));
        assertEquals(3, snapshot.nextNonEmptyCategory(0, -1));
        LiveChannelQueue.clear(second);
        assertNull(LiveChannelQueue.get(second));
    }
}
