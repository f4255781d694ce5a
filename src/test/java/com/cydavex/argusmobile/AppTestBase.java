package com.cydavex.argusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydavex.argusmobile.models.Staff;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/server) in its own JVM and the app from MainActivity, as a
 * user would on a fresh install, and gives the tests the steps a user takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String DATABASE = "argus";
    protected static final String USER = "demo";
    protected static final String PASSWORD = "demo123";

    private Process server;
    protected int port;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("stub.classpath"), "StandInServer", "0",
                System.getProperty("stub.data")).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull("the stand-in server did not start", line);
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
    }

    @After
    public void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    protected String tokenUrl() {
        return "http://localhost:" + port + "/Argus/_oauth/token";
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The app's preferences ("Argus_Prefs_Key"). */
    protected SharedPreferences prefs() {
        return activity.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
    }

    /** A fresh install: identifies the server and logs in; ends on the Move tab. */
    protected void logIn() {
        launch();
        logInOnServerScreen();
    }

    /** From the server screen and its welcome: identifies the server and logs in. */
    protected void logInOnServerScreen() {
        dismissDialogs();
        identifyServer(tokenUrl(), DATABASE);
        dismissDialogs();
        enterCredentials(USER, PASSWORD);
        waitFor("login", () -> prefs().contains("isLoggedIn"));
        dismissDialogs();
    }

    /** On the server screen: types the server and goes on to the login screen. */
    protected void identifyServer(String url, String database) {
        type(R.id.urlEntry, url);
        type(R.id.databaseEntry, database);
        click(ServerFragment.class, R.id.loginBtn);
    }

    /** On the login screen: types the credentials and presses Login. */
    protected void enterCredentials(String user, String password) {
        type(R.id.userNametxt, user);
        type(R.id.argusPassword, password);
        click(LoginFragment.class, R.id.loginbtn);
    }

    /** Runs what is due on the main thread, letting animations (tab switches) finish. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lets the background requests finish until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; dialog: " + dialogTexts());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        assertNotNull("view not found: " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    /** The view of the screen (fragment) of this class that shows now. */
    protected <T extends View> T view(Class<? extends Fragment> screen, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(fragment) && fragment.getView() != null) {
                T view = fragment.getView().findViewById(id);
                assertNotNull("view not found: " + activity.getResources().getResourceEntryName(id), view);
                return view;
            }
        }
        throw new AssertionError("no screen " + screen.getSimpleName());
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected String text(Class<? extends Fragment> screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** The texts of the label in each row that the screen's list shows. */
    protected List<String> rowTexts(Class<? extends Fragment> screen, int listId, int labelId) {
        ViewGroup list = view(screen, listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(labelId)).getText().toString());
        }
        return rows;
    }

    protected void click(Class<? extends Fragment> screen, int id) {
        view(screen, id).performClick();
        idle();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
        idle();
    }

    /** Types the text and presses the keyboard's action key (Done, Go, Search ...). */
    protected void typeAndSubmit(int id, String text, int imeAction) {
        type(id, text);
        EditText field = view(id);
        field.onEditorAction(imeAction);
        idle();
    }

    protected void typeAndDone(int id, String text) {
        typeAndSubmit(id, text, EditorInfo.IME_ACTION_DONE);
    }

    protected void selectTab(int position) {
        com.google.android.material.tabs.TabLayout tabs = view(R.id.tab_layout);
        tabs.getTabAt(position).select();
        idle();
        ((ViewPager) view(R.id.pager)).computeScroll(); // ends the page scroll that drawing would end
        idle();
    }

    /** Presses the back arrow of the screen's toolbar. */
    protected void back(Class<? extends Fragment> screen, int toolbarId) {
        ViewGroup toolbar = view(screen, toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** Presses the screen's scan button; the scanner (QRCaptureActivity) answers with the text. */
    protected void scan(Class<? extends Fragment> screen, int button, String contents) {
        click(screen, button);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        idle();
    }

    /** Presses Done By and picks Jane Doe (JD) in the staff list. */
    protected void chooseDoneByJD() {
        click(R.id.doneByBtn);
        ShadowActivity main = shadowOf(activity);
        Intent picker = main.getNextStartedActivityForResult().intent;
        assertEquals(SetDoneByActivity.class.getName(), picker.getComponent().getClassName());
        Staff jane = new Staff(UUID.fromString("3f2b8c1e-5a47-4d2e-9b1a-7c6d5e4f3a21"), "JD", "Jane Doe",
                "/databases/argus/templates/Staff/records/3f2b8c1e-5a47-4d2e-9b1a-7c6d5e4f3a21");
        main.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("doneBy", jane));
        idle();
    }

    /** The records of the template that the stand-in server finds for the command, with these fields (its own login). */
    protected JSONArray serverSearch(String template, String fields, String command) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(tokenUrl()).openConnection();
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(("grant_type=password&username=" + USER + "&password=" + PASSWORD + "&database=" + DATABASE)
                    .getBytes(StandardCharsets.UTF_8));
        }
        String token = new JSONObject(new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("access_token");
        HttpURLConnection search = (HttpURLConnection) new URL(tokenUrl().replace("_oauth/token", "_rest/databases/") + DATABASE
                + "/templates/" + template + "/search-result?fields=" + fields + "&command=" + URLEncoder.encode(command, "UTF-8"))
                .openConnection();
        search.setRequestProperty("Authorization", "Bearer " + token);
        return new JSONObject(new String(search.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("records");
    }

    /** The display text of the record's field (its first value). */
    protected static String display(JSONObject record, String field) throws Exception {
        return record.getJSONArray(field).getJSONObject(0).getString("display");
    }

    /** The texts of the dialog on top, or an empty list when none shows. */
    protected static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    protected static String dialogText() {
        return String.join("\n", dialogTexts());
    }

    /** Presses the dialog's button with this label. */
    protected static void pressDialogButton(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        List<View> views = new ArrayList<>();
        collectViews(dialog.getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                idle();
                return;
            }
        }
        fail("no button " + label + " in " + dialogTexts());
    }

    protected static void dismissDialogs() {
        Dialog dialog;
        while ((dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing()) {
            dialog.dismiss();
            idle();
        }
    }

    /** The texts shown in the activity's visible views. */
    protected String screenText() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return String.join("\n", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        List<View> views = new ArrayList<>();
        collectViews(view, views);
        for (View v : views) {
            if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())
                    && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
        }
    }

    private static void collectViews(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
