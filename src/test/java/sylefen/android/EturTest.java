/*
 * Robolectric tests that call the sylefen SDK the way the app does, against the backend
 * replacement's /etur/v0/ endpoints: opening, updating and closing sessions, tracking events,
 * fetching recommendations, and tracking the device in the background through the Worker service.
 * The SDK keeps the current session id in the default SharedPreferences, and the tests read that
 * id to look the session up on the backend. SDK callbacks are asynchronous, so each result lands
 * in an Outcome or in a one-slot array, and await or recommend polls until it is filled. The setup
 * resets the LocalBroadcastManager singleton before each test, and static Configuration values are
 * put back after each one.
 */
package sylefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import sylefen.android.classes.Event;
import sylefen.android.classes.EventId;
import sylefen.android.classes.ExternalProfile;
import sylefen.android.classes.Geo;
import sylefen.android.classes.Item;
import sylefen.android.classes.ItemType;
import sylefen.android.classes.RecommendationKind;
import sylefen.android.classes.Recommendations;
import sylefen.android.classes.http.handlers.RecommendationsHandler;
import sylefen.android.classes.http.handlers.ResponseHandler;

/**
 * The sylefen SDK called as the app calls it (EturUtils, MyApplication.runEturTracker), against
 * the backend replacement's /etur/v0/ endpoints.
 */
public class EturTest extends AppTest {

    /** What an SDK call reported: "done" or its error. */
    private static class Outcome extends ResponseHandler {
        /**
         * Stays null until the SDK calls back; await polls until it is non-null.
         */
        String result;

        @Override
        public void onDone() {
            // "done" is the value tests compare against to detect success.
            result = "done";
        }

        @Override
        public void onError(String error) {
            // The SDK's message is stored as it is, so tests can match its text, e.g. with
            // startsWith("Close Session ERROR").
            result = error;
        }
    }

    private String apiKey;
    private SharedPreferences prefs;
    private Activity activity;

    @Before
    public void setUpSdk() throws Exception {
        // LocalBroadcastManager keeps the application of the first test that used it; the SDK's
        // broadcasts must reach this test's.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // The app's own key, so the calls go out exactly as the app sends them.
        apiKey = ((MyApplication) app).getApiKey();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A plain activity, set up through its lifecycle, serves as the context for the SDK calls
        // that take an Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreSdkSettings() {
        // Static settings outlive a test under Robolectric.
        Configuration.BACKGROUND_WORK_TIME = 60;
        Configuration.MONITOR_LIST_SIZE = 20;
    }

    @Test
    public void opensUpdatesAndClosesASession() throws Exception {
        // Before a login, EturUtils.upsertSession sends the provider id alone.
        assertEquals("done", await(upsert(profile(null))));
        // The SDK stores the id of the open session under this key; the backend's record is looked
        // up by it.
        String id = prefs.getString(Configuration.ETUR_PRF_SESSIONID, null);
        JsonObject session = backend.etur.session(id);
        assertTrue(session.get("open").getAsBoolean());
        assertEquals(0, session.get("type").getAsInt());
        assertEquals(app.getString(R.string.etur_provider), session.getAsJsonObject("profile").get("providerId").getAsString());

        // After the login the same session gets the user's profile.
        User user = WSManager.getInstance().loginUser("ana.garcia@example.com", "Jalvetix1", true, activity);
        assertEquals("done", await(upsert(profile(user))));
        // The id is unchanged, so the upsert updated the open session instead of opening another
        // one.
        assertEquals(id, prefs.getString(Configuration.ETUR_PRF_SESSIONID, null));
        JsonObject profile = backend.etur.session(id).getAsJsonObject("profile");
        assertEquals("ana.garcia@example.com", profile.get("email").getAsString());
        assertEquals("100001", profile.get("userName").getAsString());

        Outcome closed = new Outcome();
        Session.close(activity, apiKey, closed);
        assertEquals("done", await(closed));
        // Closing removes the stored id, which is what makes the next upsert open a new session.
        assertNull(prefs.getString(Configuration.ETUR_PRF_SESSIONID, null));
        assertFalse(backend.etur.session(id).get("open").getAsBoolean());

        // EturUtils.closeSession opens the next one at once: a new session.
        assertEquals("done", await(upsert(profile(user))));
        String next = prefs.getString(Configuration.ETUR_PRF_SESSIONID, null);
        // A fresh id shows that a new session was opened rather than the closed one reused.
        assertNotEquals(id, next);
        assertTrue(backend.etur.session(next).get("open").getAsBoolean());
    }

    @Test
    public void tracksEventsInTheSession() {
        String id = openSession();
        // As EturUtils.trackEvent does when a deal page shows deal 1011.
        Outcome tracked = track(new Tracker(app, apiKey), EventId.view, ItemType.item, "1011");
        assertEquals("done", await(tracked));

        // Exactly one event, because the session was opened with none.
        JsonArray events = backend.etur.session(id).getAsJsonArray("events");
        assertEquals(1, events.size());
        JsonObject event = events.get(0).getAsJsonObject();
        assertEquals("view", event.get("eventId").getAsString());
        assertEquals("item", event.get("itemType").getAsString());
        assertEquals("1011", event.getAsJsonArray("items").get(0).getAsJsonObject().get("itemId").getAsString());
        assertEquals(1, event.getAsJsonArray("items").get(0).getAsJsonObject().get("quantity").getAsInt());
        // The date is sent as a positive epoch number, taken from new Date() in track.
        assertTrue(event.get("date").getAsLong() > 0);
    }

    @Test
    public void recommendsDealsOfTheCategoryByWhatWasTracked() {
        openSession();
        // Deal 1001 (Italian cuisine, Madrid): the best sellers of its category on sale in Madrid,
        // its own subcategory first; the ended 1006 and Barcelona's 1101 are left out.
        assertEquals("1002,1005,1008", recommend("1001", 3));

        // The user opens the Japanese cuisine category: its deals come first.
        assertEquals("done", await(track(new Tracker(app, apiKey), EventId.view, ItemType.category, "2732")));
        // After a category view is tracked, its deals 1011 and 1012 rank first, and 1002 keeps the
        // remaining place.
        assertEquals("1011,1012,1002", recommend("1001", 3));
    }

    @Test
    public void tracksTheDeviceInTheBackgroundUntilStopped() {
        // Android starts and binds the Worker that the Tracker asks for (its start comes first).
        ServiceController<Worker> worker = Robolectric.buildService(Worker.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Worker.class), worker.get().onBind(null));
        MyApplication application = (MyApplication) app;
        application.runEturTracker();
        Tracker tracker = application.getTracker();
        // One-second runs with a buffer of two, so two runs fill the buffer within the test's
        // time.
        tracker.setBackgroundWorkTime(1);
        tracker.setMonitorsBufferSize(2);
        // getNextStartedService removes the start intent from the queue; startCommand then hands
        // it to the worker.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Worker.class.getName(), started.getComponent().getClassName());
        worker.withIntent(started).startCommand(0, 1);

        // The worker opens its own background session, stored under a separate key from the
        // foreground session.
        waitUntil("the background session", () -> prefs.getString(Configuration.ETUR_PRF_BACKGROUND_SESSIONID, null) != null);
        String id = prefs.getString(Configuration.ETUR_PRF_BACKGROUND_SESSIONID, null);
        Geo geo = new Geo();
        geo.latitude = 40.4168;
        geo.longitude = -3.7038;
        geo.date = System.currentTimeMillis();
        tracker.trackPosition(geo);
        // The second run fills the buffer of two and sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The buffer is stored as JSON; "[]" means the sent runs were removed after a successful
        // send.
        waitUntil("the sent runs to be dropped", () -> "[]".equals(prefs.getString(Configuration.ETUR_PRF_MONITOR_LIST_OBJECT, null)));
        JsonArray devices = backend.etur.session(id).getAsJsonArray("devices");
        assertEquals(2, devices.size());
        // The position is in the second device entry, the run that came after trackPosition.
        JsonObject position = devices.get(1).getAsJsonObject().getAsJsonArray("positions").get(0).getAsJsonObject();
        assertEquals(40.4168, position.get("latitude").getAsDouble(), 1e-9);
        assertEquals(-3.7038, position.get("longitude").getAsDouble(), 1e-9);

        // Stopped: no more runs are gathered or sent.
        tracker.stopMonitor();
        // Three more seconds would give several runs if the monitor were still going; the buffer
        // and the backend's device count stay as they were.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertEquals("[]", prefs.getString(Configuration.ETUR_PRF_MONITOR_LIST_OBJECT, null));
        assertEquals(2, backend.etur.session(id).getAsJsonArray("devices").size());
    }

    @Test
    public void eventsKeepTheirNonLatinText() {
        String id = openSession();
        // The id goes to the backend and back, so it must survive UTF-8 encoding in both
        // directions.
        assertEquals("done", await(track(new Tracker(app, apiKey), EventId.view, ItemType.item, "寿司-1011")));
        JsonObject event = backend.etur.session(id).getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("寿司-1011", event.getAsJsonArray("items").get(0).getAsJsonObject().get("itemId").getAsString());
    }

    @Test
    public void anEmptyOrNonJsonRecommendationsAnswerIsReportedAsAnError() {
        openSession();
        String[] bodies = { "", "<html>Service unavailable</html>" };
        // A one-element array lets the handler lambda advance the counter; each call serves the
        // next body in order.
        int[] calls = { 0 };
        backend.addContext("/etur/v0/get_recommendations", ex -> {
            byte[] body = bodies[calls[0]++].getBytes(StandardCharsets.UTF_8);
            // In com.sun.net.httpserver a length of -1 means no body at all, so the empty case
            // sends no content; a length of 0 would mean a chunked body.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        for (String body : bodies) {
            // The body is the failure label, so a failing case shows which answer was mishandled.
            assertEquals(body, "error: Error getting recommendations: Malformed response", recommend("1001", 3));
        }
    }

    @Test
    public void aWorkerBoundBeforeItsStartCommandRuns() {
        ServiceController<Worker> worker = Robolectric.buildService(Worker.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Worker.class), worker.get().onBind(null));
        ((MyApplication) app).runEturTracker();
        // Android connects the binding, which hands the worker the GPS providers, before the start.
        shadowOf(Looper.getMainLooper()).idle();
        worker.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        waitUntil("the background session", () -> prefs.getString(Configuration.ETUR_PRF_BACKGROUND_SESSIONID, null) != null);
        ((MyApplication) app).getTracker().stopMonitor();
    }

    @Test
    public void withoutALiveSessionCallsFailAndTheNextUpsertOpensANewOne() {
        // A new Tracker with no upsert yet, so no session exists.
        Tracker tracker = new Tracker(app, apiKey);
        // No session yet: the SDK does not call the server.
        assertEquals(Configuration.LOG_NOT_UPSERTED, await(track(tracker, EventId.view, ItemType.item, "1011")));
        // Recommendations fail the same way, with the message prefixed by recommend.
        assertEquals("error: " + Configuration.LOG_NOT_UPSERTED, recommend("1001", 3));

        // The server forgets the session (it restarts with fresh state).
        String id = openSession();
        backend.stop();
        // The backend restarts on the same port with empty state, so the stored session id is
        // unknown to it.
        backend = BackendServer.start(PORT);
        assertTrue(await(track(tracker, EventId.view, ItemType.item, "1011")).startsWith("Track Events ERROR"));
        assertTrue(recommend("1001", 3).startsWith("error: Error getting recommendations"));

        // EturUtils.closeSession: the close fails, and the upsert that follows opens a new session.
        Outcome closed = new Outcome();
        Session.close(activity, apiKey, closed);
        // The close fails against the fresh server, but the next upsert still opens a new session.
        assertTrue(await(closed).startsWith("Close Session ERROR"));
        assertEquals("done", await(upsert(profile(null))));
        String next = prefs.getString(Configuration.ETUR_PRF_SESSIONID, null);
        assertNotEquals(id, next);
        assertNotNull(backend.etur.session(next));
    }

    // ---- the SDK called as EturUtils calls it ----

    /** The profile that EturUtils.upsertSession sends for the user (null: logged out). */
    private ExternalProfile profile(User user) {
        // Only the provider id is always set; a null user sends nothing more.
        ExternalProfile profile = new ExternalProfile();
        profile.setProviderId(app.getString(R.string.etur_provider));
        if (user != null) {
            profile.setEmail(user.getMail());
            profile.setName(user.getName());
            profile.setUserId(user.getId());
            profile.setUserName(user.getMemberId());
        }
        return profile;
    }

    private Outcome upsert(ExternalProfile profile) {
        Outcome outcome = new Outcome();
        Session.upsert(activity, apiKey, profile, null, outcome);
        return outcome;
    }

    private String openSession() {
        // Asserting "done" here makes every test that needs a session fail early if opening one
        // fails.
        assertEquals("done", await(upsert(profile(null))));
        return prefs.getString(Configuration.ETUR_PRF_SESSIONID, null);
    }

    /** One event of one item, as EturUtils.trackEvent sends it. */
    private Outcome track(Tracker tracker, EventId eventId, ItemType itemType, String itemId) {
        Item item = new Item();
        item.itemId = itemId;
        // Quantity 1 is the value checked on the backend's record.
        item.quantity = 1;
        List<Event> events = new ArrayList<>();
        events.add(new Event(eventId, itemType, Collections.singletonList(item), new Date()));
        Outcome outcome = new Outcome();
        tracker.trackEvent(app, apiKey, events, outcome);
        return outcome;
    }

    /**
     * Blocks the test until either callback has set a result.
     */
    private static String await(Outcome outcome) {
        waitUntil("the SDK's answer", () -> outcome.result != null);
        return outcome.result;
    }

    /** RecommendationsViewer.get's answer: the recommended ids ("1002,1005"), or "error: " and the error. */
    private String recommend(String itemId, int total) {
        // A one-slot array so that the anonymous handler can hand its answer back.
        final String[] answer = new String[1];
        RecommendationsViewer.get(app, apiKey, RecommendationKind.item, new RecommendationsHandler() {
            @Override
            public void onDone(Recommendations recommendations) {
                StringBuilder ids = new StringBuilder();
                for (Item item : recommendations.items) {
                    // Joins the ids with commas, with no leading comma: items 1002 and 1005 give
                    // "1002,1005".
                    ids.append(ids.length() == 0 ? "" : ",").append(item.itemId);
                }
                answer[0] = ids.toString();
            }

            @Override
            public void onError(String error) {
                answer[0] = "error: " + error;
            }
        }, itemId, total);
        // The SDK answers asynchronously; polling until answer[0] is set covers both success and
        // error.
        waitUntil("the recommendations", () -> answer[0] != null);
        return answer[0];
    }
}
