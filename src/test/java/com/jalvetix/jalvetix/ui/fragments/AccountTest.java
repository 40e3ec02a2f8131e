/*
 * Tests for logging in, registering, recovering the password and logging out, run through the real
 * screens. Each test starts from a screen built by shared helpers such as homeInMadrid,
 * homeLoggedIn or checkoutLogin, then acts through view ids. It then waits for the asynchronous
 * answer with waitUntil, and settle lets the main looper finish the UI work that answer posted.
 * Outcomes are read from AppConfig's user, the saved preferences, the drawer layouts and the
 * TagManager data layer. Screens opened from checkout are judged by their result code: 888 with
 * "ok" in the "result" extra means the login succeeded.
 */
package com.jalvetix.jalvetix.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tagmanager.TagManager;
import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.CondicionesActivity;
import com.jalvetix.jalvetix.ui.activities.CrearCuentaActivity;
import com.jalvetix.jalvetix.ui.activities.IdentificateActivity;
import com.jalvetix.jalvetix.ui.activities.RecuperarPasswordActivity;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.ui.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** J23 to J26: log in, register, recover the password, log out. */
public class AccountTest extends AppTest {

    @Test
    public void logInFromTheDrawer() {
        HomeActivity home = homeInMadrid();
        drawerRow(home, R.id.identificatelayout);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
        type(home, R.id.email_edit, ANA);
        type(home, R.id.password_edit, ANA_PASSWORD);
        click(home.findViewById(R.id.iniciar));
        // waitUntil polls until the login has set the user, and settle then runs the UI work the
        // login posted. Without settle, the fragment and header checks below could still see the
        // login form.
        waitUntil("the login", () -> AppConfig.getInstance().getUser() != null);
        settle();

        assertEquals("100001", AppConfig.getInstance().getUser().getMemberId());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertEquals("¡Hola Ana!", text(home, R.id.texusername));
        assertEquals(View.VISIBLE, home.findViewById(R.id.micuentaloguedlayout).getVisibility());
        assertEquals(ANA, prefs().getString("email", ""));
        assertEquals(ANA_PASSWORD, prefs().getString("password", ""));
        // A successful login pushes the member id into the data layer under "id", the same id
        // AppConfig holds.
        assertEquals("100001", TagManager.getInstance(app).getDataLayer().get("id"));
        // A login is no new registration.
        assertFalse(registrationLeadTracked());
    }

    @Test
    public void logInFromCheckoutAnswers888() {
        // With "compra" set, the screen behaves as checkout's login: on success it finishes with
        // 888 instead of opening Home.
        IdentificateActivity login = checkoutLogin();
        logInAsAna(login);

        assertEquals(888, shadowOf(login).getResultCode());
        assertEquals("ok", shadowOf(login).getResultIntent().getStringExtra("result"));
        assertEquals("100001", AppConfig.getInstance().getUser().getMemberId());
        assertEquals(ANA, prefs().getString("email", ""));
        assertFalse(registrationLeadTracked());
    }

    @Test
    public void theSavedLoginLogsInAgainAtStart() {
        // No form is filled here, so the user below can only come from the email and password an
        // earlier login saved.
        HomeActivity home = homeLoggedIn();

        assertEquals("100001", AppConfig.getInstance().getUser().getMemberId());
        assertEquals("¡Hola Ana!", text(home, R.id.texusername));
        assertFalse(registrationLeadTracked());
    }

    @Test
    public void registerFromTheDrawerThenLoggedIn() throws Exception {
        HomeActivity home = homeInMadrid();
        drawerRow(home, R.id.registrolayout);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RegisterFragment);

        // The terms link shows the legal text.
        click(home.findViewById(R.id.acepto));
        CondicionesActivity legal = follow(waitForStarted(home, CondicionesActivity.class));
        // The terms link loads a page bundled in the app's assets, not a remote page.
        assertEquals("file:///android_asset/legales.html", shadowOf((WebView) legal.findViewById(R.id.condiciones)).getLastLoadedUrl());

        // The two passwords match and the terms box is ticked, so registration passes the screen's
        // own checks and reaches the backend.
        fillRegister(home, "marta.lopez@example.com", "Secreto9", "Secreto9");
        click(home.findViewById(R.id.crearcuenta));
        waitUntil("the new account's login", () -> AppConfig.getInstance().getUser() != null);
        settle();

        assertEquals("Marta", AppConfig.getInstance().getUser().getName());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertEquals("¡Hola Marta!", text(home, R.id.texusername));
        assertEquals("marta.lopez@example.com", prefs().getString("email", ""));
        assertEquals("Secreto9", prefs().getString("password", ""));
        // Of all these tests, this one alone creates a new account, and it is the one that expects
        // the registration lead to be tracked.
        assertTrue(registrationLeadTracked());
    }

    @Test
    public void registerFromTheCheckoutLoginAnswers888() throws Exception {
        IdentificateActivity login = checkoutLogin();
        click(login.findViewById(R.id.registrateaqui));
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // The login screen opens registration for a result under request code 1111, and it
        // recognises the answer by that code.
        assertEquals(1111, request.requestCode);
        CrearCuentaActivity register = follow(request.intent);
        fillRegister(register, "marta.lopez@example.com", "Secreto9", "Secreto9");
        click(register.findViewById(R.id.crearcuenta));
        waitUntil("the account screen to close", register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("Marta", AppConfig.getInstance().getUser().getName());
        // Robolectric does not route results between activities, so the register screen's result
        // is handed to the login screen by hand. The login screen turns that RESULT_OK into its
        // own 888.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(888, shadowOf(login).getResultCode());
        assertEquals("ok", shadowOf(login).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void recoverThePassword() throws Exception {
        IdentificateActivity login = checkoutLogin();
        click(login.findViewById(R.id.passwordolvidado));
        RecuperarPasswordActivity recover = follow(waitForStarted(login, RecuperarPasswordActivity.class));
        type(recover, R.id.email_edit, ANA);
        click(recover.findViewById(R.id.iniciar));
        // The recovery has worked when the dialog shows the newpassword_send text.
        waitUntil("the answer", () -> dialogSays(app.getString(R.string.newpassword_send)));
    }

    @Test
    @Config(shadows = AccountTest.PlayServicesAdvertisingId.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void logOutFromTheDrawer() throws Exception {
        // The start looked the advertising id up.
        waitUntil("the advertising id", () -> "DEVIDad-id-1".equals(TagManager.getInstance(app).getDataLayer().get("uid")));
        // A non-empty promo code list is saved before the start, so the logout can be seen to
        // empty the file.
        List<PromoCode> saved = new ArrayList<>();
        saved.add(new PromoCode());
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("promocodes.bin", Context.MODE_PRIVATE))) {
            out.writeObject(saved);
        }
        HomeActivity home = homeLoggedIn();

        click(home.findViewById(R.id.usernamelayout));
        // Tapping the username row only asks for confirmation; the logout runs on the positive
        // button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_exit), shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));

        assertNull(AppConfig.getInstance().getUser());
        // With null as the default, an empty string proves the logout wrote "" under the key
        // rather than removing it.
        assertEquals("", prefs().getString("email", null));
        assertEquals("", prefs().getString("password", null));
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("promocodes.bin"))) {
            // The promo code file is rewritten with an empty list, not deleted: reading it still
            // gives a list.
            assertEquals(0, ((List<?>) in.readObject()).size());
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.micuentalayout).getVisibility());
        // The drawer swaps back to the logged-out account rows.
        assertEquals(View.GONE, home.findViewById(R.id.micuentaloguedlayout).getVisibility());
        // Logged out, the device is tracked by its advertising id again.
        assertEquals("ad-id-1", TagManager.getInstance(app).getDataLayer().get("uid"));
    }

    @Test
    public void loginChecksTheEmailAndThePasswordFirst() {
        IdentificateActivity login = checkoutLogin();
        String emailError = app.getString(R.string.login_emailerror);
        String passError = app.getString(R.string.login_passerror);
        // Each case holds an email, a password and the expected message. A blank email, one with
        // nothing after "@" and one without "@" all fail on the email. With a good email, a blank
        // password and a five-letter one fail on the password.
        String[][] cases = {
                { "", ANA_PASSWORD, emailError },
                { "ana.garcia@", ANA_PASSWORD, emailError },
                { "ana.garcia.example.com", ANA_PASSWORD, emailError },
                { ANA, "", passError },
                { ANA, "Jalve", passError },
        };
        for (String[] c : cases) {
            type(login, R.id.email_edit, c[0]);
            type(login, R.id.password_edit, c[1]);
            click(login.findViewById(R.id.iniciar));
            // No waitUntil is needed here: settle alone is enough for these checks to show their
            // dialog.
            settle();
            assertTrue(c[0] + "/" + c[1], dialogSays(c[2]));
            // Dismissing the dialog before the next case keeps the dialogs from piling up on the
            // screen.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertNull(AppConfig.getInstance().getUser());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheBackendError() {
        IdentificateActivity login = checkoutLogin();
        type(login, R.id.email_edit, ANA);
        // This password passes the screen's checks, so the refusal comes from the backend, and its
        // message is shown as sent.
        type(login, R.id.password_edit, "Jalvetix2");
        click(login.findViewById(R.id.iniciar));
        waitUntil("the error", () -> dialogSays("El email o la contraseña no son correctos"));

        assertNull(AppConfig.getInstance().getUser());
        assertFalse(login.isFinishing());
        // A failed login saves no email.
        assertEquals("", prefs().getString("email", ""));
    }

    @Test
    public void anEmailAlreadyRegisteredShowsTheBackendError() {
        // Launched without a caller, so its result goes nowhere; only the dialog and the screen
        // staying open are checked.
        CrearCuentaActivity register = launch(CrearCuentaActivity.class, new Intent());
        fillRegister(register, ANA, "Secreto9", "Secreto9");
        click(register.findViewById(R.id.crearcuenta));
        waitUntil("the error", () -> dialogSays("Ya existe una cuenta con este email"));

        assertNull(AppConfig.getInstance().getUser());
        assertFalse(register.isFinishing());
    }

    @Test
    public void aNewPasswordNeedsAKnownWellFormedEmail() {
        RecuperarPasswordActivity recover = launch(RecuperarPasswordActivity.class, new Intent());
        // This email has no dot after "@", so it is refused on the screen before any request is
        // sent.
        type(recover, R.id.email_edit, "nadie@example");
        click(recover.findViewById(R.id.iniciar));
        settle();
        assertTrue(dialogSays(app.getString(R.string.login_emailerror)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Well formed now, it reaches the backend, which knows no account with it.
        type(recover, R.id.email_edit, "nadie@example.com");
        click(recover.findViewById(R.id.iniciar));
        waitUntil("the error", () -> dialogSays("No existe ninguna cuenta con este email"));
    }

    @Test
    public void registerAndLoginScreensRebuiltByTheSystemStillAnswerTheirCaller() {
        // The screen is built the way the system rebuilds it. A single child in the frame shows
        // the form fragment was not added a second time.
        CrearCuentaActivity rebuilt = relaunch(CrearCuentaActivity.class, new Intent());
        assertEquals(1, ((ViewGroup) rebuilt.findViewById(R.id.registerFragmentLayout)).getChildCount());
        fillRegister(rebuilt, "marta.lopez@example.com", "Secreto9", "Secreto9");
        click(rebuilt.findViewById(R.id.crearcuenta));
        waitUntil("the account screen to close", rebuilt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rebuilt).getResultCode());

        IdentificateActivity login = relaunch(IdentificateActivity.class, new Intent().putExtra("compra", true));
        assertEquals(1, ((ViewGroup) login.findViewById(R.id.identificateFrameLayout)).getChildCount());
        logInAsAna(login);
        assertEquals(888, shadowOf(login).getResultCode());
    }

    @Test
    public void aLoginLeftWhileItRunsEndsWithoutTheScreen() throws Exception {
        HomeActivity home = homeInMadrid();
        drawerRow(home, R.id.identificatelayout);
        type(home, R.id.email_edit, ANA);
        type(home, R.id.password_edit, ANA_PASSWORD);
        // The login is sent, and Back is pressed before its answer arrives. The answer then lands
        // with the form gone, and the content must still end on HomeFragment.
        sendAndGoBack(home);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }

    @Test
    public void afterALogoutTheDrawerRowsWork() throws Exception {
        // This start logs the saved user in, so the Home opened next builds its drawer for a
        // logged-in user.
        homeLoggedIn();
        // Home opened again while Ana is logged in: its drawer is built for her.
        HomeActivity home = homeInMadrid();
        click(home.findViewById(R.id.usernamelayout));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        View city = home.findViewById(R.id.seleccionatuciudadlayout);
        // After logout the city row still names the city saved for the start.
        assertEquals("Ofertas en Madrid", ((TextView) city.findViewById(R.id.txmodificatuciudad)).getText().toString());
        drawerRow(home, R.id.seleccionatuciudadlayout);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CiudadesFragment);
    }

    @Test
    public void withoutAnAdvertisingIdTheDeviceIsNotSignedIn() {
        // The start's lookup of the id fails here (no Play Services): wait until it has ended.
        AtomicBoolean ended = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time, in order. Once this marker has run, any
        // task queued on it before it, such as the lookup, has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
        waitUntil("the lookup", ended::get);
        settle();
        // With no advertising id found, nothing is put under "uid".
        assertNull(TagManager.getInstance(app).getDataLayer().get("uid"));
    }

    // ---- helpers ----

    /** The login screen as checkout opens it. */
    private IdentificateActivity checkoutLogin() {
        return launch(IdentificateActivity.class, new Intent().putExtra("compra", true));
    }

    /** A drawer row, then the screen it switches to after the drawer closes. */
    private static void drawerRow(HomeActivity home, int id) {
        click(home.findViewById(id));
        // Idling 200 ms of looper time lets the drawer finish closing, since the fragment switch
        // waits for that close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
    }

    private static void fillRegister(Activity screen, String email, String pass, String repeat) {
        type(screen, R.id.nameedit, "Marta");
        type(screen, R.id.lastnameedit, "López");
        type(screen, R.id.email_edit, email);
        type(screen, R.id.password_edit, pass);
        type(screen, R.id.repetir_password_edit, repeat);
        ((CheckBox) screen.findViewById(R.id.aceptocondiciones)).setChecked(true);
    }

    private static boolean dialogSays(String message) {
        // The expected message is the receiver of equals, so when there is no alert message the
        // result is false rather than an exception.
        return message.equals(alertMessage());
    }

    /** Play Services on the device: it knows the advertising id. */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAdvertisingId {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // A fixed id with ad tracking not limited, so the start finds an id to put in the data
            // layer.
            return new AdvertisingIdClient.Info("ad-id-1", false);
        }
    }
}
