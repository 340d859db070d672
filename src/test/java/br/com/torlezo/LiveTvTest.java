/*
 * Robolectric tests of the live TV screen and player against a fresh stub server, with the demo
 * account's XtreamConfig kept for expected URLs and per-account stores. They cover category
 * filtering, accent-blind search, per-account favourites and recent channels, and the player's
 * channel and category switching with wrap-around and guide. They also cover the release of its
 * snapshot and the playback retry limit.
 */
package br.com.torlezo;

import static br.com.torlezo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.VideoView;

import br.com.torlezo.data.ChannelFavorites;
import br.com.torlezo.data.LiveChannelQueue;
import br.com.torlezo.data.XtreamConfig;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import stubs.XtreamServer;

/** Jobs 5 to 8: live categories and search, favourites, recently watched, the player and its retries. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    private XtreamServer stub;
    private XtreamConfig demo;

    @Before
    public void start() throws Exception {
        stub = startStub();
        demo = new XtreamConfig(host(stub), "demo", "demo123");
    }

    @After
    public void stop() {
        stub.stop();
    }

    /**
     * Waits for the Buscar button as the sign that the live screen is showing.
     */
    private MainActivity openLive(String user, String password) throws InterruptedException {
        MainActivity activity = signIn(stub, user, password);
        click(activity, "TV ao vivo");
        awaitText(activity, "Buscar");
        return activity;
    }

    @Test
    public void categoriesSearchAndFavouritesListTheirChannels() throws Exception {
        MainActivity activity = openLive("demo", "demo123");
        click(activity, "Esportes");
        assertNotNull(find(activity, "Futebol Ao Vivo"));
        assertNull(find(activity, "Jornal São Paulo"));
        // find returns the first star on screen. The test expects that star to belong to Esporte
        // Total, the channel later shown under Favoritos.
        click(activity, "☆");
        click(activity, "Favoritos");
        assertNotNull(find(activity, "Esporte Total"));
        assertNull(find(activity, "Futebol Ao Vivo"));
        assertTrue(new ChannelFavorites(activity, demo).contains(201));
        // The same channel id is not a favourite for another username on the same host.
        assertFalse(new ChannelFavorites(activity, new XtreamConfig(host(stub), "outro", "outro456")).contains(201));

        // Lower case with no accent must still match "São Paulo", while other channels drop out.
        views(activity, EditText.class).get(0).setText("sao paulo");
        click(activity, "Buscar");
        assertNotNull(find(activity, "Jornal São Paulo"));
        assertNull(find(activity, "Notícias 24h"));
        // An empty category shows a message in place of the list.
        click(activity, "Infantil");
        assertNotNull(find(activity, "Nenhum canal nesta categoria."));
    }

    @Test
    public void aPlayedChannelContinuesOnlyForItsAccount() throws Exception {
        MainActivity activity = openLive("demo", "demo123");
        click(activity, "Esportes");
        click(activity, "Futebol Ao Vivo");
        // Opening the player records the channel, so Continuar assistindo lists only the one that
        // was played.
        player(shadowOf(activity).getNextStartedActivity());
        click(activity, "Continuar assistindo");
        assertNotNull(find(activity, "Futebol Ao Vivo"));
        assertNull(find(activity, "Esporte Total"));

        MainActivity other = openLive("outro", "outro456");
        click(other, "Continuar assistindo");
        assertNotNull(find(other, "Nenhum canal nesta categoria."));
    }

    @Test
    public void thePlayerSwitchesChannelsAndCategoriesAndShowsTheGuide() throws Exception {
        MainActivity activity = openLive("demo", "demo123");
        click(activity, "Notícias");
        click(activity, "Jornal São Paulo");
        ActivityController<PlayerActivity> controller = player(shadowOf(activity).getNextStartedActivity());
        PlayerActivity player = controller.get();
        assertEquals(demo.liveStreamUrl(101), playing(player));
        // The guide shows the current and next programme on two lines.
        awaitText(player, "Agora: Jornal da Manhã\nA seguir: Entrevista Coletiva");

        click(player, "Próximo canal");
        assertEquals(demo.liveStreamUrl(102), playing(player));
        // Notícias has two channels, so a second Próximo canal wraps back to 101.
        click(player, "Próximo canal");
        assertEquals(demo.liveStreamUrl(101), playing(player));
        // Infantil, between Notícias and Esportes, has no channels.
        click(player, "Próxima categoria");
        assertEquals(demo.liveStreamUrl(201), playing(player));

        // The intent carries the snapshot id. The test expects that snapshot to be gone after the
        // category switch, and id + 1 to be cleared once the player is destroyed.
        long id = player.getIntent().getLongExtra(PlayerActivity.SNAPSHOT, 0);
        assertNull(LiveChannelQueue.get(id));
        controller.destroy();
        assertNull(LiveChannelQueue.get(id + 1));
    }

    @Test
    public void playbackRetriesThreeTimesThenGivesUp() throws Exception {
        MainActivity activity = openLive("demo", "demo123");
        click(activity, "Esportes");
        click(activity, "Esporte Total");
        PlayerActivity player = player(shadowOf(activity).getNextStartedActivity()).get();
        ShadowVideoView video = shadowOf(views(player, VideoView.class).get(0));
        String message = "Não foi possível reproduzir este conteúdo.";
        // Four seconds of looper time after each failure covers the longest retry delay, 4000 ms
        // after the third failure. No message appears during these three retries.
        for (int failure = 0; failure < 3; failure++) {
            video.getOnErrorListener().onError(null, 1, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertNull(find(player, message));
        }
        // A successful prepare starts the count again.
        video.getOnPreparedListener().onPrepared(null);
        // Without idling, three more failures still show no message, since the prepare reset the
        // count. The fourth is past the limit and shows it at once.
        for (int failure = 0; failure < 3; failure++) video.getOnErrorListener().onError(null, 1, 0);
        assertNull(find(player, message));
        video.getOnErrorListener().onError(null, 1, 0);
        assertNotNull(find(player, message));
    }

    private static ActivityController<PlayerActivity> player(Intent intent) {
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /**
     * The URI the first VideoView was last told to play.
     */
    private static String playing(PlayerActivity player) {
        return shadowOf(views(player, VideoView.class).get(0)).getVideoURIString();
    }
}
