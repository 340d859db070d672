/*
 * Robolectric tests that walk the movie and series screens against a local stub server, signed in
 * as the demo account. They check detail text and loaded images, the on-screen order of episodes,
 * the stream URL the player receives, and paging with Ver mais.
 */
package br.com.torlezo;

import static br.com.torlezo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import br.com.torlezo.data.XtreamConfig;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.XtreamServer;

/** Jobs 9 and 10: movies and series, their details, paging and playback. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private XtreamServer stub;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        stub = startStub();
        activity = signIn(stub, "demo", "demo123");
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void aMovieShowsItsDetailsAndPlaysItsUrl() throws Exception {
        click(activity, "Filmes");
        click(activity, "Ação");
        click(activity, "O Resgate");
        awaitText(activity, "Uma equipe atravessa a serra para salvar um piloto.");
        assertNotNull(find(activity, "Direção: Carla Souza"));
        assertNotNull(find(activity, "01:52:00"));
        // Waits until exactly two ImageViews on screen hold a drawable, meaning both detail images
        // have loaded.
        await(() -> views(activity, ImageView.class).stream().filter(image -> image.getDrawable() != null).count() == 2);

        click(activity, "Assistir");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The expected URL is built by XtreamConfig from the same host and credentials, so the
        // test follows that class's URL pattern.
        assertEquals(new XtreamConfig(host(stub), "demo", "demo123").movieStreamUrl(1001, "mp4"),
            intent.getStringExtra(PlayerActivity.URL));
    }

    @Test
    public void aSeriesListsEpisodesInSeasonOrderAndPlaysTheNext() throws Exception {
        click(activity, "Séries");
        click(activity, "Drama");
        click(activity, "Série Aurora");
        awaitText(activity, "T1:E1 - Chegada");
        List<Button> buttons = views(activity, Button.class);
        // views walks the layout in order, so list position reflects screen order: season 1's
        // second episode must come before season 2's first.
        assertTrue(buttons.indexOf(find(activity, "T1:E2 - A Colheita")) < buttons.indexOf(find(activity, "T2:E1 - Recomeço")));

        click(activity, "T1:E2 - A Colheita");
        // The player is built from the intent the episode click started, so it sees the same
        // extras the app passed.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity())
            .setup().get();
        click(player, "Próximo episódio");
        String next = new XtreamConfig(host(stub), "demo", "demo123").seriesStreamUrl(30021, "mkv");
        // Awaited because the switch to episode 30021 may finish after the click returns.
        await(() -> next.equals(shadowOf(views(player, VideoView.class).get(0)).getVideoURIString()));
    }

    @Test
    public void aCategoryShowsMoreItemsAfterVerMais() throws Exception {
        click(activity, "Filmes");
        click(activity, "Comédia");
        awaitText(activity, "Comédia 12");
        // The first page reaches Comédia 12 but stops before Comédia 13. After one Ver mais the
        // rest shows and the button goes away.
        assertNull(find(activity, "Comédia 13"));
        click(activity, "Ver mais");
        assertNotNull(find(activity, "Comédia 13"));
        assertNull(find(activity, "Ver mais"));
    }
}
