/*
 * Runs real downloads through AudioCacheService against a local HTTP server on a free loopback
 * port. Host executes the started services and records the DOWNLOADED, ALREADY_IN_CACHE and ERROR
 * broadcasts. The server returns the same five bytes on four paths: normal audio, a 500 status, an
 * HTML content type, and a chunked body cut short. The tests check the notification across two
 * queued downloads, autoplay, skipping a cached URL, and cleanup after failures. They also check
 * refusal of an empty URL, and recording into the cache that was current when a download began.
 */
package com.pelterex.roro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelterex.roro.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private static final String BROADCAST = "com.pelterex.roro.AudioCache.broadcast.";
    private static final String EXTRA = "com.pelterex.roro.extra.";
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    @Rule
    public final Host host = new Host(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
    private HttpServer server;
    /**
     * Counts every request the server answers, so a test can show that a URL was fetched only
     * once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> answer(exchange, 200, "audio/mpeg", AUDIO.length));
        server.createContext("/broken", exchange -> answer(exchange, 500, "audio/mpeg", AUDIO.length));
        server.createContext("/page", exchange -> answer(exchange, 200, "text/html; charset=utf-8", AUDIO.length));
        server.createContext("/cut", exchange ->
        {
            // Chunked, and the connection is dropped before the last chunk.
            answer(exchange, 200, "audio/mpeg", 0);
            // Throwing from the handler drops the connection with the body unfinished, and the
            // download's error message must then contain EOF.
            throw new IOException("cut");
        });
        server.start();
    }

    /**
     * Sends the five audio bytes under the given status and content type. A positive length
     * declares a fixed-size body and closes the exchange, while zero selects chunked encoding and
     * leaves the exchange open for the caller.
     */
    private void answer(HttpExchange exchange, int code, String type, long length) throws IOException
    {
        requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, length);
        exchange.getResponseBody().write(AUDIO);
        exchange.getResponseBody().flush();
        if (length>0) exchange.close();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a DOWNLOAD command for the URL. AUTOPLAY is true exactly when a PendingIntent is
     * given, and that intent travels as AUTOPLAY_INTENT.
     */
    private Intent download(String url, PendingIntent autoplay)
    {
        return new Intent("com.pelterex.roro.AudioCache.action.DOWNLOAD").setClass(host.context, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", autoplay!=null).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
    }

    @Test
    public void twoDownloadsKeepTheNotificationUntilTheLastEndsAndAutoplayWhenAsked() throws Exception
    {
        AudioCacheService service = host.cacheService();
        NotificationManager manager = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> atDownloaded = new ArrayList<>();
        IntentFilter downloaded = new IntentFilter(BROADCAST + "DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Captures the download notification at the moment each DOWNLOADED broadcast is delivered,
        // to see whether it is still showing.
        LocalBroadcastManager.getInstance(host.context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                atDownloaded.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, downloaded);
        PendingIntent play = PendingIntent.getActivity(host.context, 0, new Intent(host.context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        String[] urls = {url("/audio/first.mp3"), url("/audio/second.mp3")};
        // Both commands are queued before host.run, so the second is already pending while the
        // first downloads.
        host.context.startService(download(urls[0], play));
        host.context.startService(download(urls[1], null));
        host.run();

        assertEquals(2, host.broadcasts.size());
        for (int i = 0; i < 2; i++)
        {
            Intent done = host.broadcasts.get(i);
            assertEquals(BROADCAST + "DOWNLOADED", done.getAction());
            assertEquals(urls[i], done.getStringExtra(EXTRA + "FROM_URI"));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(done.getStringExtra(EXTRA + "TO_PATH")).toPath()));
            assertTrue(service.isCached(urls[i]));
            assertEquals(CacheState.DOWNLOADED, service.getItem(urls[i]).state);
        }
        // At the first completion the notification still shows first.mp3 with progress 5, the
        // audio's length. By the second completion it is gone, and the service has left the
        // foreground.
        assertEquals("first.mp3", atDownloaded.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, atDownloaded.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull(atDownloaded.get(1));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Only the first download asked for autoplay, so exactly one activity start is expected.
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void aCachedUrlIsNotDownloadedAgain() throws Exception
    {
        String url = url("/audio/again.mp3");
        host.start(download(url, null));
        String path = host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        host.start(download(url, null));
        assertEquals(path, host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // The second DOWNLOAD answers ALREADY_IN_CACHE with the same path and makes no new
        // request.
        assertEquals(1, requests.get());
    }

    @Test
    public void failedDownloadsEndInErrorWithNoPartFile() throws Exception
    {
        // Each failing path is paired with text that the error message must contain: the status
        // code, the content type, or EOF for the cut connection.
        for (String[] failure : new String[][] {{"/broken.mp3", "500"}, {"/page.mp3", "text/html"}, {"/cut.mp3", "EOF"}})
        {
            String url = url(failure[0]);
            host.start(download(url, null));
            Intent error = host.last(BROADCAST + "ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(failure[1]));
            assertEquals(CacheState.ERROR, host.cacheService().getItem(url).state);
            // No .part file may remain beside the item's file after a failure.
            assertFalse(new File(host.cacheService().getItemFile(url) + ".part").exists());
        }
    }

    @Test
    public void anEmptyUrlIsRefused()
    {
        AudioCacheService service = host.cacheService();
        // An empty URL is refused at once, with no service start and no foreground notification.
        assertFalse(service.downloadItem("", false, false, null));
        assertNull(app.getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception
    {
        AudioCacheService service = host.cacheService();
        service.switchCache("before", false);
        String url = url("/audio/moved.mp3");
        // The command goes straight to startCommand, so the cache can be switched before host.run
        // lets the download finish.
        host.cache.withIntent(download(url, null)).startCommand(0, 1);
        service.switchCache("after", false);
        host.run();
        assertEquals(url, host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(url));
        // The finished item belongs to the cache named before, not the current one, so it is
        // checked by loading that file into a fresh map.
        AudioCacheMap before = new AudioCacheMap(8, null);
        before.load(host.context.getFileStreamPath("before"));
        assertTrue(before.isCached(url));
        assertEquals(CacheState.DOWNLOADED, before.getItem(url).state);
    }
}
