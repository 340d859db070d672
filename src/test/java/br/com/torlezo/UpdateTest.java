/*
 * Robolectric tests of the update flow. They check that a newer version is offered on Home,
 * downloaded, checked against the stub manifest and handed to the installer, that a tampered file
 * is refused, and that a skipped version stays hidden. HTTPS calls to the update host reach each
 * test's stub through a JVM-wide URL handler and a port system property.
 */
package br.com.torlezo;

import static br.com.torlezo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.XtreamServer;

/** Job 11: the update offer, download, check and installer intent. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private XtreamServer stub;

    /** The app keeps its update site fixed; here https://downloads.example reaches the stub. */
    @BeforeClass
    public static void routeUpdateSiteToStub() {
        try {
            // Returning null for other protocols leaves their default handlers in place; only
            // https is rerouted.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals("downloads.example")) throw new IOException("No network: " + url);
                    // Keeps the path and query and swaps scheme, host and port; if the property is
                    // unset, the port falls back to 1.
                    return new URL("http", "127.0.0.1", Integer.getInteger("update.stub.port", 1), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set once a JVM; the handler reads the port anew for each connection.
        }
    }

    @After
    public void stop() {
        stub.stop();
    }

    private MainActivity home(Path data) throws Exception {
        stub = XtreamServer.start(0, data);
        // Set before sign-in, so this test's update check reaches this stub.
        System.setProperty("update.stub.port", String.valueOf(stub.port()));
        MainActivity activity = signIn(stub, "demo", "demo123");
        awaitText(activity, "Nova versão disponível: 0.2");
        return activity;
    }

    @Test
    public void aNewerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        MainActivity activity = home(Paths.get("stubs/xtream-data.tsv"));
        click(activity, "Baixar e instalar");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer gets a content URI for the cached APK, not a file path.
        assertEquals("content://br.com.torlezo.updates/updates/update-2.apk", intent.getData().toString());

        // The stub's manifest gives the SHA-256 of this very file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update.apk")),
            Files.readAllBytes(new File(activity.getCacheDir(), "updates/update-2.apk").toPath()));
    }

    @Test
    public void aWrongDigestShowsTheMessageAndAllowsAnotherTry() throws Exception {
        // Both files are copied into a temp folder, so flipping a byte never changes the shared
        // stubs/update.apk. The stub runs on the copied data next to it.
        Path folder = Files.createTempDirectory("stub");
        Path data = Files.copy(Paths.get("stubs/xtream-data.tsv"), folder.resolve("xtream-data.tsv"));
        Path apk = Files.copy(Paths.get("stubs/update.apk"), folder.resolve("update.apk"));
        MainActivity activity = home(data);
        byte[] bytes = Files.readAllBytes(apk);
        // One flipped bit keeps the size the same, so only the digest check can catch it.
        bytes[0] ^= 1;
        Files.write(apk, bytes);

        click(activity, "Baixar e instalar");
        awaitText(activity, "O APK baixado não passou na verificação de segurança. Baixe novamente.");
        // After the refusal the button works again, the bad file is deleted and no installer
        // starts.
        assertTrue(find(activity, "Baixar e instalar").isEnabled());
        assertFalse(new File(activity.getCacheDir(), "updates/update-2.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSkippedVersionIsNotOfferedAgain() throws Exception {
        MainActivity activity = home(Paths.get("stubs/xtream-data.tsv"));
        awaitHighlight(activity);
        click(activity, "Ignorar esta versão");
        assertNull(find(activity, "Baixar e instalar"));

        int before = stub.requests.get();
        MainActivity again = signIn(stub, "demo", "demo123");
        // The highlights come from the cache, so the next request is the update manifest.
        awaitHighlight(again);
        // The manifest request has been sent. The short sleep and idle let its reply be handled
        // before the test checks that no offer appears.
        await(() -> stub.requests.get() > before);
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(find(again, "Baixar e instalar"));
    }
}
