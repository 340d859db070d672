/*
 * Helpers for the Robolectric tests: they start the stub server, find views by exact text, click
 * them and wait for background work by idling the main looper repeatedly. signIn chains these to
 * fill the sign-in form as a user would. Most steps go through awaitText, so a view that appears
 * late is still found.
 */
package br.com.torlezo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.XtreamServer;

/** Drives the activities as a person would: finds views by text and waits for background work. */
final class TestSupport {
    private TestSupport() {}

    static XtreamServer startStub() throws Exception {
        // Port 0 is passed and the actual port is read back through stub.port(); the data path is
        // relative to the working directory.
        return XtreamServer.start(0, Paths.get("stubs/xtream-data.tsv"));
    }

    static String host(XtreamServer stub) {
        return "http://127.0.0.1:" + stub.port();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep make the ten seconds. idle runs posted main-thread tasks,
        // and the sleep gives background threads time to finish.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    static <V extends View> List<V> views(Activity activity, Class<V> type) {
        List<V> found = new ArrayList<>();
        // Walks depth-first from the decor view, parents before children, so the list follows
        // layout order; CatalogTest relies on this.
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The first TextView (buttons included) showing exactly that text, or null. */
    static TextView find(Activity activity, String text) {
        for (TextView view : views(activity, TextView.class)) {
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    static TextView awaitText(Activity activity, String text) throws InterruptedException {
        await(() -> find(activity, text) != null);
        // Looked up again after the wait, which already ensures a non-null result.
        return find(activity, text);
    }

    static void click(Activity activity, String text) throws InterruptedException {
        awaitText(activity, text).performClick();
    }

    /** Starts the app, fills the sign-in form for a new profile and presses Entrar. */
    static MainActivity signIn(XtreamServer stub, String user, String password) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With saved profiles the form sits behind Novo perfil; on a first start it shows
        // directly.
        if (find(activity, "Novo perfil") != null) click(activity, "Novo perfil");
        // Field order is name, host, user, password. The host gets a trailing slash, so its
        // trimming is exercised.
        List<EditText> fields = views(activity, EditText.class);
        fields.get(0).setText(user + " em casa");
        fields.get(1).setText(host(stub) + "/");
        fields.get(2).setText(user);
        fields.get(3).setText(password);
        click(activity, "Entrar");
        return activity;
    }

    /** Highlights are movies of the stub's catalog. */
    static void awaitHighlight(MainActivity activity) throws InterruptedException {
        await(() -> find(activity, "O Resgate") != null || find(activity, "Fuga no Porto") != null
            || views(activity, Button.class).stream().anyMatch(b -> b.getText().toString().startsWith("Comédia ")));
    }
}
