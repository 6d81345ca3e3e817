/*
 * Runs three background tasks that read track details and checks what each one passes to its
 * callback. StreamMetadataTask reads a status page from a LocalServer, AssetMetadataTask reads an
 * asset's file descriptor, and MetadataFetchTask reads a file path. Each test starts a task, waits
 * through AppHost.waitFor until the callback has fired, and then checks what was delivered. setUp
 * builds a fresh server for each test, and tearDown closes it along with the host.
 */
package com.valvotia.nellakharismakemarin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final AppHost host = new AppHost();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    /** Runs a stream task and returns what its callback heard, in order. */
    private List<Object> readStream(String url) {
        // Entries go in as they arrive, so a failure appears as the URL, then the code, then any
        // metadata that follows.
        final List<Object> heard = new ArrayList<>();
        new StreamMetadataTask(new StreamMetadataTask.ItemCallback() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                heard.add(metadata);
            }

            @Override
            public void onError(String failedUrl, int code) {
                heard.add(failedUrl);
                heard.add(code);
            }
        }).execute(url);
        // The wait ends at the first TrackMetadata; on failure the URL and code arrive before it,
        // as the next test shows.
        assertTrue(host.waitFor(() -> heard.stream().anyMatch(o -> o instanceof TrackMetadata)));
        return heard;
    }

    @Test
    public void aStreamsStatusPageIsReadIntoMetadata() {
        // The page is served at /7.html while the task is given /live, so the task reads the
        // status page from that path on the stream's host. Its body is split as 12 current, 1
        // status, 40 peak, 100 max, 9 unique listeners and 128 bitrate, and the rest is the title.
        server.serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Artist &amp; Co - Song, Part 2</body></html>");

        List<Object> heard = readStream(server.url("/live"));

        // A single entry shows that no error was reported for a good page.
        assertEquals(1, heard.size());
        TrackMetadata metadata = (TrackMetadata) heard.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // The title keeps its own comma after the six numbers, and &amp; is unescaped to &.
        assertEquals("Artist & Co - Song, Part 2", metadata.getStreamTitle());
    }

    @Test
    public void aFailedStatusPageIsReportedThenEmptyMetadataFollows() throws Exception {
        // A page that is no status page marks the URL as bad (-3)
        server.serve("/7.html", "text/html", "<html><body>It works!</body></html>");
        String url = server.url("/live");
        List<Object> heard = readStream(url);
        assertEquals(url, heard.get(0));
        assertEquals(-3, heard.get(1));
        // assertSame requires empty() to return one shared instance.
        assertSame(TrackMetadata.empty(), heard.get(2));

        // A host that does not answer is tried again later (-2)
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the task's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals(-2, readStream("http://127.0.0.1:" + port + "/live").get(1));

        // A URL that is not http is unusable (-1)
        assertEquals(-1, readStream("rtsp://127.0.0.1/live").get(1));
    }

    @Test
    public void anAssetsTagsAreRead() throws Exception {
        final TrackInfo[] info = new TrackInfo[1];
        // A separate flag is kept because the callback could deliver null, which info alone could
        // not tell apart from not yet called.
        final boolean[] done = new boolean[1];
        new AssetMetadataTask(trackInfo -> {
            info[0] = trackInfo;
            done[0] = true;
        }).execute(host.app.getAssets().openFd("Audio478796/chime.wav"));

        assertTrue(host.waitFor(() -> done[0]));
        assertEquals("Morning Chime", info[0].title);
        assertEquals("The Morning Band", info[0].artist);
        assertEquals("Morning Sounds", info[0].album);
        assertEquals("2021", info[0].year);
    }

    @Test
    public void aFileWithoutTagsGivesNoInfo() throws Exception {
        // The asset is copied to a real file because MetadataFetchTask takes a file path, not an
        // asset descriptor.
        File file = new File(host.app.getFilesDir(), "bonus_tone.wav");
        try (InputStream in = host.app.getAssets().open("Audio478796/bonus_tone.wav");
             OutputStream out = new FileOutputStream(file)) {
            out.write(in.readAllBytes());
        }
        // It starts out non-null so that waiting for null proves the callback ran and delivered
        // null.
        final TrackInfo[] info = {new TrackInfo()};
        new MetadataFetchTask(trackInfo -> info[0] = trackInfo).execute(file.getPath());

        assertTrue(host.waitFor(() -> info[0] == null));
        assertNull(info[0]);
    }
}
