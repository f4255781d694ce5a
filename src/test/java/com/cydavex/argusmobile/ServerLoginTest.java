/*
 * Checks server identification, login and logout by driving MainActivity under Robolectric and
 * reading the results from shared preferences, view states and dialog texts. Four of the five
 * tests start from launch(), and one starts already logged in through the base class's logIn().
 * The local logIn(user, password) waits for the login request to finish whatever its answer, so a
 * test can assert a success or an error dialog right after it.
 */
package com.cydavex.argusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Issue 3: identify the server, log in (with the first-run introduction), log out. */
public class ServerLoginTest extends AppTestBase {

    /** On the login screen: types the credentials, presses Login and waits for the answer, whatever it is. */
    private void logIn(String user, String password) {
        enterCredentials(user, password);
        // The wait ends once no LoginFragment has a disabled login button, so the button is
        // expected to stay disabled while the request runs. It also ends when no LoginFragment is
        // left at all, as after a login that moves on.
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
        // Typing the database is what hides the error and shows Login; the URL on its own did not.
        type(R.id.databaseEntry, DATABASE);
        assertEquals(View.INVISIBLE, view(R.id.urlErrorMessage).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.loginBtn).getVisibility());

        // Pressing Login stores the URL whole and also split into parts: for tokenUrl() the prefs
        // get protocol "http", host "localhost", the test server's port and path "Argus", plus the
        // database as dbname.
        click(ServerFragment.class, R.id.loginBtn);
        SharedPreferences prefs = prefs();
        assertEquals(tokenUrl(), prefs.getString("oauthURL", null));
        assertEquals("http", prefs.getString("protocol", null));
        assertEquals("localhost", prefs.getString("host", null));
        assertEquals(port, prefs.getInt("port", -1));
        assertEquals("Argus", prefs.getString("path", null));
        assertEquals(DATABASE, prefs.getString("dbname", null));
        // The login screen comes next.
        assertTrue(view(LoginFragment.class, R.id.userNametxt).isShown());
    }

    @Test
    public void scannedServerCodeFillsBothFieldsAndOpensLogin() {
        launch();
        dismissDialogs();
        // The query carries the database and the user name, ScanCompleteSound set to no, and a
        // DoneByConfirmation flag that has no value at all.
        String code = tokenUrl() + "?database=" + DATABASE + "&user=" + USER + "&ScanCompleteSound=no&DoneByConfirmation";
        scan(ServerFragment.class, R.id.serverScanbtn, code);
        // ScanCompleteSound=no reaches the scan sound switch in Settings and leaves it unchecked.
        assertFalse(((CompoundButton) view(SettingsFragment.class, R.id.scanSound)).isChecked());
        assertTrue(prefs().getBoolean("doneByConfirmation", false)); // a flag without a value turns it on

        // The URL field keeps the scanned text whole, query included, while the database field and
        // the stored dbname and path are taken from that text.
        assertEquals(code, text(R.id.urlEntry));
        assertEquals(DATABASE, text(R.id.databaseEntry));
        assertEquals(DATABASE, prefs().getString("dbname", null));
        assertEquals("Argus", prefs().getString("path", null));
        // During the introduction the scan goes straight on to the login screen, user filled in.
        assertTrue(dialogText().contains("Log in using your Argus credentials."));
        dismissDialogs();
        // The user name from the code is already on the login screen, so only the password is
        // typed.
        assertEquals(USER, text(LoginFragment.class, R.id.userNametxt));
        logIn(USER, PASSWORD);
        assertTrue(prefs().contains("isLoggedIn"));
    }

    @Test
    public void firstLoginWithTheIntroduction() {
        launch();
        // A first launch opens with the introduction dialog, which asks for the server.
        assertTrue(dialogText().contains("Please identify your Argus server."));
        dismissDialogs();
        identifyServer(tokenUrl(), DATABASE);
        assertTrue(dialogText().contains("Log in using your Argus credentials."));
        dismissDialogs();
        logIn(USER, PASSWORD);

        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertEquals(USER, prefs.getString("loggedInID", null));
        // After the first login, introMessage is stored as false.
        assertFalse(prefs.getBoolean("introMessage", true));
        TabLayout tabs = view(R.id.tab_layout);
        // Login lands on tab 0, the Move tab, and its tip dialog follows.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(dialogText(), dialogText().contains("Use the Move tab to move an object."));
        dismissDialogs();
        assertEquals("Logged in as demo", text(SettingsFragment.class, R.id.textView2));
        assertEquals("Logout demo", text(SettingsFragment.class, R.id.loginbtn));

        // The tip shows once: not on coming back to the Move tab, nor on the next start.
        selectTab(3);
        selectTab(0);
        assertTrue(dialogTexts().isEmpty());
        // The activity is destroyed and launched again without rerunning App.onCreate. It must
        // show no tip and still open on the Move tab.
        controller.pause().stop().destroy();
        launch();
        assertTrue(dialogTexts().isEmpty());
        assertEquals(0, ((TabLayout) view(R.id.tab_layout)).getSelectedTabPosition());

        // Logging out on the login screen forgets the password as well.
        click(SettingsFragment.class, R.id.serverbtn);
        click(ServerFragment.class, R.id.loginBtn);
        // The server screen's Login button opens the login screen. There, while the user is logged
        // in, the login button logs out.
        click(LoginFragment.class, R.id.loginbtn);
        // Logging out removes the stored password as well as the login flag.
        assertFalse(prefs().contains("isLoggedIn"));
        assertFalse(prefs().contains("userPassword"));
    }

    @Test
    public void logOutFromSettingsClearsTheTabs() {
        // Starts logged in through the base class, then fills the Move, Done By and Search state
        // so that the logout has something to clear.
        logIn();
        typeAndDone(R.id.moveScanField, "2024.1.1");
        waitFor("the object", () -> text(R.id.objectlbl).contains("2024.1.1"));
        chooseDoneByJD();
        assertEquals("By JD", text(R.id.doneByBtnMulti));
        // Tab 2 is the search. Tab 3 is Settings, where the logout button is.
        selectTab(2);
        type(R.id.txtObjectID, "2024");
        click(R.id.buttonSearchObject);
        waitFor("the search", () -> text(R.id.matcheslbl).length() > 0);
        selectTab(3);

        click(SettingsFragment.class, R.id.loginbtn);
        SharedPreferences prefs = prefs();
        // Each of these keys must be gone after logout. The key name is the assertion message, so
        // a failure names the key.
        for (String key : new String[] {"isLoggedIn", "access_token", "refresh_token", "password", "userPassword", "employee"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals(tokenUrl(), prefs.getString("oauthURL", null)); // the server stays
        assertEquals("Login", text(SettingsFragment.class, R.id.loginbtn));
        assertEquals("Not logged in", text(SettingsFragment.class, R.id.textView2));
        // Every tab is reset: the scan and search fields and labels are empty, and both Done By
        // buttons go back to "By" with no initials.
        assertEquals("", text(MoveFragment.class, R.id.moveScanField));
        assertEquals("", text(R.id.objectlbl));
        assertEquals("", text(SearchFragment.class, R.id.txtObjectID));
        assertEquals("", text(SearchFragment.class, R.id.matcheslbl));
        assertEquals("By", text(R.id.doneByBtn));
        assertEquals("By", text(R.id.doneByBtnMulti));
    }

    @Test
    public void loginErrorsAreShown() {
        launch();
        dismissDialogs();
        // A short scan, such as a box label read by mistake, is taken as a host name.
        scan(ServerFragment.class, R.id.serverScanbtn, "BX-001");
        assertEquals("https://BX-001", prefs().getString("serverURL", null));
        // The scan still moves on to the login screen, so the test closes its dialog and goes back
        // to the server screen.
        dismissDialogs();
        back(LoginFragment.class, R.id.toolbar);

        type(R.id.databaseEntry, DATABASE);
        // This URL is still refused even though the database is typed: the error stays and Login
        // stays hidden.
        type(R.id.urlEntry, "http://localhost:" + port + "/Argus/token");
        assertEquals(View.VISIBLE, view(R.id.urlErrorMessage).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.loginBtn).getVisibility());

        // A valid server, then a wrong password: the dialog must show both the error code and its
        // message.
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
        // Here the correct credentials fail as well, and the login flag stays unset.
        logIn(USER, PASSWORD);
        assertTrue(dialogText(), dialogText().contains("does not have the required location type information"));
        assertFalse(prefs().contains("isLoggedIn"));
        dismissDialogs();

        // Back while the login request runs: its answer comes to a closed screen.
        List<Runnable> requests = new ArrayList<>();
        // From here on, AsyncTask work goes into the list instead of running. The login request
        // therefore waits until the back press has closed the login screen.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        click(LoginFragment.class, R.id.loginbtn);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // Running the queued request only now delivers its answer after the screen is gone. The
        // second idle() lets any resulting dialog appear, and none may.
        requests.forEach(Runnable::run);
        idle();
        assertTrue(dialogText(), dialogTexts().isEmpty());
    }

}
