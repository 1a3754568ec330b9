/*
 * Tests the experience models against the experiences CloudStandIn serves. fetch asks
 * ServerCommunicator.getExpAttributes for one experience by id. standInExperiences wraps six such
 * results as a "payloads" array and parses it with the experience manager's handleExpResponse.
 * only picks the first experience of a given class. The tests check the parsed fields, the type
 * lookup, the alert notification, and loading into web views and an image view. They also check
 * video playback by intent, by web view and by a YouTubePlayer, and the rebuild of experiences
 * sent through the did_complete_experiences broadcast. Each test logs in against a fresh
 * CloudStandIn and stops it afterwards.
 */
package com.jalbelor.footmarkssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalbelor.footmarkssdk.cloudservicehandler.ServerCommunicator;
import com.jalbelor.footmarkssdk.model.AlertExp;
import com.jalbelor.footmarkssdk.model.CustomExp;
import com.jalbelor.footmarkssdk.model.Experience;
import com.jalbelor.footmarkssdk.model.HtmlExp;
import com.jalbelor.footmarkssdk.model.ImageExp;
import com.jalbelor.footmarkssdk.model.UrlExp;
import com.jalbelor.footmarkssdk.model.VideoExp;
import com.jalbelor.footmarkssdk.responses.Response;
import com.jalbelor.footmarkssdk.utils.ExperienceType;
import com.jalbelor.footmarkssdk.utils.HTML5WebView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExperiencesTest {

    private CloudStandIn cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        context = TestSupport.loggedIn(cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private Response<JsonObject> fetch(String id) {
        List<Response<JsonObject>> answer = new ArrayList<>();
        // The query uses single quotes, which JsonParser.parseString accepts because it parses
        // leniently. answer.get(0) throws IndexOutOfBoundsException if the callback has not run by
        // the time getExpAttributes returns.
        new ServerCommunicator().getExpAttributes(JsonParser.parseString("{'experience':'" + id + "'}"), answer::add);
        return answer.get(0);
    }

    /** The stand-in's six experiences, parsed as a pulse answer's payloads. */
    private List<Experience> standInExperiences() {
        JsonArray payloads = new JsonArray();
        // The six ids give one experience of each subclass, in this fixed order.
        for (String id : new String[] {"exp-alert", "exp-html", "exp-url", "exp-image", "exp-video", "exp-custom"}) {
            payloads.add(fetch(id).getResult());
        }
        JsonObject response = new JsonObject();
        response.add("payloads", payloads);
        return JalbelorBase.getExperienceManager().handleExpResponse(response);
    }

    /**
     * Returns the first match in list order, so a second experience of the same class is never
     * reached. With no match it throws an AssertionError naming the class.
     */
    private static <T> T only(Class<T> type, List<Experience> exps) {
        for (Experience exp : exps) {
            if (type.isInstance(exp)) {
                return type.cast(exp);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void payloadsFromTheServerBecomeTypedExperiences() {
        List<Experience> exps = standInExperiences();

        // Six fetched payloads must yield six experiences, so none is dropped or merged during
        // parsing.
        assertEquals(6, exps.size());
        assertEquals("Welcome to the corner store", only(AlertExp.class, exps).getNotificationTitle());
        assertEquals("<h1>Menu</h1><p>Soup of the day</p>", only(HtmlExp.class, exps).getHtmlString());
        assertEquals("http://shop.example/hours", only(UrlExp.class, exps).getUrl());
        assertEquals("{\"points\": 2}", only(CustomExp.class, exps).getText());
        VideoExp video = only(VideoExp.class, exps);
        assertEquals("youtube", video.getContentProvider());
        assertEquals("http://shop.example/play.png", video.getVideoPlayPictureUrl());
        // returnExperienceOfType returns the same instance from the list, and null when no
        // experience has the type, as with passive here.
        assertSame(video, JalbelorBase.getExperienceManager().returnExperienceOfType(ExperienceType.ExperienceTypeVideo, exps));
        assertNull(JalbelorBase.getExperienceManager().returnExperienceOfType(ExperienceType.ExperienceTypePassive, exps));
        // An unknown id comes back as a response with a null result.
        assertNull(fetch("exp-missing").getResult());
    }

    @Test
    public void typeStringsMatchWithoutCaseAndFallBackToCustom() {
        // The lookup ignores case, so "HTML" gives html. Both an unknown string and null fall back
        // to custom, not to unknown.
        assertEquals(ExperienceType.ExperienceTypeHtml, Experience.getExpTypeForString("HTML"));
        assertEquals(ExperienceType.ExperienceTypeCustom, Experience.getExpTypeForString("hologram"));
        assertEquals(ExperienceType.ExperienceTypeCustom, Experience.getExpTypeForString(null));
    }

    @Test
    public void alertPostsANotification() {
        only(AlertExp.class, standInExperiences()).showAlert();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // showAlert's notification is looked up under id 0. Its title and small icon must come
        // from the alert and the launcher drawable.
        Notification posted = shadowOf(manager).getNotification(0);
        assertEquals("Welcome to the corner store", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_launcher, posted.getSmallIcon().getResId());
    }

    @Test
    public void htmlAndUrlLoadIntoAWebView() {
        List<Experience> exps = standInExperiences();
        WebView webView = new WebView(context);

        only(HtmlExp.class, exps).presentHtmlInWebView(webView);
        // HTML is loaded through loadDataWithBaseURL and a URL through loadUrl. The shadow records
        // the last call of each kind, so one WebView can check both in turn.
        assertEquals("<h1>Menu</h1><p>Soup of the day</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        only(UrlExp.class, exps).presentUrlInWebView(webView);
        assertEquals("http://shop.example/hours", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void imageIsFetchedIntoTheView() throws Exception {
        // A 3x2 PNG is served from a loopback server on port 0, which picks any free port. A width
        // of 3 in the view shows the decoded bitmap arrived.
        Bitmap picture = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/poster.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            ImageExp image = new ImageExp(JsonParser.parseString("{'type':'image','content':{'url':'http://127.0.0.1:"
                    + server.getAddress().getPort() + "/poster.png'}}").getAsJsonObject());
            ImageView view = new ImageView(context);
            image.presentPictureInImageView(view);
            // waitFor polls for up to 5 s for the drawable, instead of checking right after the
            // call.
            TestSupport.waitFor("image", 5000, () -> view.getDrawable() != null);
            assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        } finally {
            // Stopping in finally frees the port even when the wait or the assertion fails.
            server.stop(0);
        }
    }

    /**
     * Builds a VideoExp from minimal JSON that holds only the type and the content URL.
     */
    private static VideoExp video(String url) {
        return new VideoExp(JsonParser.parseString("{'type':'video','content':{'url':'" + url + "'}}").getAsJsonObject());
    }

    @Test
    public void videoPlaysByIntentInAWebViewOrInTheAppsPlayer() {
        VideoExp video = only(VideoExp.class, standInExperiences());
        // With the application context, as its doc asks.
        video.playVideoUsingIntent(context);
        // The started activity is read from the application's shadow, the same context the intent
        // was started from.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(video.getVideoUrl(), started.getDataString());

        HTML5WebView webView = new HTML5WebView(context);
        video.presentVideo(webView);
        assertEquals(video.getVideoUrl(), shadowOf(webView).getLastLoadedUrl());

        List<String> player = new ArrayList<>();
        YouTubePlayer youTube = new YouTubePlayer() {
            @Override
            public void loadVideo(String videoId) {
                player.add("load " + videoId);
            }

            @Override
            public void cueVideo(String videoId) {
                player.add("cue " + videoId);
            }
        };
        // presentVideo with false cues the video instead of loading it, as the "cue abc123" entry
        // below shows.
        video.presentVideo(youTube);
        video("https://youtu.be/abc123?t=4").presentVideo(youTube, false);
        video("http://www.youtube.com/embed/xyz_9#top").presentVideo(youTube);
        video("http://www.youtube.com/v/v1v1&hl=en").presentVideo(youTube);
        video("http://www.youtube.com/u/w/user42").presentVideo(youTube);
        video("http://vimeo.com/12345").presentVideo(youTube);
        // Each entry shows the id taken from one URL form. The served video gives its watch URL's
        // v value, youtu.be drops the query, embed drops the fragment, /v/ stops at "&", and /u/w/
        // gives the last path segment. A URL from another site loads null.
        assertEquals(List.of("load dQw4w9WgXcQ", "cue abc123", "load xyz_9", "load v1v1", "load user42", "load null"), player);
    }

    @Test
    public void receiverRebuildsEachExperienceAsItsSubclass() throws Exception {
        // Recorder only receives did_complete_experiences, which the beacon manager broadcasts for
        // the given beacon.
        TestSupport.Recorder app = new TestSupport.Recorder();
        context.registerReceiver(app, new android.content.IntentFilter("com.footmarkssdk.did_complete_experiences"));
        FMBeacon beacon = new FMBeacon();
        beacon.setMacAddress("a0e6f8000001");
        JalbelorBase.getFmBeaconManager().didCompleteExperiences(beacon, standInExperiences());
        // The experiences arrive through a broadcast, so the test polls until all six have been
        // rebuilt.
        TestSupport.waitFor("experiences", 5000, () -> app.experiences.size() == 6);

        assertEquals("http://shop.example/hours", only(UrlExp.class, app.experiences).getUrl());
        assertEquals("<h1>Menu</h1><p>Soup of the day</p>", only(HtmlExp.class, app.experiences).getHtmlString());
        // The video URL keeps its full query, t included, through the broadcast round trip.
        assertEquals("http://www.youtube.com/watch?v=dQw4w9WgXcQ&t=10", only(VideoExp.class, app.experiences).getVideoUrl());
        assertEquals("{\"points\": 2}", only(CustomExp.class, app.experiences).getText());
        assertEquals(ExperienceType.ExperienceTypeAlert, only(AlertExp.class, app.experiences).getType());
        // The image experience is only checked to be present; only throws if it is missing.
        only(ImageExp.class, app.experiences);
    }
}
