/*
 * Checks the Settings tab and what depends on it, under Robolectric. This covers the four switches
 * and their stored keys, the defaults button, the info dialogs and the version, and the Done By
 * confirmation on restart. It also covers where scanner results go and the tab layout on rotation.
 * openSettings reaches Settings from a launch. restart imitates a new app process by rerunning
 * App.onCreate and launching MainActivity again, with the preferences left as they were.
 */
package com.cydavex.argusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Issue 7: the Settings tab, the Done By confirmation, the scanner screen and rotation. */
public class SettingsTest extends AppTestBase {

    /**
     * SWITCHES and KEYS are parallel arrays: SWITCHES[i] is stored under KEYS[i]. Only index 0,
     * the scan sound, is on by default, and the asserts below derive that from i == 0.
     */
    private static final int[] SWITCHES = {R.id.scanSound, R.id.setLocation, R.id.setDoneByConfirmation, R.id.setBoxTracking};
    private static final String[] KEYS = {"scanSound", "locationConfirmation", "doneByConfirmation", "boxTracking"};

    /** A fresh install: past the welcome, back from the server screen to Settings. */
    private void openSettings() {
        // After the welcome the app shows the server screen, and backing out of it lands on
        // Settings.
        launch();
        dismissDialogs();
        back(ServerFragment.class, R.id.serverToolbar);
    }

    /** The app's process starts again (App.onCreate), then MainActivity with the same preferences. */
    private void restart() {
        controller.pause().stop().destroy();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        launch();
    }

    @Test
    public void switchesAreStoredKeptOnRestartAndDefaultsResetsThem() {
        openSettings();
        // Defaults is disabled while every switch is at its default, and enabled once any switch
        // differs.
        assertFalse(view(SettingsFragment.class, R.id.defaults).isEnabled());
        for (int i = 0; i < SWITCHES.length; i++) {
            click(SettingsFragment.class, SWITCHES[i]);
            // One click flips each switch. The fallback given to getBoolean is that switch's
            // default, so the check only passes if the click wrote a value. For i = 0 the expected
            // false differs from the fallback true; for i = 1 the expected true differs from the
            // fallback false.
            assertEquals(KEYS[i], i != 0, prefs().getBoolean(KEYS[i], i == 0));
        }
        assertTrue(view(SettingsFragment.class, R.id.defaults).isEnabled());

        restart();
        for (int i = 0; i < SWITCHES.length; i++) {
            // After the restart the switches show the stored, non-default values.
            assertEquals(KEYS[i], i != 0, ((CompoundButton) view(SettingsFragment.class, SWITCHES[i])).isChecked());
        }
        click(SettingsFragment.class, R.id.defaults);
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(KEYS[i], i == 0, ((CompoundButton) view(SettingsFragment.class, SWITCHES[i])).isChecked());
            // Defaults must write each key back rather than remove it. The fallbacks here are the
            // opposite of the defaults, so a missing key would fail.
            assertEquals(KEYS[i], i == 0, prefs().getBoolean(KEYS[i], i != 0));
        }
        assertFalse(view(SettingsFragment.class, R.id.defaults).isEnabled());
    }

    @Test
    public void infoButtonsExplainAndTheVersionShows() {
        openSettings();
        // Each info button is paired by index with a piece of text its dialog must contain.
        int[] buttons = {R.id.scanInfo, R.id.setInfo, R.id.setDoneByInfo, R.id.setBoxFeaturesInfo};
        String[] texts = {"Plays a chime", "confirmation each time a location is set",
                "confirm or clear the Done By setting", "tracking of boxes"};
        for (int i = 0; i < buttons.length; i++) {
            click(SettingsFragment.class, buttons[i]);
            assertTrue(dialogText(), dialogText().contains(texts[i]));
            dismissDialogs();
        }
        assertEquals("2.0.0", text(SettingsFragment.class, R.id.version));
    }

    @Test
    public void serverAndLoginButtonsOpenTheirScreens() {
        openSettings();
        // With no server stored yet, Login only explains that a server must come first.
        click(SettingsFragment.class, R.id.loginbtn);
        assertTrue(dialogText(), dialogText().contains("Identify your Argus server before you log in."));
        dismissDialogs();

        click(SettingsFragment.class, R.id.serverbtn);
        type(R.id.databaseEntry, DATABASE);
        // The Next action on the URL field saves the server, dbname included, without pressing
        // Login.
        typeAndSubmit(R.id.urlEntry, tokenUrl(), EditorInfo.IME_ACTION_NEXT);
        assertEquals(DATABASE, prefs().getString("dbname", null));
        back(ServerFragment.class, R.id.serverToolbar);
        // Once a server is stored, Login opens the login screen.
        click(SettingsFragment.class, R.id.loginbtn);
        assertTrue(view(LoginFragment.class, R.id.argusPassword).isShown());
    }

    @Test
    public void boxTrackingRefreshesTheSearchTab() {
        openSettings();
        // The view is fetched once, so the later asserts require the Search tab's existing view to
        // change.
        View objectsOrBoxes = view(SearchFragment.class, R.id.searchObjectsOrBoxes);
        // The objects-or-boxes choice is disabled until box tracking is on, and disabled again
        // after a second click.
        assertFalse(objectsOrBoxes.isEnabled());
        click(SettingsFragment.class, R.id.setBoxTracking);
        assertTrue(objectsOrBoxes.isEnabled());
        assertEquals("Boxes", text(SearchFragment.class, R.id.searchBoxes));
        click(SettingsFragment.class, R.id.setBoxTracking);
        assertFalse(objectsOrBoxes.isEnabled());
    }

    @Test
    public void testChimePlaysTheBeep() {
        // Every media source reports a 200 ms duration and no preparation delay, so the player can
        // run to its end inside idle().
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each created player, so the test can check that the chime click makes exactly
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openSettings();
        view(SettingsFragment.class, R.id.chime).performClick();
        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        idle(); // the 200 ms sound plays once to its end, and the player is released
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void doneByConfirmationIsOfferedOnceAfterARestart() {
        logIn();
        // Turning on the Done By confirmation before JD is chosen is what makes the restart ask.
        click(SettingsFragment.class, R.id.setDoneByConfirmation);
        chooseDoneByJD();
        assertEquals("By JD", text(R.id.doneByBtn));

        restart();
        // After the restart the app opens on the Move tab, with the confirmation dialog showing.
        assertEquals(0, ((TabLayout) view(R.id.tab_layout)).getSelectedTabPosition());
        assertTrue(dialogText(), dialogText().contains("Confirm or clear the Done By Setting"));
        pressDialogButton("Continue using JD");
        controller.pause().resume(); // the Move and Multi Move tabs resume again
        idle();
        // Resuming again must not ask a second time.
        assertTrue(dialogText(), dialogTexts().isEmpty());
        assertEquals("By JD", text(R.id.doneByBtn));

        // A later restart asks again. This time Clear removes the stored employee, and both
        // buttons read "Done By".
        restart();
        pressDialogButton("Clear");
        assertFalse(prefs().contains("employee"));
        assertEquals("Done By", text(R.id.doneByBtn));
        assertEquals("Done By", text(R.id.doneByBtnMulti));

        // A stored Done By entry that can't be read back offers nothing.
        prefs().edit().putString("employee", "{\"initial\":\"JD\",\"name\":\"Jane Doe\"}").commit();
        // commit() writes synchronously, so this entry is in place when the restart reads it. The
        // confirmation switch is still on, yet no dialog may appear.
        restart();
        assertTrue(dialogText(), dialogTexts().isEmpty());
    }

    @Test
    public void scanResultsGoToTheFieldThatAskedAndUrlsToTheBrowser() {
        logIn();
        // A scan started from the Move tab's button lands in moveScanField, and the object is then
        // looked up.
        scan(MoveFragment.class, R.id.scanButton, "2024.1.1");
        assertEquals("2024.1.1", text(R.id.moveScanField));
        waitFor("the object", () -> text(R.id.objectlbl).contains("2024.1.1"));

        selectTab(1);
        // From Multi Move, the current location field gets the result and the new location field
        // stays empty.
        scan(MultiMoveFragment.class, R.id.scanCurrentLocation, "SHELF-A1");
        assertEquals("SHELF-A1", text(R.id.txtCurrentLocation));
        assertEquals("", text(R.id.txtNewLocation));
        // Waits for the location lookup to finish before switching tabs.
        waitFor("the location", () -> !view(R.id.currentLocationProgressBar).isShown());

        selectTab(0);
        String url = "https://collections.example.org/objects/2024.1.2";
        // A scanned URL is not taken as an object number. It opens the browser with a VIEW intent,
        // and the Move field keeps its previous value.
        scan(MoveFragment.class, R.id.scanButton, url);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
        assertEquals("2024.1.1", text(R.id.moveScanField));
    }

    @Test
    public void rotationChangesTheTabLabelsAndKeepsDoneBy() {
        logIn();
        chooseDoneByJD();
        TabLayout tabs = view(R.id.tab_layout);
        // In portrait the tab labels are not inline.
        assertFalse(tabs.isInlineLabel());

        // "+land" changes only the orientation of the current configuration, and
        // configurationChange applies it to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertTrue(tabs.isInlineLabel());
        // Landscape shows textView2 in Settings, and portrait hides it with GONE.
        assertEquals(View.VISIBLE, view(SettingsFragment.class, R.id.textView2).getVisibility());
        // Both Done By buttons keep JD across the change.
        assertEquals("By JD", text(R.id.doneByBtn));
        assertEquals("By JD", text(R.id.doneByBtnMulti));

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle();
        assertFalse(tabs.isInlineLabel());
        assertEquals(View.GONE, view(SettingsFragment.class, R.id.textView2).getVisibility());

        // A wide screen: the app starts on a tablet held in landscape, which is then turned.
        controller.pause().stop().destroy();
        // A 960 by 600 dp screen, started in landscape. After it is turned to portrait, the labels
        // stay inline and both Done By buttons show the long "Done By JD" text.
        RuntimeEnvironment.setQualifiers("w960dp-h600dp-land");
        launch();
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle();
        assertTrue(((TabLayout) view(R.id.tab_layout)).isInlineLabel());
        assertEquals("Done By JD", text(R.id.doneByBtn));
        assertEquals("Done By JD", text(R.id.doneByBtnMulti));
    }

    @Test
    public void errorPathsChangeNothing() {
        logIn();
        // A cancelled server scan (the scanner's Cancel) keeps the server and the login.
        selectTab(3);
        click(SettingsFragment.class, R.id.serverbtn);
        click(ServerFragment.class, R.id.serverScanbtn);
        // The server screen's scan button starts the scanner for a result, and the scanner is
        // built from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        QRCaptureActivity scanner = Robolectric.buildActivity(QRCaptureActivity.class, started.intent).setup().get();
        // Cancel finishes the scanner. Its result code and intent are then handed back to
        // MainActivity as the answer to the request.
        scanner.findViewById(R.id.scan_cancel).performClick();
        assertTrue(scanner.isFinishing());
        ShadowActivity shadowScanner = shadowOf(scanner);
        shadowOf(activity).receiveResult(started.intent, shadowScanner.getResultCode(), shadowScanner.getResultIntent());
        idle();
        // The cancelled scan leaves the URL field, the stored server and the login untouched.
        assertEquals(tokenUrl(), text(R.id.urlEntry));
        assertEquals(tokenUrl(), prefs().getString("oauthURL", null));
        assertTrue(prefs().contains("isLoggedIn"));

        // With the confirmation switch off, a restart offers no Done By confirmation.
        back(ServerFragment.class, R.id.serverToolbar);
        selectTab(0);
        // The confirmation switch is still off here, so JD is chosen without it and the restart
        // asks nothing.
        chooseDoneByJD();
        restart();
        assertTrue(dialogText(), dialogTexts().isEmpty());
        assertEquals("By JD", text(R.id.doneByBtn));
    }
}
