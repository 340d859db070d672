/*
 * Robolectric tests of sign-in, saved profiles, Home highlights, the account screen and catalog
 * refresh, each against a fresh stub server. Profiles are read back through
 * MainActivity.loadProfiles and a newly built activity, so the tests check what survives a
 * restart.
 */
package br.com.torlezo;

import static br.com.torlezo.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import static br.com.torlezo.model.AccountInfo.formatUnixSeconds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.XtreamServer;

/** Jobs 1 to 4: profiles and sign-in, Home with its highlights, account, catalog refresh. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private XtreamServer stub;

    @Before
    public void start() throws Exception {
        stub = startStub();
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void signInSavesTheProfileAndOpensHome() throws Exception {
        awaitText(signIn(stub, "demo", "demo123"), "TV ao vivo");

        // A second activity starts from storage alone, so the profile saved by signIn must appear
        // under its name "demo em casa".
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(restarted, "demo em casa"));
        click(restarted, "Editar");
        // signIn typed the host with a trailing slash, so the edit form is expected to show it
        // without one.
        assertEquals(host(stub), views(restarted, EditText.class).get(1).getText().toString());
        views(restarted, EditText.class).get(0).setText("sala");
        click(restarted, "Entrar");
        awaitText(restarted, "TV ao vivo");
        // Editing and signing in again replaces the profile instead of adding a second one.
        assertEquals(1, MainActivity.loadProfiles(restarted).size());
        assertEquals("sala", MainActivity.loadProfiles(restarted).get(0).name);
    }

    @Test
    public void anEmptyFieldShowsTheMessageAndSavesNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the host field, index 1, is filled; name, user and password stay empty.
        views(activity, EditText.class).get(1).setText(host(stub));
        click(activity, "Entrar");
        assertEquals("Preencha servidor, usuário e senha.", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.loadProfiles(activity).isEmpty());
        assertNull(find(activity, "TV ao vivo"));
    }

    @Test
    public void homeShowsHighlightsFromTheCatalogAndErrorsOnScreen() throws Exception {
        MainActivity activity = signIn(stub, "demo", "demo123");
        awaitHighlight(activity);

        // A second sign-in with a wrong password must surface the stub's HTTP 401 as a toast.
        signIn(stub, "demo", "senha errada");
        await(() -> "Servidor respondeu HTTP 401".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void accountShowsAllTenFields() throws Exception {
        MainActivity activity = signIn(stub, "demo", "demo123");
        click(activity, "Conta");
        awaitText(activity, "Usuário: demo");
        // Dates go through formatUnixSeconds, so the expected text matches the test machine's time
        // zone.
        String[] lines = {"Status: Active", "Expira em: " + formatUnixSeconds("1924992000"),
            "Criada em: " + formatUnixSeconds("1704067200"), "Conexões ativas: 1",
            "Conexões permitidas: 2", "Teste: Não", "Servidor: 127.0.0.1", "Porta: " + stub.port(),
            "Fuso horário: America/Sao_Paulo"};
        for (String line : lines) assertNotNull(line, find(activity, line));
    }

    @Test
    public void refreshReachesTheServerDespiteAFreshCache() throws Exception {
        MainActivity activity = signIn(stub, "demo", "demo123");
        awaitHighlight(activity);
        // Requests are counted before the press. At least two more requests show that the refresh
        // reached the server even though the cache was fresh.
        int before = stub.requests.get();
        click(activity, "Atualizar catálogo");
        await(() -> stub.requests.get() >= before + 2);
    }
}
