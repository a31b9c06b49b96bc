/*
 * Robolectric tests that drive AudioCacheService through intents and direct calls, then check its
 * store and the broadcasts it relays. setUp starts the service with a START intent. The helper
 * services it then starts are only recorded, so runNext builds the recorded helper, calls
 * onHandleIntent on the test thread, and idles the main looper so the service's receivers handle
 * the results. Tests that need real threads, the cancel and the AsyncTask delete, poll with await
 * instead.
 */
package com.lorribex.zm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs the audio cache jobs through AudioCacheService as Android joins it. The service starts its
 * helpers with startService; each test does Android's part by running the started intent's
 * service. Downloads come from a JDK HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's own actions, its relayed broadcasts and all extras; helper
     * broadcasts are spelled out in full.
     */
    private static final String ACTION = "com.example.zm.AudioCache.action.";
    private static final String BROADCAST = "com.example.zm.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.zm.extra.";
    /**
     * Filled in setUp with (byte) i, which repeats every 256 bytes, so a byte-for-byte compare
     * catches truncation or reordering.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back the second part of /slow.mp3 until the cancel test has sent its cancel; tearDown
     * counts it down so no handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Each startCommand gets a new id, as Android would give it.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for(int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; the real port is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, 200, "audio/mpeg", AUDIO));
        server.createContext("/page", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")));
        // /missing answers 404 so that the downloader's status check fails.
        server.createContext("/missing", exchange -> answer(exchange, 404, "text/plain", "gone".getBytes("UTF-8")));
        // Sends a first part, then the rest once the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 means a chunked body of unknown size, so the first 1000 bytes can be
            // flushed before the rest is written.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, 1000);
            body.flush();
            try {
                // Waits at most 20 seconds, after which the rest is sent anyway.
                release.await(20, TimeUnit.SECONDS);
            }
            catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            body.write(AUDIO, 1000, AUDIO.length - 1000);
            body.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // create and then startCommand run the service as Android would after startService with a
        // START action.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, ++startId);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Lets a still-blocked /slow.mp3 handler finish before the server stops.
        release.countDown();
        server.stop(0);
        // The cache folder is outside Robolectric's per-test folders.
        File[] left = new File(new AudioCacheMap().getCacheDirPath()).listFiles();
        // Deletes only files directly in the folder, which is all the tests create there.
        for(int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length taken from body.length; exchange.close ends the exchange after the body.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void command(String action, String... extras) {
        Intent intent = new Intent(ACTION + action);
        // Extras come as name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent nextStarted(Class<?> serviceClass) {
        // Takes the oldest recorded startService intent and checks its target class, so a test
        // fails when the service started another helper than expected.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Does Android's part for the service the code started last, then delivers its broadcasts. */
    private Intent runNext(Class<?> serviceClass) {
        Intent started = nextStarted(serviceClass);
        // onHandleIntent is called directly on the test thread, so the job finishes before this
        // returns.
        if(serviceClass == FileDownloader.class) {
            Robolectric.buildService(FileDownloader.class, started).create().get().onHandleIntent(started);
        }
        else if(serviceClass == AudioCacheSaver.class) {
            Robolectric.buildService(AudioCacheSaver.class, started).create().get().onHandleIntent(started);
        }
        else {
            Robolectric.buildService(AudioCacheLoader.class, started).create().get().onHandleIntent(started);
        }
        // Broadcasts to registered receivers go through the main looper, so idling runs the
        // service's receivers and any broadcasts they send in turn.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Every broadcast sent during the test is recorded in order, whoever sent it.
        for(Intent intent : shadowOf(app).getBroadcastIntents()) {
            if(action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = broadcasts(action);
        assertFalse("no " + action, found.isEmpty());
        // The latest one matters when the same action is sent several times in a test.
        return found.get(found.size() - 1);
    }

    private void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 10 ms for up to 20 seconds, idling the main looper each time so results from
        // other threads reach the service's receivers.
        while(!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File cachedFile(String name, String text) throws Exception {
        // The cache folder may not exist yet; mkdirs creates it.
        File dir = new File(service.getCacheDirPath());
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private String read(String filename) throws Exception {
        // Reads from the app's private files folder, where the saver writes the index.
        return new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), "UTF-8");
    }

    @Test
    public void startRegistersTheReceiversForTheHelpersResults() {
        // START must have registered one receiver for each helper.
        List<Class<?>> receivers = new ArrayList<Class<?>>();
        for(ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers.add(wrapper.broadcastReceiver.getClass());
        }
        assertTrue(receivers.contains(AudioCacheService.FileDownloaderReceiver.class));
        assertTrue(receivers.contains(AudioCacheService.AudioCacheSaverReceiver.class));
        assertTrue(receivers.contains(AudioCacheService.AudioCacheLoaderReceiver.class));

        String uri = base + "/song.mp3";
        // A faked helper DOWNLOADING broadcast should move a QUEUED entry to DOWNLOADING and be
        // relayed under the service's own action, with TO_PATH kept.
        service.setStatus(uri, CacheStatus.QUEUED);
        Intent downloading = new Intent("com.example.zm.FileDownloader.broadcast.DOWNLOADING");
        downloading.putExtra(EXTRA + "FROM_URI", uri);
        downloading.putExtra(EXTRA + "TO_PATH", "/tmp/x");
        app.sendBroadcast(downloading);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(uri));
        assertEquals("/tmp/x", last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheOnce() throws Exception {
        String uri = base + "/song.mp3";
        // DOWNLOAD marks the URI QUEUED at once, before the downloader runs.
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true))
                .startCommand(0, ++startId);
        assertEquals(CacheStatus.QUEUED, service.getStatus(uri));

        Intent started = runNext(FileDownloader.class);
        // The service asks the downloader for audio content only.
        assertEquals("audio/*", started.getStringExtra(EXTRA + "ACCEPT_HEADER"));

        // The local path the store recorded is the one the downloader wrote to, and the file holds
        // all 20000 bytes.
        String path = service.getLocalPath(uri);
        assertEquals(path, last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(last(BROADCAST + "DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        // A second DOWNLOAD of a cached URI starts no downloader, reports the cached path and sets
        // READY.
        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());

        // An empty URI is refused.
        assertFalse(service.startDownload("", false, false));
    }

    @Test
    public void downloadOfAnHtmlPageIsAnError() throws Exception {
        String uri = base + "/page";
        // The page answers text/html; charset=utf-8. That ends in an error whose message names the
        // type, with nothing cached and no file at the recorded path.
        command("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);

        Intent error = last(BROADCAST + "ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        command("DOWNLOAD", "FROM_URI", uri);
        // The downloader runs on its own worker thread, as on Android.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class))
                .create().startCommand(0, 1);
        // The relayed DOWNLOADING broadcast comes only after every check has passed, so by then
        // the worker is reading or about to read the body.
        await("DOWNLOADING", () -> service.getStatus(uri) == CacheStatus.DOWNLOADING);

        // cancelDownload starts a CANCEL intent. Passing it through startCommand runs
        // FileDownloader.onStartCommand on this thread, which flags the URI while the worker waits
        // for data.
        service.cancelDownload(uri);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // The server then sends the rest and the next read returns. The loop sees the flag,
        // deletes the partial file and broadcasts CANCELLED.
        release.countDown();

        await("CANCELLED", () -> service.getStatus(uri) == CacheStatus.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileAndResetsTheEntry() throws Exception {
        String uri = base + "/song.mp3";
        File file = cachedFile("delete-me.mp3", "audio");
        // SET_ITEM records the file as cached for the URI.
        command("SET_ITEM", "FROM_URI", uri, "TO_PATH", file.getPath());

        // DELETE removes the file through an AsyncTask, so the test waits for the relayed DELETED
        // broadcast.
        command("DELETE", "FROM_URI", uri);
        await("DELETED", () -> !broadcasts(BROADCAST + "DELETED").isEmpty());

        assertEquals(file.getPath(), last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After a delete the entry stays, not cached and READY.
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void saveAndLoadUseTheDefaultFileName() throws Exception {
        String uri = base + "/song.mp3";
        File file = cachedFile("kept.mp3", "audio");
        command("SET_ITEM", "FROM_URI", uri, "TO_PATH", file.getPath());

        // Without a file name, save and load use the service's default index file.
        command("SAVE_CACHE");
        assertEquals("com.example.zm_cache.dat", runNext(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("com.example.zm_cache.dat", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Set after the save, so READY after the load shows that the loaded index replaced the
        // live one.
        service.setStatus(uri, CacheStatus.ERROR);
        command("LOAD_CACHE");
        assertEquals("com.example.zm_cache.dat", runNext(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("com.example.zm_cache.dat", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertEquals(file.getPath(), service.getLocalPath(uri));
        assertTrue(service.isCached(uri));

        // The loaded index tells its status changes too.
        service.setStatus(uri, CacheStatus.QUEUED);
        assertEquals("QUEUED", last(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void requestCacheFileSavesTheIndexBackThenLoadsTheOther() throws Exception {
        String uri = base + "/song.mp3";
        // The first request only loads a.dat, which does not exist and so gives an empty index.
        service.requestCacheFile("a.dat");
        runNext(AudioCacheLoader.class);
        command("SET_ITEM", "FROM_URI", uri, "TO_PATH", "/music/song.mp3");

        // Switching files first saves the current index to a.dat, then loads b.dat.
        service.requestCacheFile("b.dat");
        assertEquals("a.dat", runNext(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.dat", runNext(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));

        assertEquals("b.dat", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // b.dat is new too, so the entry added under a.dat is gone.
        assertFalse(service.hasItem(uri));
        // The saved line holds URI, path, cached and status separated by tabs, with progress after
        // them.
        assertTrue(read("a.dat").startsWith(uri + "\t/music/song.mp3\ttrue\tREADY"));
    }

    @Test
    public void statusChangesAreBroadcastAndHandedToTheBoundClient() {
        final List<String> heard = new ArrayList<String>();
        // onBind returns a CacheBinder. setListener on the service sets the client listener that
        // ServiceCacheListener hands changes on to.
        CacheBinder binder = (CacheBinder) controller.get().onBind(new Intent());
        binder.getService().setListener((fromUri, status) -> heard.add(fromUri + " " + status));

        // One call should yield exactly one broadcast and one listener call, with the progress
        // stored.
        service.setProgressStatus("u", 40, CacheStatus.DOWNLOADING);

        Intent change = last(BROADCAST + "STATUS_CHANGE");
        assertEquals("u", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(40, service.getItem("u").progress);
        assertEquals(1, heard.size());
        assertEquals("u DOWNLOADING", heard.get(0));
    }

    @Test
    public void aBoundClientQueriesTheStore() throws Exception {
        AudioCacheService bound = ((CacheBinder) service.onBind(new Intent())).getService();
        // The binder hands out the running service itself.
        assertSame(service, bound);

        File file = cachedFile("query.mp3", "audio");
        bound.setPath("u", file.getPath());
        bound.setCached("u", true);

        assertTrue(bound.hasItem("u"));
        assertTrue(bound.isCached("u"));
        assertEquals(file.getPath(), bound.getItem("u").path);
        assertEquals("u", bound.getSourceUrl(file.getPath()));
        assertEquals("", bound.getSourceUrl("/nowhere"));

        // A temp path lies in the cache folder, is not created, and differs from the path of any
        // entry.
        String temp = bound.getTempPath("u");
        assertEquals(bound.getCacheDirPath(), new File(temp).getParent());
        assertFalse(new File(temp).exists());
        assertNotEquals(file.getPath(), temp);

        // An unknown URI reads as the default empty item.
        CacheItem unknown = bound.getItem("other");
        assertEquals("", unknown.path);
        assertFalse(unknown.cached);
        assertEquals(CacheStatus.NONE, unknown.status);
    }

    @Test
    public void setItemRecordsAFileAlreadyOnTheDevice() throws Exception {
        String uri = base + "/song.mp3";
        File file = cachedFile("set.mp3", "audio");

        // A file already on the device counts as cached and READY, and a later DOWNLOAD reports it
        // from the cache.
        command("SET_ITEM", "FROM_URI", uri, "TO_PATH", file.getPath());

        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), service.getLocalPath(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));

        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(file.getPath(), last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void destroySavesTheLoadedIndexBack() throws Exception {
        service.requestCacheFile("index.dat");
        runNext(AudioCacheLoader.class);
        command("SET_ITEM", "FROM_URI", "u", "TO_PATH", "/music/u.mp3");

        // Destroying the service starts a save of the loaded file; afterwards the entry reads as
        // NONE.
        controller.destroy();

        assertEquals("index.dat", runNext(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
        // Exact content: one line, with progress 0 since SET_ITEM sets none.
        assertEquals("u\t/music/u.mp3\ttrue\tREADY\t0\n", read("index.dat"));
        assertEquals(CacheStatus.NONE, service.getStatus("u"));
    }

    @Test
    public void receiversIgnoreResultsForOtherFilesAndUris() {
        // Results for a file name or URI the service did not ask about change nothing and are not
        // relayed.
        AudioCacheMap other = new AudioCacheMap();
        other.setCached("u", true);
        Intent loaded = new Intent("com.example.zm.AudioCacheLoader.broadcast.LOADED");
        loaded.putExtra(EXTRA + "FILENAME", "other.dat");
        loaded.putExtra(EXTRA + "AUDIO_CACHE", other);
        app.sendBroadcast(loaded);
        Intent saved = new Intent("com.example.zm.AudioCacheSaver.broadcast.SAVED");
        saved.putExtra(EXTRA + "FILENAME", "other.dat");
        app.sendBroadcast(saved);
        Intent downloaded = new Intent("com.example.zm.FileDownloader.broadcast.DOWNLOADED");
        downloaded.putExtra(EXTRA + "FROM_URI", "u");
        app.sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.hasItem("u"));
        assertTrue(broadcasts(BROADCAST + "LOADED").isEmpty());
        assertTrue(broadcasts(BROADCAST + "SAVED").isEmpty());
        assertTrue(broadcasts(BROADCAST + "DOWNLOADED").isEmpty());
    }

    @Test
    public void aFailedSaveStillStartsTheQueuedLoad() throws Exception {
        service.requestCacheFile("a.dat");
        runNext(AudioCacheLoader.class);
        // A folder in its place makes the saver fail.
        assertTrue(app.getFileStreamPath("a.dat").mkdirs());

        // Switching files tries to save a.dat first. The saver's ERROR is relayed with an empty
        // FILE, and the load of b.dat is started anyway.
        service.requestCacheFile("b.dat");
        runNext(AudioCacheSaver.class);

        assertEquals("", last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(broadcasts(BROADCAST + "SAVED").isEmpty());
        assertEquals("b.dat", nextStarted(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void anUnreadableIndexFileIsALoadError() throws Exception {
        FileOutputStream out = app.openFileOutput("bad.dat", 0);
        // Two tab-separated fields instead of five make the loader reject the file.
        out.write("not\tan index\n".getBytes("UTF-8"));
        out.close();

        service.requestCacheFile("bad.dat");
        runNext(AudioCacheLoader.class);

        assertEquals("bad.dat", last("com.example.zm.AudioCacheLoader.broadcast.ERROR").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("", last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(broadcasts(BROADCAST + "LOADED").isEmpty());
        // The service clears loadingFile after the failed load.
        assertEquals("", service.loadingFile);
    }

    @Test
    public void theDownloaderReportsErrorsAndLeavesNoFile() throws Exception {
        File existing = cachedFile("existing.mp3", "old");
        File target = new File(service.getCacheDirPath(), "target.mp3");
        int closedPort;
        // Binding and then closing a socket gives a port that nothing listens on, so the connect
        // is refused.
        try(ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        // Each case is a URI, a target and a text the error message must contain: the HTTP status,
        // the existing-file message, and part of the ConnectException class name.
        String[][] cases = {
            { base + "/missing", target.getPath(), "404" },
            { base + "/song.mp3", existing.getPath(), "exists" },
            { "http://127.0.0.1:" + closedPort + "/song.mp3", target.getPath(), "Connect" },
        };
        for(String[] error : cases) {
            Intent intent = new Intent().putExtra(EXTRA + "FROM_URI", error[0]).putExtra(EXTRA + "TO_PATH", error[1]);
            // The downloader runs directly, without the service; OVERWRITE is absent, so it is
            // false.
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);

            Intent broadcast = last("com.example.zm.FileDownloader.broadcast.ERROR");
            assertEquals(error[0], broadcast.getStringExtra(EXTRA + "FROM_URI"));
            assertTrue(broadcast.getStringExtra(EXTRA + "ERROR_MESSAGE"), broadcast.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(error[2]));
        }
        // No case creates the target, and the existing file keeps its old content.
        assertFalse(target.exists());
        assertEquals("old", new String(Files.readAllBytes(existing.toPath()), "UTF-8"));
    }
}
