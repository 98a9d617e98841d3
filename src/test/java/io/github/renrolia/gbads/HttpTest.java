package io.github.renrolia.gbads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    /**
     * One slot that Http.request fills with the status of the last call.
     */
    private final int[] status = new int[1];

    /** Answers /echo with the method, content type and body; /missing with 404; /big with 200 KiB. */
    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The echo joins method, Content-Type and body with spaces; a GET has no Content-Type,
            // so it reads "GET null " with an empty body.
            byte[] body = path.equals("/big") ? new byte[200 * 1024]
                : path.equals("/missing") ? "no such thing".getBytes(StandardCharsets.UTF_8)
                : (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the client sees a fixed-length response.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // The flag is static and would otherwise cancel downloads in later tests.
        Http.cancelDownloads = false;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Test
    public void getPostAndDownload() throws IOException {
        assertEquals("GET null ", text(Http.request(url("/echo"), null, null, "GBA DS", null, status)));
        assertEquals(200, status[0]);
        assertEquals("POST application/x-www-form-urlencoded a=1", text(Http.request(url("/echo"),
            null, "a=1".getBytes(StandardCharsets.UTF_8), null, null, status)));
        File dest = new File(folder.getRoot(), "big.bin");
        // A download returns null; the file holds all 204800 zero bytes.
        assertNull(Http.request(url("/big"), null, null, null, dest.getPath(), status));
        assertEquals(200, status[0]);
        assertArrayEquals(new byte[200 * 1024], Files.readAllBytes(dest.toPath()));
        // The download is written to a ".part" file first, which must be gone once it is moved
        // into place.
        assertFalse(new File(dest.getPath() + ".part").exists());
    }

    @Test
    public void errorStatusesAndFailures() throws IOException {
        // Error statuses still return their body when nothing is downloaded.
        assertEquals("no such thing", text(Http.request(url("/missing"), null, null, null, null, status)));
        assertEquals(404, status[0]);

        File dest = new File(folder.getRoot(), "missing.bin");
        // A 404 download leaves no file and no part file behind.
        assertNull(Http.request(url("/missing"), null, null, null, dest.getPath(), status));
        assertEquals(404, status[0]);
        assertFalse(dest.exists());

        // A folder already stands where the download should go: the rename fails, so it must not
        // be reported as a 200.
        File taken = folder.newFolder("taken.bin");
        // The folder is not empty, so it cannot be replaced by the downloaded file.
        assertTrue(new File(taken, "keep").createNewFile());
        assertNull(Http.request(url("/big"), null, null, null, taken.getPath(), status));
        // The failed rename reports -1, and the part file is removed.
        assertEquals(-1, status[0]);
        assertFalse(new File(taken.getPath() + ".part").exists());

        Http.cancelDownloads = true;
        // A cancelled download reports -1 and leaves no file.
        assertNull(Http.request(url("/big"), null, null, null, dest.getPath(), status));
        assertEquals(-1, status[0]);
        assertFalse(dest.exists());

        server.stop(0);
        // With the server stopped the connection fails: null body and status -1.
        assertNull(Http.request(url("/echo"), null, null, null, null, status));
        assertEquals(-1, status[0]);
    }
}
