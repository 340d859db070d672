package br.com.torlezo.data;

import static org.junit.Assert.*;

import br.com.torlezo.model.ContentItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.XtreamServer;

/** XtreamClient's cache and parsing rules. */
public class XtreamClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private XtreamServer stub;
    private XtreamConfig config;
    private XtreamClient client;

    @Before
    public void start() throws Exception {
        stub = XtreamServer.start(0, Paths.get("stubs/xtream-data.tsv"));
        config = new XtreamConfig("http://127.0.0.1:" + stub.port(), "demo", "demo123");
        client = new XtreamClient(config, folder.getRoot());
    }

    @After
    public void stop() {
        stub.stop();
    }

    private File[] cacheFiles() {
        return new File(folder.getRoot(), "api-cache").listFiles();
    }

    @Test
    public void aFreshCacheSavesTheRequestAndAnOldOneServesWhenTheServerFails() throws Exception {
        assertEquals(4, client.getLiveCategories().size());
        int requests = stub.requests.get();
        client.getLiveCategories();
        assertEquals(requests, stub.requests.get());

        for (File file : cacheFiles()) file.setLastModified(0);
        client.getLiveCategories();
        assertEquals(requests + 1, stub.requests.get());
        for (File file : cacheFiles()) file.setLastModified(0);
        stub.stop();
        assertEquals("Notícias", client.getLiveCategories().get(1).name);
    }

    @Test
    public void anInvalidBodyIsNeverCached() throws Exception {
        HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        html.createContext("/", exchange -> {
            byte[] body = "<html>erro</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        html.start();
        try {
            new XtreamClient(new XtreamConfig("http://127.0.0.1:" + html.getAddress().getPort(), "a", "b"), folder.getRoot())
                .getLiveCategories();
            fail("parsed HTML");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("catálogo incompleto"));
        } finally {
            html.stop(0);
        }
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void detailsReadEveryBackdropFormSeasonOrderAndTitleFallback() throws Exception {
        cache(config.vodInfoUrl(5), "{\"info\":{\"backdrop_path\":\"[\\\"/b.jpg\\\"]\"}}");
        cache(config.vodInfoUrl(6), "{\"info\":{\"backdrop_path\":[\"http://img/b.jpg\"]}}");
        ContentItem movie = new ContentItem(5, "Filme", "", "mp4", "http://img/p.jpg");
        assertEquals("https://image.tmdb.org/t/p/w1280/b.jpg", client.getVodDetails(movie).backdrop);
        assertEquals("http://img/p.jpg", client.getVodDetails(movie).poster);
        assertEquals("http://img/b.jpg", client.getVodDetails(new ContentItem(6, "Filme", "", "mp4", "")).backdrop);

        cache(config.seriesInfoUrl(9), "{\"episodes\":{\"10\":[{\"id\":3}],\"2\":[{\"id\":2,\"name\":\"Dois\","
            + "\"episode_num\":4}],\"extra\":[{\"id\":1,\"title\":\"null\"}]}}");
        List<ContentItem> episodes = client.getSeriesEpisodes(9);
        assertEquals("T0:E1 - Episódio 1", episodes.get(0).name);
        assertEquals("T2:E4 - Dois", episodes.get(1).name);
        assertEquals("T10:E1 - Episódio 1", episodes.get(2).name);
    }

    /** Writes a fresh cache entry, as the client would after fetching url. */
    private void cache(String url, String body) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        File file = new File(folder.getRoot(), "api-cache/" + String.format("%032x", new BigInteger(1, md5)) + ".json");
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }
}
