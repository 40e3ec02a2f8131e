/*
 * Robolectric tests that drive the app's support screens from the home activity: notification
 * preferences, the contact form, drawer pages built from CMS blocks or URLs, and the legal
 * conditions viewer. Each test taps real views, waits for the activity that the tap starts or for
 * an asynchronous answer, and then checks the result through Robolectric shadows: shown dialogs,
 * started intents and the last content a WebView loaded. Drawer rows act after a delay, so they go
 * through tapDrawerRow, which also advances the main looper. The notification test depends on the
 * order of its steps, because each visit reads back what the previous visit stored.
 */
package com.jalvetix.jalvetix.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.CondicionesActivity;
import com.jalvetix.jalvetix.ui.activities.MenuOptionWebViewActivity;
import com.jalvetix.jalvetix.ui.activities.NotificacionesActivity;
import com.jalvetix.ui.activities.HomeActivity;
import com.melvarel.sdk.SMManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class SupportTest extends AppTest {

    /** A tap on a drawer row; the rows act 150 ms later, once the drawer has started closing. */
    private static void tapDrawerRow(View row) {
        // Idling 200 ms leaves 50 ms of margin over the row's delay; without the idle, the next
        // lookup would still see the screen as it was before the tap.
        click(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * getChildAt indexes laid-out child views, not adapter positions, so a position is only valid
     * while that row is on screen; all six rows are laid out in these tests.
     */
    private static CheckBox categoryBox(ListView list, int position) {
        return (CheckBox) list.getChildAt(position).findViewById(R.id.disclosure_img);
    }

    // J31
    @Test
    public void notificationChoicesAreKeptForTheNextVisit() throws Exception {
        HomeActivity home = homeInMadrid();
        click(home.findViewById(R.id.notificacionesMenuLayout));
        NotificacionesActivity prefs = follow(waitForStarted(home, NotificacionesActivity.class));
        ListView list = (ListView) prefs.findViewById(R.id.llista);
        // Six categories; the loops below rely on this count as their bound.
        assertEquals(6, list.getCount());
        click(prefs.findViewById(R.id.checksi));
        // Every category on, then Restaurantes (the first row) off.
        click(list.getChildAt(0).findViewById(R.id.clicable));
        // Lets the row's click handler finish before the check boxes are read.
        settle();
        assertFalse(categoryBox(list, 0).isChecked());
        assertTrue(categoryBox(list, 1).isChecked());
        // The back press finishes this instance, so the next visit has to read the choices from
        // storage rather than from this activity.
        prefs.onBackPressed();
        assertTrue(prefs.isFinishing());

        // A fresh NotificacionesActivity is started from home, so whatever it shows was restored
        // from the stored choices.
        click(home.findViewById(R.id.notificacionesMenuLayout));
        NotificacionesActivity again = follow(waitForStarted(home, NotificacionesActivity.class));
        ListView list2 = (ListView) again.findViewById(R.id.llista);
        assertTrue(((CheckBox) again.findViewById(R.id.checksi)).isChecked());
        assertFalse(categoryBox(list2, 0).isChecked());
        for (int i = 1; i < 6; i++) {
            assertTrue("row " + i, categoryBox(list2, i).isChecked());
        }

        // "No" turns every category off, the SDK's notifications too, and is kept as well.
        click(again.findViewById(R.id.checkno));
        // The "No" choice also reaches the SDK singleton, not just the screen.
        assertFalse(SMManager.getInstance().areNotificationsEnabled());
        again.onBackPressed();
        click(home.findViewById(R.id.notificacionesMenuLayout));
        NotificacionesActivity third = follow(waitForStarted(home, NotificacionesActivity.class));
        ListView list3 = (ListView) third.findViewById(R.id.llista);
        assertTrue(((CheckBox) third.findViewById(R.id.checkno)).isChecked());
        assertFalse(((CheckBox) third.findViewById(R.id.checksi)).isChecked());
        for (int i = 0; i < 6; i++) {
            assertFalse("row " + i, categoryBox(list3, i).isChecked());
        }
    }

    // J33
    @Test
    public void contactFormSendsTheMessageAndSupportCanBeCalled() throws Exception {
        HomeActivity home = homeInMadrid();
        // The contact row is nested inside the account layout, and the form opens inside home
        // rather than as a new activity, so its views are looked up on home.
        tapDrawerRow(home.findViewById(R.id.micuentalayout).findViewById(R.id.atencionclientelayout));
        TextView reason = (TextView) home.findViewById(R.id.contactoMotivoSelector);
        assertEquals("Consulta sobre una compra", reason.getText().toString());
        click(reason);
        // Item 1 is the second reason in the picker dialog; choosing it replaces the default
        // reason shown above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Problema con un cupón", reason.getText().toString());

        click(home.findViewById(R.id.contactoTelefonoText));
        // getNextStartedActivity removes the intent from the queue, so it can be read only once.
        // ACTION_DIAL opens the dialer with the number filled in instead of placing a call.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:900000000", dial.getDataString());

        type(home, R.id.mail, "luis@example.com");
        type(home, R.id.missatge, "No encuentro mi cupón");
        click(home.findViewById(R.id.iniciar));
        String exit = home.getString(R.string.contact_exit);
        // The send returns asynchronously, so the test polls the latest alert until it shows the
        // confirmation text.
        waitUntil("the confirmation", () -> exit.equals(alertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After the confirmation is accepted, the home categories are visible again.
        assertTrue(isShown(home.findViewById(R.id.homeCategoria1)));
    }

    @Test
    public void contactFormWantsAMailAndAText() throws Exception {
        HomeActivity home = homeInMadrid();
        tapDrawerRow(home.findViewById(R.id.micuentalayout).findViewById(R.id.atencionclientelayout));
        type(home, R.id.missatge, "Hola");
        click(home.findViewById(R.id.iniciar));
        // With only a message typed, the mail check fails first.
        assertEquals(home.getString(R.string.login_emailerror), alertMessage());
        // Dismissed so that the error does not stay shown during the next attempt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(home, R.id.mail, "luis@example.com");
        type(home, R.id.missatge, "");
        // The dialog count is taken before the tap, so the assertion below measures only the
        // dialogs this tap opens: the error alone adds 1, and a started send would add its
        // progress dialog as well.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(home.findViewById(R.id.iniciar));
        assertEquals(home.getString(R.string.contacto_messageerror), alertMessage());
        // Only the error shows: no sending (its progress dialog) starts.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aContactMessageLeftWhileItIsSentEndsWithoutTheScreen() throws Exception {
        HomeActivity home = homeInMadrid();
        tapDrawerRow(home.findViewById(R.id.micuentalayout).findViewById(R.id.atencionclientelayout));
        type(home, R.id.mail, "luis@example.com");
        type(home, R.id.missatge, "No encuentro mi cupón");
        // The user leaves while the message is still being sent; the home content must still be on
        // screen afterwards.
        sendAndGoBack(home);
        assertTrue(isShown(home.findViewById(R.id.homeCategoria1)));
    }

    // J34
    @Test
    public void drawerCmsPageShowsTheBlock() throws Exception {
        HomeActivity home = homeInMadrid();
        ViewGroup options = (ViewGroup) home.findViewById(R.id.menuDinamicLayout);
        // The drawer holds three options built from the backend's menu: the first is a CMS page,
        // the third a URL page.
        assertEquals(3, options.getChildCount());
        tapDrawerRow(options.getChildAt(0));
        MenuOptionWebViewActivity page = follow(waitForStarted(home, MenuOptionWebViewActivity.class));
        WebView web = (WebView) page.findViewById(R.id.menuOptionWebView);
        // The CMS block arrives asynchronously and is loaded with loadDataWithBaseURL, so the test
        // polls until the WebView has received it.
        waitUntil("the FAQ", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Preguntas frecuentes"));
        click(page.findViewById(R.id.menuOptionsClose));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aCmsPageThatCannotLoadCloses() {
        // With the backend down, the CMS request for "faq" fails and the page has nothing to show.
        backend.stop();
        MenuOptionWebViewActivity page = launch(MenuOptionWebViewActivity.class,
                new Intent(app, MenuOptionWebViewActivity.class).putExtra(MenuOptionWebViewActivity.CMS_METHOD, "faq"));
        // The activity closes itself when the load fails; the test waits for isFinishing instead
        // of checking it straight away.
        waitUntil("the page to close", page::isFinishing);
    }

    @Test
    public void drawerUrlOptionLoadsThePage() throws Exception {
        HomeActivity home = homeInMadrid();
        ViewGroup options = (ViewGroup) home.findViewById(R.id.menuDinamicLayout);
        tapDrawerRow(options.getChildAt(2));
        MenuOptionWebViewActivity page = follow(waitForStarted(home, MenuOptionWebViewActivity.class));
        WebView web = (WebView) page.findViewById(R.id.menuOptionWebView);
        // URL options are loaded with loadUrl, pointing at the local backend's port 18080.
        assertEquals("http://localhost:18080/pages/invita.html", shadowOf(web).getLastLoadedUrl());
    }

    // J35
    @Test
    public void legalConditionsOpenFromTheRegisterForm() throws Exception {
        HomeActivity home = homeInMadrid();
        tapDrawerRow(home.findViewById(R.id.registrolayout));
        // The accept link of the register form opens the conditions screen.
        click(home.findViewById(R.id.acepto));
        CondicionesActivity legal = follow(waitForStarted(home, CondicionesActivity.class));
        WebView web = (WebView) legal.findViewById(R.id.condiciones);
        assertEquals("file:///android_asset/legales.html", shadowOf(web).getLastLoadedUrl());
        // The legal page has no title bar text.
        assertFalse(isShown(legal.findViewById(R.id.texte)));
        click(legal.findViewById(R.id.closex));
        assertTrue(legal.isFinishing());
    }

    @Test
    public void conditionsTextPicksWhatIsShown() throws Exception {
        // The "insurance" prefix selects the bundled Spanish insurance asset; the HTML after the
        // prefix is not loaded.
        CondicionesActivity insurance = launch(CondicionesActivity.class,
                new Intent(app, CondicionesActivity.class).putExtra("text", "insurance<p>Cubre cancelaciones</p>"));
        assertEquals("file:///android_asset/insurance_spanish.html",
                shadowOf((WebView) insurance.findViewById(R.id.condiciones)).getLastLoadedUrl());

        // With the "info999" prefix, the prefix is dropped, the rest is loaded as data and the
        // information title is shown. Worked example: "ñ" becomes &#241; and "%" becomes &#37;.
        CondicionesActivity info = launch(CondicionesActivity.class,
                new Intent(app, CondicionesActivity.class).putExtra("text", "info999<p>Año nuevo: 50% menos</p>"));
        // Loaded as it is: the '#' of the entities doesn't cut the page short.
        assertEquals("<p>A&#241;o nuevo: 50&#37; menos</p>",
                shadowOf((WebView) info.findViewById(R.id.condiciones)).getLastLoadDataWithBaseURL().data);
        assertEquals(info.getString(R.string.detallecupon_titleInformacion),
                ((TextView) info.findViewById(R.id.texte)).getText().toString());

        // Text without a prefix is treated as coupon conditions: "á" becomes &#225;, and the title
        // view stays visible.
        CondicionesActivity coupon = launch(CondicionesActivity.class,
                new Intent(app, CondicionesActivity.class).putExtra("text", "<p>Válido de lunes a jueves</p>"));
        assertEquals("<p>V&#225;lido de lunes a jueves</p>",
                shadowOf((WebView) coupon.findViewById(R.id.condiciones)).getLastLoadDataWithBaseURL().data);
        assertTrue(isShown(coupon.findViewById(R.id.texte)));
    }
}
