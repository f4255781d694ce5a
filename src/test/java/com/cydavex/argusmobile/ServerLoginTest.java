package com.cydavex.argusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydavex.argusmobile.models.Staff;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

/** Issue 3: identify the server, log in (with the first-run introduction), log out. */
public class ServerLoginTest extends AppTestBase {

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
    }

    private String text(Class<? extends Fragment> screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** On the server screen: types the server and goes on to the login screen. */
    private void identifyServer(String url, String database) {
        type(R.id.urlEntry, url);
        type(R.id.databaseEntry, database);
        click(ServerFragment.class, R.id.loginBtn);
    }

    /** On the login screen: types the credentials and presses Login. */
    private void logIn(String user, String password) {
        type(R.id.userNametxt, user);
        type(R.id.argusPassword, password);
        click(LoginFragment.class, R.id.loginbtn);
        waitFor("the login answer", () -> activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof LoginFragment && !f.getView().findViewById(R.id.loginbtn).isEnabled()));
    }

    @Test
    public void identifyTheServerByTypingTheTokenUrl() {
        launch();
        dismissDialogs();
        type(R.id.urlEntry, tokenUrl());
        assertEquals(View.VISIBLE, view(R.id.urlErrorMessage).getVisibility()); // no database yet
        assertEquals(View.INVISIBLE, view(R.id.loginBtn).getVisibility());
        type(R.id.databaseEntry, DATABASE);
        assertEquals(View.INVISIBLE, view(R.id.urlErrorMessage).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.loginBtn).getVisibility());

        click(ServerFragment.class, R.id.loginBtn);
        SharedPreferences prefs = prefs();
        assertEquals(tokenUrl(), prefs.getString("oauthURL", null));
        assertEquals("http", prefs.getString("protocol", null));
        assertEquals("localhost", prefs.getString("host", null));
        assertEquals(port, prefs.getInt("port", -1));
        assertEquals("Argus", prefs.getString("path", null));
        assertEquals(DATABASE, prefs.getString("dbname", null));
        assertTrue(view(LoginFragment.class, R.id.userNametxt).isShown());
    }

    @Test
    public void scannedServerCodeFillsBothFieldsAndOpensLogin() {
        launch();
        dismissDialogs();
        click(ServerFragment.class, R.id.serverScanbtn);
        ShadowActivity main = shadowOf(activity);
        Intent scan = main.getNextStartedActivityForResult().intent;
        assertEquals(QRCaptureActivity.class.getName(), scan.getComponent().getClassName());
        String code = tokenUrl() + "?database=" + DATABASE + "&user=" + USER;
        main.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle();

        assertEquals(code, ((EditText) view(R.id.urlEntry)).getText().toString());
        assertEquals(DATABASE, ((EditText) view(R.id.databaseEntry)).getText().toString());
        assertEquals(DATABASE, prefs().getString("dbname", null));
        assertEquals("Argus", prefs().getString("path", null));
        // During the introduction the scan goes straight on to the login screen, user filled in.
        assertTrue(dialogText().contains("Log in using your Argus credentials."));
        dismissDialogs();
        assertEquals(USER, text(LoginFragment.class, R.id.userNametxt));
        logIn(USER, PASSWORD);
        assertTrue(prefs().contains("isLoggedIn"));
    }

    @Test
    public void firstLoginWithTheIntroduction() {
        launch();
        assertTrue(dialogText().contains("Please identify your Argus server."));
        dismissDialogs();
        identifyServer(tokenUrl(), DATABASE);
        assertTrue(dialogText().contains("Log in using your Argus credentials."));
        dismissDialogs();
        logIn(USER, PASSWORD);

        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertEquals(USER, prefs.getString("loggedInID", null));
        assertFalse(prefs.getBoolean("introMessage", true));
        TabLayout tabs = view(R.id.tab_layout);
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(dialogText(), dialogText().contains("Use the Move tab to move an object."));
        dismissDialogs();
        assertEquals("Logged in as demo", text(SettingsFragment.class, R.id.textView2));
        assertEquals("Logout demo", text(SettingsFragment.class, R.id.loginbtn));

        // The tip shows once: not on coming back to the Move tab, nor on the next start.
        selectTab(3);
        selectTab(0);
        assertTrue(dialogTexts().isEmpty());
        controller.pause().stop().destroy();
        launch();
        assertTrue(dialogTexts().isEmpty());
        assertEquals(0, ((TabLayout) view(R.id.tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void logOutFromSettingsClearsTheTabs() {
        launch();
        dismissDialogs();
        identifyServer(tokenUrl(), DATABASE);
        dismissDialogs();
        logIn(USER, PASSWORD);
        dismissDialogs();
        typeAndDone(R.id.moveScanField, "2024.1.1");
        waitFor("the object", () -> ((TextView) view(R.id.objectlbl)).getText().toString().contains("2024.1.1"));
        click(R.id.doneByBtn); // Done By: Jane Doe, as the staff list would answer
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("doneBy",
                new Staff(UUID.fromString("3f2b8c1e-5a47-4d2e-9b1a-7c6d5e4f3a21"), "JD", "Jane Doe", "")));
        idle();
        assertEquals("By JD", ((TextView) view(R.id.doneByBtnMulti)).getText().toString());
        selectTab(2);
        type(R.id.txtObjectID, "2024");
        click(R.id.buttonSearchObject);
        waitFor("the search", () -> ((TextView) view(R.id.matcheslbl)).getText().length() > 0);
        selectTab(3);

        click(SettingsFragment.class, R.id.loginbtn);
        SharedPreferences prefs = prefs();
        for (String key : new String[] {"isLoggedIn", "access_token", "refresh_token", "password", "employee"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals(tokenUrl(), prefs.getString("oauthURL", null)); // the server stays
        assertEquals("Login", text(SettingsFragment.class, R.id.loginbtn));
        assertEquals("Not logged in", text(SettingsFragment.class, R.id.textView2));
        assertEquals("", text(MoveFragment.class, R.id.moveScanField));
        assertEquals("", ((TextView) view(R.id.objectlbl)).getText().toString());
        assertEquals("", text(SearchFragment.class, R.id.txtObjectID));
        assertEquals("", text(SearchFragment.class, R.id.matcheslbl));
        assertEquals("By", ((TextView) view(R.id.doneByBtn)).getText().toString());
        assertEquals("By", ((TextView) view(R.id.doneByBtnMulti)).getText().toString());
    }

    @Test
    public void loginErrorsAreShown() {
        launch();
        dismissDialogs();
        type(R.id.databaseEntry, DATABASE);
        type(R.id.urlEntry, "http://localhost:" + port + "/Argus/token");
        assertEquals(View.VISIBLE, view(R.id.urlErrorMessage).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.loginBtn).getVisibility());

        identifyServer(tokenUrl(), DATABASE);
        dismissDialogs();
        logIn(USER, "wrong");
        assertTrue(dialogText(), dialogText().contains("invalid_grant"));
        assertTrue(dialogText().contains("The user name or password is incorrect."));
        assertFalse(prefs().contains("isLoggedIn"));
        dismissDialogs();

        // A database without the location type template: the right user still can't log in.
        back(LoginFragment.class, R.id.toolbar);
        identifyServer(tokenUrl(), "nolocs");
        logIn(USER, PASSWORD);
        assertTrue(dialogText(), dialogText().contains("does not have the required location type information"));
        assertFalse(prefs().contains("isLoggedIn"));
    }

    /** Presses the back arrow of the screen's toolbar. */
    private void back(Class<? extends Fragment> screen, int toolbar) {
        ViewGroup bar = view(screen, toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        idle();
    }
}
