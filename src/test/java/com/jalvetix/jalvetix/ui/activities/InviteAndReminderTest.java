/*
 * Drives the app through Robolectric to check two flows. In the first, a deal page that goes to
 * the background starts CheckService with a reminder intent, and the service posts a notification
 * unless the page comes back first. In the second, the drawer's contacts, Facebook and WhatsApp
 * rows open SeleccionaunamigoActivity with an index extra and end in a share that carries the
 * sponsor link. Each test builds Home, reaches its screen by tapping, then follows the intents the
 * app starts. The helpers fake the device around the app: installed packages, the running-task
 * list the activity manager reports, and a contacts provider. sendToBackground has to run before
 * the service is built, because the service is created from the intent it returns.
 */
package com.jalvetix.jalvetix.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.push.PushRecieverActivity;
import com.jalvetix.jalvetix.ui.adapters.LayoutAdapter;
import com.jalvetix.ui.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The reminder of a deal left in the background (CheckService, J41) and the invitation of friends
 * (SeleccionaunamigoActivity, J36), from where the app starts them.
 */
public class InviteAndReminderTest extends AppTest {

    // ---- J41: the reminder ----

    @Test
    public void aDealPageLeftInTheBackgroundRemindsOfTheDeal() throws Exception {
        // Home in Madrid must list deal 5502 among its best sellers; openBestSeller taps it and
        // hands back the deal page, already set up and settled.
        ActivityController<DetalleDealActivity> deal = openBestSeller(homeInMadrid());
        // The user leaves as soon as the page shows, before its detail has come.
        Intent reminder = sendToBackground(deal);
        // The reminder intent is the one the stopped page started. Its type extra must be 1, and
        // the fallback of 0 makes a missing extra fail the check.
        assertEquals(1, reminder.getIntExtra("type", 0));
        // The sku that the backend gives the smartwatch; the deal is in the shopping store.
        String sku = "JVX-5502";
        // The pending deal is stored in the app's preferences as DEAL/, then the sku, then /155.
        // The end of this test checks that the value is gone once the notification exists.
        assertEquals("DEAL/" + sku + "/155", prefs().getString("dealtopush", null));

        // Android runs the service; the user stays away for half an hour.
        Robolectric.buildService(CheckService.class, reminder).create().startCommand(0, 1);
        // Moving the main looper's clock forward thirty minutes runs any delayed work that falls
        // due in that span; the notification must exist afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));

        // The notification is looked up by id 1, so null here means nothing was posted under that
        // id.
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        // The saved intent is what the notification's PendingIntent launches:
        // PushRecieverActivity, with data such as <scheme_name>://sku?id=JVX-5502.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushRecieverActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(app.getString(R.string.scheme_name) + "://sku?id=" + sku, open.getDataString());
        // The saved deal is used once.
        assertNull(prefs().getString("dealtopush", null));
    }

    @Test
    public void comingBackBeforeTheReminderStopsIt() throws Exception {
        ActivityController<DetalleDealActivity> deal = openBestSeller(homeInMadrid());
        Intent reminder = sendToBackground(deal);
        ServiceController<CheckService> service = Robolectric.buildService(CheckService.class, reminder).create().startCommand(0, 1);
        // The start is the same as in the first test, but only ten of the thirty minutes pass
        // before the user returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));

        // The user comes back: the deal page's onResume stops the service, and Android destroys it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task(app.getPackageName())));
        deal.restart().resume();
        // The resumed page must have asked to stop CheckService; this takes the entry off the
        // shadow's stopped-service queue.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(CheckService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric does not tear a service down when it is stopped, so the test destroys it
        // before the clock moves again.
        service.destroy();

        // Thirty more minutes pass, well beyond the twenty left on the reminder, and still no
        // notification may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(0, shadowOf(notifications()).size());
    }

    // ---- J36: inviting friends ----

    @Test
    public void invitesPhoneContactsFromTheDrawer() throws Exception {
        // Four rows for three people: Alberto Gil appears twice with contact id 1 and two
        // addresses, and the rows are deliberately out of name order so the provider's sort is
        // exercised.
        phoneContacts(new String[][] {
                { "3", "Carlos Ruiz", "carlos@example.com" },
                { "1", "Alberto Gil", "alberto@example.com" },
                { "1", "Alberto Gil", "alberto.gil@example.org" },
                { "2", "Beatriz López", "bea@example.com" } });
        // The permission is granted before Home is built, so the contacts screen can query the
        // provider without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = homeLoggedIn();

        click(home.findViewById(R.id.agendalayout));
        Intent intent = waitForStarted(home, SeleccionaunamigoActivity.class);
        // The index extra picks the way to invite: 0 for contacts here, 1 for Facebook and 2 for
        // WhatsApp in the later tests. The default of -1 makes a missing extra fail.
        assertEquals(0, intent.getIntExtra("index", -1));
        SeleccionaunamigoActivity invite = follow(intent);
        ListView list = (ListView) invite.findViewById(R.id.llista);
        // Three names come from four rows, because both rows with contact id 1 show as a single
        // Alberto Gil; the provider's name sort yields Alberto, Beatriz, Carlos.
        assertEquals(Arrays.asList("Alberto Gil", "Beatriz López", "Carlos Ruiz"), names(list));

        // Alberto, Beatriz (then not Beatriz), Carlos.
        for (int row : new int[] { 0, 1, 1, 2 }) {
            shadowOf(list).performItemClick(row);
        }
        click(invite.findViewById(R.id.invitar));
        Intent mail = waitForShare(invite);
        assertArrayEquals(new String[] { "alberto@example.com", "carlos@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(sponsorLink()));
    }

    @Test
    public void facebookRowSharesTheSponsorLink() throws Exception {
        // Installing the Facebook package is the only setup before the check that its drawer row
        // is visible.
        installFacebook();
        HomeActivity home = homeLoggedIn();
        assertEquals(View.VISIBLE, home.findViewById(R.id.facebooklayout).getVisibility());

        click(home.findViewById(R.id.facebooklayout));
        Intent intent = waitForStarted(home, SeleccionaunamigoActivity.class);
        assertEquals(1, intent.getIntExtra("index", -1));
        SeleccionaunamigoActivity invite = follow(intent);
        // The Facebook row goes straight to a plain-text share through the chooser without listing
        // contacts, and the invite screen then finishes.
        Intent share = waitForShare(invite);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(sponsorLink()));
        assertTrue(invite.isFinishing());
    }

    @Test
    public void whatsappRowSendsTheSponsorLinkToWhatsapp() throws Exception {
        installWhatsapp();
        HomeActivity home = homeLoggedIn();
        // Visibility is asserted on the whatsappshare view, while the tap below goes to the
        // whatsapplayout row.
        assertEquals(View.VISIBLE, home.findViewById(R.id.whatsappshare).getVisibility());

        click(home.findViewById(R.id.whatsapplayout));
        Intent intent = waitForStarted(home, SeleccionaunamigoActivity.class);
        assertEquals(2, intent.getIntExtra("index", -1));
        SeleccionaunamigoActivity invite = follow(intent);
        // This share is not wrapped in a chooser, unlike in waitForShare, so the started intent is
        // read directly. It must name the contact picker that installWhatsapp registered.
        waitUntil("the share", () -> shadowOf(invite).peekNextStartedActivity() != null);
        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"), share.getComponent());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(sponsorLink()));
        assertTrue(invite.isFinishing());
    }

    @Test
    public void invitingWhileLoggedOutOnlyAsksToLogIn() throws Exception {
        installFacebook();
        installWhatsapp();
        // This Home has no logged-in user, but both apps are installed, so all three rows are
        // present.
        HomeActivity home = homeInMadrid();
        assertEquals(View.VISIBLE, home.findViewById(R.id.whatsappshare).getVisibility());
        for (int row : new int[] { R.id.agendalayout, R.id.facebooklayout, R.id.whatsapplayout }) {
            assertEquals(View.VISIBLE, home.findViewById(row).getVisibility());
            click(home.findViewById(row));
            // Settling lets the tap's alert dialog appear before it is read.
            settle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals(app.getString(R.string.menu_labelContactsAlertbody), shadowOf(alert).getMessage().toString());
            alert.dismiss();
            // Drains every intent Home started during the tap; any with a component must not be
            // SeleccionaunamigoActivity. Draining also leaves the queue empty for the next row.
            for (Intent next = shadowOf(home).getNextStartedActivity(); next != null; next = shadowOf(home).getNextStartedActivity()) {
                assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(SeleccionaunamigoActivity.class.getName()));
            }
        }
    }

    // ---- helpers ----

    /** The phone has the Facebook app, so the drawer shows its row. */
    private void installFacebook() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Only a PackageInfo carrying the package name is installed; no activities or resolve
        // entries come with it.
        shadowOf(app.getPackageManager()).installPackage(facebook);
    }

    /** The phone has WhatsApp among its text-share targets, so the drawer shows its row. */
    private void installWhatsapp() {
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        // The entry is registered for an ACTION_SEND text/plain intent, so queries for text-share
        // targets return it. Its activity name is the component the WhatsApp test expects on the
        // share.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsapp);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The deal page of the smartwatch (5502) among Home's best sellers, opened with a tap. */
    private ActivityController<DetalleDealActivity> openBestSeller(HomeActivity home) {
        RecyclerView sold = (RecyclerView) home.findViewById(R.id.homeVendidasViewPager);
        // The adapter's deals are read only once rows exist, since the list fills after the best
        // sellers load.
        waitUntil("the best sellers", () -> sold.getChildCount() > 0);
        int row = 0;
        // Linear search for product 5502; if it is missing, get throws IndexOutOfBoundsException
        // once row passes the end of the list.
        while (!((LayoutAdapter) sold.getAdapter()).getDeals().get(row).getProductId().equals("5502")) {
            row++;
        }
        // Scrolling and settling lay out the row, since findViewHolderForAdapterPosition returns
        // null for a position with no attached view.
        sold.scrollToPosition(row);
        settle();
        click(sold.findViewHolderForAdapterPosition(row).itemView);
        Intent intent = waitForStarted(home, DetalleDealActivity.class);
        // The started intent is replayed into a new controller. setup runs create, start and
        // resume and makes the page visible, so callers can later pause, stop or restart it.
        ActivityController<DetalleDealActivity> deal = Robolectric.buildActivity(DetalleDealActivity.class, intent).setup();
        settle();
        return deal;
    }

    /** Another app comes to the front and the deal page stops; the service it asked for. */
    private Intent sendToBackground(ActivityController<DetalleDealActivity> deal) {
        // The launcher package goes on top of the running tasks before the page stops.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task("com.android.launcher")));
        // Pause comes before stop, as in the real lifecycle, and the stop must leave CheckService
        // started.
        deal.pause().stop();
        // This consumes the queued service intent, which the caller reuses to build the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static ActivityManager.RunningTaskInfo task(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top activity is the package plus .Main; for example, com.android.launcher gives
        // com.android.launcher.Main.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        return task;
    }

    private String sponsorLink() {
        // The link is built on the local backend's PORT, and invitation texts must end with
        // exactly this string.
        return "http://localhost:" + PORT + "/pages/invita.html?ref=100001";
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated anew with a null convertView, and the name is read from its
            // nombrecontacto TextView.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nombrecontacto)).getText().toString());
        }
        return names;
    }

    /** The intent that the app hands to the share chooser. */
    private static Intent waitForShare(SeleccionaunamigoActivity from) {
        waitUntil("the share chooser", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is checked for ACTION_CHOOSER, then unwrapped: the share itself travels as
        // its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The phone's contacts provider, holding the given rows (contact id, name, e-mail). */
    private static void phoneContacts(String[][] rows) {
        // A provider registered under ContactsContract.AUTHORITY receives the app's contacts
        // queries. The selection, its arguments and the sort order are ignored.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // Only the Email content URI yields rows.
                if (!uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                    return null; // no photos
                }
                List<String[]> sorted = new ArrayList<>(Arrays.asList(rows));
                sorted.sort((a, b) -> a[1].compareTo(b[1]));
                MatrixCursor cursor = new MatrixCursor(projection);
                for (String[] row : sorted) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Email.CONTACT_ID) ? Long.valueOf(row[0])
                                : projection[i].equals(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME) ? row[1] : row[2];
                    }
                    cursor.addRow(values);
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                // Type lookups and writes answer null or 0 and change nothing.
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }
}
