/*
 * Robolectric tests that start HomeActivity and act as the web pages through the WebView client
 * callbacks and the Instagram JavaScript bridge, while a local HTTP server supplies the media
 * bytes. Background tasks wait in a paused executor. A test can therefore check toasts and
 * progress notifications after a download press, and only runTasks then lets the downloads, any
 * ffmpeg merge and their results run. Each test then checks the files under external storage, the
 * notifications and the static fields that Utills keeps between calls. setUp gives each test its
 * own server and executor.
 */
package com.dalritia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.dalritia.activities.HomeActivity;
import com.dalritia.fragments.Instagram;
import com.dalritia.fragments.Twitter;
import com.dalritia.utilities.Utills;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Drives HomeActivity, its WebViews and its downloads as a user and a page would. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Maps a request path, without its query, to the bytes served for it; a path mapped to null is
     * answered like an unknown one, with a 404.
     */
    private final Map<String, byte[]> media = new HashMap<>();
    private HttpServer server;
    private PausedExecutorService executor;
    private Application app;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which serve reads back to build each URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = media.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // AsyncTask work queues here until runAll, so a download press alone starts nothing in the
        // background.
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it has read for the whole process, while each test here has
        // an external storage folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once rather than waiting for exchanges to finish.
        server.stop(0);
    }

    private String serve(String path, byte[] body) {
        // The handler looks up getPath, which leaves out the query. serve("/media/a?format=jpg",
        // ...) stores the body under "/media/a" but returns the URL with "?format=jpg" kept.
        media.put(path.split("\\?")[0], body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Utills.PERMISSIONS);
        }
        // With granted false the permissions stay missing, so onCreate requests them during setup.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the fragment commit and anything else the click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the downloads and the merge that each one may start, and their results. */
    private void runTasks() {
        // Each round runs the queued background work, then its results on the main thread, and a
        // result may queue more work. Three rounds cover the longest chain these tests start.
        for (int i = 0; i < 3; i++) {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void later(int millis) {
        // Moves the main clock on so delayed posts run: 3000 hides the Twitter loading text, 5000
        // shows the button after a video click, 7000 hides it after an image click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Loads a page in the WebView and reports the resources that it loads, as a WebView would. */
    private void browse(int webViewId, String page, String... resources) {
        WebView webView = activity.findViewById(webViewId);
        webView.loadUrl(page);
        // The shadow WebView only records URLs, so the test calls the page callbacks that a real
        // page load would bring.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
        for (String resource : resources) {
            // A javascript: URL that the page runs leaves a WebView's URL as it was, but not the
            // shadow's: load the page again before each resource.
            webView.loadUrl(page);
            shadowOf(webView).getWebViewClient().onLoadResource(webView, resource);
        }
    }

    private Instagram.JavascriptBridge bridge() {
        WebView webView = activity.findViewById(R.id.instagramWebview);
        // The object the Instagram fragment registered with addJavascriptInterface under this
        // exact name.
        return (Instagram.JavascriptBridge) shadowOf(webView).getJavascriptInterface("javasciptinterfaceCall");
    }

    private File[] saved(String directory) {
        File[] files = new File(Environment.getExternalStorageDirectory(), directory).listFiles();
        // listFiles gives null where nothing has made the directory yet; an empty array lets the
        // count checks read 0.
        return files == null ? new File[0] : files;
    }

    /** Checks that the directory holds just one file, with this extension and content. */
    private void assertSaved(String directory, String extension, byte[] content) throws Exception {
        File[] files = saved(directory);
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(extension));
        assertArrayEquals(content, Files.readAllBytes(files[0].toPath()));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notificationText(int id) {
        return shadowOf(notifications()).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    /** Makes one second of media with Debian's ffmpeg. */
    private static byte[] ffmpeg(String input, String codec) throws Exception {
        File file = File.createTempFile("media", ".mp4");
        file.deleteOnExit();
        // lavfi makes the input from the filter named, "-t 1" keeps one second, and "-an" or "-vn"
        // drops the audio or the video stream.
        Process process = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", input, "-t", "1", codec, file.getPath())
                .redirectErrorStream(true).start();
        // Reading the merged output until its end keeps ffmpeg from blocking on a full pipe before
        // waitFor.
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void startCreatesChannelLoadsInstagramAndAsksForPermissions() {
        start(false);

        assertNotNull(notifications().getNotificationChannel(Utills.NOTIFICATION_CHANNEL_ID));
        assertEquals(Utills.PERMISSION_ALL, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(Utills.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        WebView webView = activity.findViewById(R.id.instagramWebview);
        assertEquals("https://www.instagram.com", webView.getUrl());
        // Starting raises no toast, since only a download press or its result makes one.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void buttonsSwitchBetweenInstagramAndTwitter() {
        start(true);
        bridge().videoClicked();

        press(R.id.twitterButton);
        // The button that the video click shows after 5 s belongs to the Instagram screen left.
        later(5000);
        // After replace only the Twitter fragment is in the container, and the Instagram WebView
        // has left the view tree.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Twitter);
        assertNull(activity.findViewById(R.id.instagramWebview));
        assertEquals("https://www.twitter.com", ((WebView) activity.findViewById(R.id.twitterWebview)).getUrl());

        press(R.id.instagramButton);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Instagram);
        assertNull(activity.findViewById(R.id.twitterWebview));
    }

    @Test
    public void twitterPhotoPageDownloadsTheSelectedMedia() throws Exception {
        start(true);
        press(R.id.twitterButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingText).getVisibility());
        later(3000);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.twitterWebview).getVisibility());

        // The number after "photo" picks the nth media that the page reported: 2 picks the gif
        // mp4, not the jpg, and it lands in the gifs directory.
        browse(R.id.twitterWebview, "https://twitter.com/someone/status/1/photo/2",
                serve("/media/a?format=jpg", new byte[]{1}), serve("/gif/b.mp4", new byte[]{2, 2}));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download).getVisibility());
        press(R.id.download);
        runTasks();

        assertSaved(Utills.twitterGifsDirectory, ".mp4", new byte[]{2, 2});
        assertEquals(0, saved(Utills.twitterImagesDirectory).length);
    }

    @Test
    public void twitterPressWithNothingToSelectShowsError() {
        start(true);
        press(R.id.twitterButton);

        // With photo/1 and no media reported there is nothing to pick; with photo/2 and one media
        // reported, the second one is also missing.
        browse(R.id.twitterWebview, "https://twitter.com/someone/status/1/photo/1");
        press(R.id.download);
        assertEquals("Something went wrong, Try again.", ShadowToast.getTextOfLatestToast());

        // Clearing the toasts means that the next check sees the toast of the second press and not
        // the first.
        ShadowToast.reset();
        browse(R.id.twitterWebview, "https://twitter.com/someone/status/1/photo/2", serve("/media/a?format=jpg", new byte[]{1}));
        press(R.id.download);
        assertEquals("Something went wrong, Try again.", ShadowToast.getTextOfLatestToast());
        runTasks();
        assertEquals(0, saved(Utills.twitterImagesDirectory).length);
    }

    @Test
    public void instagramImageClickDownloadsIntoImages() throws Exception {
        start(true);
        bridge().imgClicked(serve("/photo.jpg", new byte[]{7}));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download).getVisibility());

        press(R.id.download);
        runTasks();

        assertSaved(Utills.instagramImagesDirectory, ".jpg", new byte[]{7});
    }

    @Test
    public void instagramPressWithoutClickAsksForOne() {
        start(true);
        bridge().imgClicked(serve("/photo.jpg", new byte[]{7}));
        // Seven seconds after the click the button is hidden, and a press then asks for a new
        // click instead of reusing the old URL.
        later(7000);
        assertEquals(View.GONE, activity.findViewById(R.id.download).getVisibility());

        press(R.id.download);
        assertEquals("Click on any image and then click on download button.", ShadowToast.getTextOfLatestToast());
        runTasks();
        assertEquals(0, saved(Utills.instagramImagesDirectory).length);
    }

    @Test
    public void instagramPressWithoutPermissionsAsksForThem() {
        start(true);
        // No request is made at start when everything is granted, so any request seen later comes
        // from the press.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Denying after start makes the press-time check fail, so the press asks again and
        // downloads nothing.
        shadowOf(app).denyPermissions(Utills.PERMISSIONS);
        bridge().imgClicked(serve("/photo.jpg", new byte[]{7}));

        press(R.id.download);
        assertEquals(Utills.PERMISSION_ALL, shadowOf(activity).getLastRequestedPermission().requestCode);
        runTasks();
        assertEquals(0, saved(Utills.instagramImagesDirectory).length);
    }

    @Test
    public void instagramStoryDownloadsItsLastMedia() throws Exception {
        start(true);
        // Of the three resources only the last media, the mp4, ends up saved, and nothing goes to
        // images.
        browse(R.id.instagramWebview, "https://www.instagram.com/stories/someone/1/",
                serve("/story.jpg", new byte[]{1}), "https://www.instagram.com/logo.png", serve("/story.mp4", new byte[]{3}));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download).getVisibility());

        press(R.id.download);
        runTasks();

        assertSaved(Utills.instagramVideosDirectory, ".mp4", new byte[]{3});
        assertEquals(0, saved(Utills.instagramImagesDirectory).length);
    }

    @Test
    public void instagramVideoClickDownloadsOneVideo() throws Exception {
        start(true);
        bridge().videoClicked();
        // After the video click, the mp4 that the post page loads is the one taken; the button
        // appears 5 s after the click.
        browse(R.id.instagramWebview, "https://www.instagram.com/p/post/", serve("/video.mp4", new byte[]{5}));
        later(5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download).getVisibility());

        press(R.id.download);
        runTasks();

        assertSaved(Utills.instagramVideosDirectory, ".mp4", new byte[]{5});
    }

    @Test
    public void instagramVideoWithAudioIsMergedWithFfmpeg() throws Exception {
        // Real one-second files, one with video only and one with audio only, so that ffmpeg can
        // merge them.
        byte[] video = ffmpeg("testsrc=size=64x48:rate=10", "-an");
        byte[] audio = ffmpeg("sine", "-vn");
        start(true);
        bridge().videoClicked();
        browse(R.id.instagramWebview, "https://www.instagram.com/p/post/", serve("/v.mp4", video), serve("/a.mp4", audio));
        later(5000);

        press(R.id.download);
        // Read before runTasks, because a finished merge sets mergedVideoFileName back to ""
        // (checked below).
        String name = Utills.mergedVideoFileName;
        int id = Utills.mergedVideoNotificationID;
        // The merge notification shows an indeterminate bar as soon as the press is handled,
        // before any task runs.
        assertTrue(shadowOf(notifications()).getNotification(id).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        runTasks();

        File merged = new File(new File(Environment.getExternalStorageDirectory(), Utills.instagramVideosDirectory), name + ".mp4");
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", merged.getPath()).start();
        // ffprobe prints one stream type per line, so the merged file holds a video stream and
        // then an audio stream.
        assertEquals("video\naudio\n", new String(probe.getInputStream().readAllBytes()));
        assertEquals(0, saved(Utills.instagramTempDirectory).length);
        assertEquals("Download complete.", notificationText(id));
        Notification.Action[] actions = shadowOf(notifications()).getNotification(id).actions;
        assertEquals(2, actions.length);
        // The saved intent carries the real view intent in EXTRA_INTENT, the way a chooser intent
        // does.
        Intent open = shadowOf(actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("", Utills.mergedVideoFileName);
    }

    @Test
    public void downloadShowsProgressThenCompleteWithOpenAndShare() {
        start(true);
        press(R.id.twitterButton);
        browse(R.id.twitterWebview, "https://twitter.com/someone/status/1/photo/1", serve("/media/a?format=jpg", new byte[]{1}));

        press(R.id.download);
        assertEquals("Downloading Started", ShadowToast.getTextOfLatestToast());
        // The single download posts one notification, and its result updates that same
        // notification, so index 0 holds it before and after.
        Notification progress = shadowOf(notifications()).getAllNotifications().get(0);
        assertTrue(progress.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // The progress notification is ongoing, so it can't be swiped away while the download
        // runs; on failure the flag is gone.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        runTasks();

        File image = saved(Utills.twitterImagesDirectory)[0];
        Notification done = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Download complete.", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(image.getName(), done.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(done.getLargeIcon());
        assertEquals("Open", done.actions[0].title);
        assertEquals("Share", done.actions[1].title);
        Intent open = shadowOf(done.actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        Intent share = shadowOf(done.actions[1].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = open.getData();
        // Open and Share both use a FileProvider content URI with authority com.dalritia, never
        // the file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.dalritia", uri.getAuthority());
        assertEquals("image/*", open.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void failedDownloadPostsDownloadFailed() {
        start(true);
        // A null body maps the path to nothing, so the server answers 404 and the download fails.
        bridge().imgClicked(serve("/missing.jpg", null));

        press(R.id.download);
        runTasks();

        Notification failed = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Download failed.", failed.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((failed.flags & Notification.FLAG_ONGOING_EVENT) == 0);
        assertEquals("Something went wrong, Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedHalfOfPairPostsDownloadFailedAndClearsPair() {
        start(true);
        bridge().videoClicked();
        // The audio half gets a 404. The pair then fails as a whole, its statuses and temp path
        // are reset, and nothing is saved.
        browse(R.id.instagramWebview, "https://www.instagram.com/p/post/", serve("/v.mp4", new byte[]{1}), serve("/gone.mp4", null));
        later(5000);

        press(R.id.download);
        int id = Utills.mergedVideoNotificationID;
        runTasks();

        assertEquals("Download failed.", notificationText(id));
        assertEquals(0, Utills.tempVideoDownloadStatus);
        assertEquals(0, Utills.tempAudioDownloadStatus);
        assertEquals("", Utills.tempVideoFilePath);
        assertEquals(0, saved(Utills.instagramVideosDirectory).length);
    }

    @Test
    public void mergeThatFfmpegRejectsPostsDownloadFailed() {
        start(true);
        bridge().videoClicked();
        // These single bytes are not media, so ffmpeg exits with an error and the merge reports
        // failure with no Open or Share actions.
        browse(R.id.instagramWebview, "https://www.instagram.com/p/post/", serve("/v.mp4", new byte[]{1}), serve("/a.mp4", new byte[]{2}));
        later(5000);

        press(R.id.download);
        int id = Utills.mergedVideoNotificationID;
        runTasks();

        assertEquals("Download failed.", notificationText(id));
        assertNull(shadowOf(notifications()).getNotification(id).actions);
        assertEquals(0, saved(Utills.instagramTempDirectory).length);
        // A failed merge also clears the temp directory and resets the audio status to 0, so a new
        // pair can start.
        assertEquals(0, Utills.tempAudioDownloadStatus);
    }

    @Test
    public void noNetworkShowsToastAndDownloadsNothing() {
        start(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the press stops at the toast, before any notification or file.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        bridge().imgClicked(serve("/photo.jpg", new byte[]{7}));

        press(R.id.download);
        runTasks();

        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved(Utills.instagramImagesDirectory).length);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void backKeyGoesBackInWebViewThenLeaves() {
        start(true);
        press(R.id.twitterButton);
        WebView webView = activity.findViewById(R.id.twitterWebview);
        // Two history entries: the first back goes back one, which leaves canGoBack false, so the
        // second back finishes the activity.
        shadowOf(webView).pushEntryToHistory("https://www.twitter.com");
        shadowOf(webView).pushEntryToHistory("https://twitter.com/someone");

        // A real WebView's provider hands the key to its OnKeyListener; Robolectric has none.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(webView, "getListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The listener consumes the back key both times, both going back and finishing.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }
}
