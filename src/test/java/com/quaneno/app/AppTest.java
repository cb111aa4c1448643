/*
 * Shared base for the Robolectric tests. Before each test it starts one in-process BackendServer
 * for the whole JVM and points the app at it through the "backend.url" system property. It also
 * makes AsyncTasks run on the calling thread, so a click's request and reply both finish inside
 * the click. The helpers drive screens the way a user would: start or recreate an activity and
 * idle the main looper, follow the intent the app started last, type into views, click them and
 * read their text back. Accounts are made by walking the app's sign-up and OTP dialog, with the
 * OTP taken from the backend's log, then signing in; the "tempData" preferences holding the
 * session are cleared first. After each test the payment SDK doubles go back to answering unpaid.
 */
package com.quaneno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.onesignal.OneSignal;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Base of the app's tests: the backend replacement in-process, AsyncTasks run inline, and a user made through the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so one server serves every test class in the JVM; it is started only on the first
     * connect() and never stopped here.
     */
    static BackendServer backend;
    /**
     * Shared across tests and mixed with nanoTime into generated usernames, so each user made in a
     * run gets a different name.
     */
    static int userCount;

    @Before
    public void connect() {
        if (backend == null) {
            // Port 0 lets the operating system pick a free port, which port() then reports.
            backend = BackendServer.start(0);
        }
        // Set again before every test because offline() points this property at a dead port for
        // the rest of a test.
        System.setProperty("backend.url", "http://127.0.0.1:" + backend.port());
        // Runnable::run executes each AsyncTask synchronously on the caller. Tests that queue
        // requests into a list replace this executor, and this reset stops that from reaching the
        // next test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void unpaid() {
        // A test that sets answerPaid(true) would otherwise have its paid answers carried into the
        // next test.
        com.paytm.pgsdk.PaytmPGService.answerPaid(false);
        com.gocashfree.cashfreesdk.CFPaymentService.answerPaid(false);
        com.instamojo.android.InstamojoPay.answerPaid(false);
    }

    /** The backend out of reach for the rest of the test: each request fails and ServiceHandler returns "". */
    static void offline() throws java.io.IOException {
        // The socket is opened on a free port and closed when the try block ends, so requests to
        // that port are refused unless another process happens to take it.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("backend.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    static void idle() {
        // Runs the tasks on the paused main looper that are due now; delayed callbacks stay queued
        // until a test advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Overwritten by every start(). recreate() and the tests' pause().stop().destroy() act on the
     * screen started last through this controller.
     */
    static ActivityController<? extends Activity> last;

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() drives create, start, resume and makes the window visible. The idle after it
        // lets posted work and the inline requests' replies land before the screen is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        last = controller;
        idle();
        return controller.get();
    }

    /** The screen started last, recreated as Android does on rotation. */
    static Activity recreate() {
        // recreate() saves the instance state, destroys the activity and builds a new one. The
        // controller in last then holds the new instance, so a later recreate rotates it again.
        Activity activity = last.recreate().get();
        idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app(), screen));
    }

    /** The next screen the app started, or null. */
    static Intent next() {
        // Consumes the intent from Robolectric's queue: a second call returns the one started
        // before it, or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the screen an intent names, as Android would. */
    static Activity open(Intent intent) {
        try {
            // The intent's component class name chooses the activity class. asSubclass throws
            // ClassCastException if that class is not an Activity.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the loading dialog of a screen is still up once the screen is rotated before its requests (kept in requests) answer. */
    static boolean loadingOutlivesRotation(Intent intent, java.util.List<Runnable> requests) {
        // Requests are added to the caller's list instead of run, so the loading dialog is still
        // up with replies pending when the screen is recreated. This override lasts until the next
        // connect().
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        open(intent);
        // Taken before recreate(), so this is the first instance's dialog, not one the new
        // instance might show.
        Dialog loading = ShadowDialog.getLatestDialog();
        recreate();
        return loading.isShowing();
    }

    /** Starts the screen the app started last. */
    static Activity follow() {
        return open(next());
    }

    /** Taps a push notification with this payload; returns the screen the app started. */
    static Intent notification(String... keysAndValues) throws Exception {
        JSONObject data = new JSONObject();
        // Arguments are read as key, value pairs: ("type", "webview") puts one entry. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Clearing first means next() returns only what this notification opened, not a leftover
        // intent from earlier steps.
        shadowOf(app()).clearNextStartedActivities();
        OneSignal.openNotification(data, null);
        return next();
    }

    static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /** Row position of a list, laid out. */
    static View row(RecyclerView rv, int position) {
        // A fixed 1000 by 20000 px exact size is tall enough for the short lists in these tests to
        // have their rows laid out and bound. A position outside the laid-out rows gives a null
        // holder and a NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Row position of the list with id recyclerView under root. */
    static View row(View root, int position) {
        return row((RecyclerView) root.findViewById(R.id.recyclerView), position);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        // The idle lets posted UI updates and the inline request replies land before the caller
        // reads views.
        root.findViewById(id).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View dialog() {
        // The latest dialog shown by any screen, not necessarily the caller's; this throws
        // NullPointerException if none was shown.
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    static String lastOtp() {
        // Expects the backend's last log line to be the OTP entry, with the code as the second
        // space-separated word. Any request logged after the OTP one would break this.
        String line = backend.log.get(backend.log.size() - 1);
        return line.split(" ")[1];
    }

    static String tempData(String key) {
        // Returns null when the key is absent, for example right after logOut().
        return app().getSharedPreferences("tempData", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Signs out as MeFragment's log out does: the session prefs cleared. */
    static void logOut() {
        // commit() writes synchronously, so the next read of "tempData" already sees the cleared
        // session.
        app().getSharedPreferences("tempData", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Fills CreateAccount (reached from SignIn) and sends the OTP request; returns the username. */
    static String fillSignUp(Activity first) {
        // For example, the third user made with nanoTime ending in 12345 is named "player312345";
        // the promo code is left empty.
        return fillSignUp(first, "player" + (++userCount) + System.nanoTime() % 100000, "");
    }

    static String fillSignUp(Activity first, String username, String promo) {
        View root = first.findViewById(R.id.fragmentContainer);
        // The click idles, so the create-account form is in place before its fields are typed.
        click(root, R.id.registerFromLogin);
        type(root, R.id.firstname, "Asha");
        type(root, R.id.lastname, "Rao");
        type(root, R.id.username, username);
        type(root, R.id.email, username + "@mail.example");
        // 9000000000 plus a remainder below 999999999 gives ten-digit numbers starting with 9 that
        // differ from run to run.
        type(root, R.id.mobileNumber, String.valueOf(9000000000L + System.nanoTime() % 999999999L));
        // signIn() types this same password, so users made here can sign in.
        type(root, R.id.password, "secret1");
        type(root, R.id.promocode, promo);
        click(root, R.id.registerBtn);
        return username;
    }

    /** Registers through the app's own sign-up, with the OTP the backend logged. */
    static void signUp(String username, String promo) {
        logOut();
        fillSignUp(start(FirstScreen.class), username, promo);
        // registerBtn's inline request leaves the OTP prompt as the latest dialog.
        View otp = dialog();
        type(otp, R.id.otpEditText, lastOtp());
        click(otp, R.id.next);
    }

    static void signIn(String username) {
        logOut();
        View root = start(FirstScreen.class).findViewById(R.id.fragmentContainer);
        type(root, R.id.username, username);
        type(root, R.id.password, "secret1");
        click(root, R.id.signinbtn);
        // Drains the intent the sign-in started, so a test's later next() does not return it.
        next();
    }

    /** A user made through the app's own sign-up and signed in through SignIn; returns the username. */
    static String signUpAndIn() {
        String username = "player" + (++userCount) + System.nanoTime() % 100000;
        signUp(username, "");
        signIn(username);
        return username;
    }
}
