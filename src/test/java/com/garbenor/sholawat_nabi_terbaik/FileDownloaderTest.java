/*
 * Runs FileDownloader as a started service under Robolectric against a local TestServer and
 * follows it through its local broadcasts. One service instance serves all requests of a test;
 * each request carries a source URL, a target path and a timestamp, and a cancel names a URL and a
 * timestamp. The tests cover downloads in a row, naming inside a directory, keeping an existing
 * file, parameter and HTTP errors, and cancelling only the matching running download.
 */
package com.garbenor.sholawat_nabi_terbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.garbenor.sholawat_nabi_terbaik.extra.";
    private static final String BROADCAST = "com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.";
    private static final byte[] AUDIO_A = "first audio file".getBytes();
    private static final byte[] AUDIO_B = "second audio file".getBytes();

    private final Application context = RuntimeEnvironment.getApplication();
    private final TestServer server = new TestServer();
    /**
     * Registered at construction so broadcasts from the first request are caught.
     */
    private final Broadcasts broadcasts = new Broadcasts(context, BROADCAST + "DOWNLOADING",
            BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");
    private final File dir = new File(context.getFilesDir(), "downloads");
    private ServiceController<FileDownloader> controller;

    public FileDownloaderTest() throws Exception {
    }

    @Before
    public void serve() {
        // The directory must exist before a download writes into it or names a file after the URL.
        dir.mkdirs();
        server.serve("/a.mp3", 200, "audio/mpeg", AUDIO_A, null);
        server.serve("/b.mp3", 200, "audio/mpeg", AUDIO_B, null);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private Intent request(String url, String toPath) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        // Every request uses timestamp 1000; a cancel must carry the same value to stop it, and
        // cancelStopsTheRunningDownloadOnly shows 999 being ignored.
        intent.putExtra(EXTRA + "TIMESTAMP", 1000L);
        return intent;
    }

    private void start(Intent intent) {
        if (controller == null) {
            // Only the first intent creates the service; later ones reach the same instance, like
            // repeated startService calls.
            controller = Robolectric.buildService(FileDownloader.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void assertDownloads(String path, byte[] audio) throws Exception {
        String url = server.url(path);
        // The .part name is used as given: TO_PATH names the file itself, unlike the directory
        // case.
        File file = new File(dir, path + ".part");
        // Cleared so leftovers from the previous download cannot satisfy these awaits.
        broadcasts.received.clear();
        start(request(url, file.getPath()));
        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        Intent progress = broadcasts.await(BROADCAST + "PROGRESS");
        assertEquals(url, progress.getStringExtra(EXTRA + "FROM_URI"));
        // Progress must report a positive byte count, with the full body length as total: 16 bytes
        // for the first file and 17 for the second.
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) > 0);
        assertEquals(audio.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsTwoFilesInARow() throws Exception {
        assertDownloads("/a.mp3", AUDIO_A);
        assertDownloads("/b.mp3", AUDIO_B);
    }

    @Test
    public void downloadIntoADirectoryTakesTheNameFromTheUrl() throws Exception {
        start(request(server.url("/a.mp3"), dir.getPath()));
        // The URL's last path segment becomes the file name: a.mp3 inside the directory.
        File file = new File(dir, "a.mp3");
        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO_A, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), AUDIO_B);
        Intent intent = request(server.url("/a.mp3"), file.getPath());
        // With OVERWRITE false and the file present, DOWNLOADED is reported without any request
        // reaching the server, and the old content stays.
        intent.putExtra(EXTRA + "OVERWRITE", false);
        start(intent);
        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(0, server.requests.get());
        assertArrayEquals(AUDIO_B, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingParametersAreAnError() throws Exception {
        // A null TO_PATH is enough for the request to be refused with the invalid-parameters
        // message.
        start(request(server.url("/a.mp3"), null));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void notFoundAndUnacceptableTypeAreErrorsThatLeaveNoFile() throws Exception {
        server.serve("/missing.mp3", 404, "text/plain", AUDIO_A, null);
        // The content type carries a charset parameter, yet the listed type text/html still
        // matches, and the download is refused.
        server.serve("/page.mp3", 200, "text/html; charset=utf-8", AUDIO_A, null);
        File file = new File(dir, "error.mp3");
        start(request(server.url("/missing.mp3"), file.getPath()));
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        Intent page = request(server.url("/page.mp3"), file.getPath());
        page.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html")));
        start(page);
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // Neither failure leaves a file at the target path.
        assertFalse(file.exists());
    }

    private Intent cancel(String url, long timestamp) {
        Intent intent = new Intent("com.garbenor.sholawat_nabi_terbaik.FileDownloader.action.CANCEL");
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TIMESTAMP", timestamp);
        return intent;
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The latch holds the slow response open so the download is still running when the cancels
        // arrive.
        server.serve("/slow.mp3", 200, "audio/mpeg", AUDIO_A, gate);
        String url = server.url("/slow.mp3");
        File file = new File(dir, "slow.mp3");
        start(request(url, file.getPath()));
        broadcasts.await(BROADCAST + "PROGRESS");
        // A cancel for another URL and one for this URL with timestamp 999 are both ignored: no
        // CANCELLED follows.
        start(cancel(server.url("/a.mp3"), 1000L));
        start(cancel(url, 999L));
        assertFalse(broadcasts.actions().contains(BROADCAST + "CANCELLED"));
        // Queued behind the held download; it must still complete after the cancel.
        start(request(server.url("/b.mp3"), new File(dir, "queued.mp3").getPath()));
        start(cancel(url, 1000L));
        // The matching cancel reports at once, before the response is released; a second CANCELLED
        // follows once the latch opens.
        assertEquals(url, broadcasts.await(BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        gate.countDown();
        broadcasts.await(BROADCAST + "CANCELLED");
        // The queued request then runs and completes, while the cancelled one reports no error and
        // leaves no file.
        assertEquals(server.url("/b.mp3"), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(broadcasts.actions().contains(BROADCAST + "ERROR"));
        assertFalse(file.exists());
    }
}
