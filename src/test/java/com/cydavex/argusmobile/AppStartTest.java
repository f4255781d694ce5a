/*
 * Checks how the app starts from MainActivity against the server that AppTestBase starts, and
 * checks the two small activities that open from an intent. The first test expects a fresh start
 * to show four tabs with Settings selected, and the welcome dialog over the server screen. The
 * second test presses the scanner's cancel button, then the alert activity's OK button, then
 * cancels the alert.
 */
package com.cydavex.argusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheFourTabsAndTheWelcomeOnTheServerScreen() {
        launch();
        TabLayout tabs = view(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Move", tabs.getTabAt(0).getText());
        assertEquals("Multi Move", tabs.getTabAt(1).getText());
        assertEquals("Search", tabs.getTabAt(2).getText());
        assertEquals("Settings", tabs.getTabAt(3).getText());
        // Index 3 is Settings, the last of the four tabs named above, so a fresh start opens on
        // Settings rather than on Move.
        assertEquals(3, tabs.getSelectedTabPosition());

        // The dialog's full text is passed as the failure message, so a failed check shows what
        // the dialog actually said.
        assertTrue(dialogText(), dialogText().contains("Welcome to Argus Mobile!"));
        assertTrue(dialogText().contains("Please identify your Argus server."));
        assertTrue(view(R.id.urlEntry).isShown());
        assertTrue(view(R.id.databaseEntry).isShown());
    }

    @Test
    public void scannerAndAlertActivitiesOpenFromAnIntent() {
        QRCaptureActivity scanner = Robolectric.buildActivity(QRCaptureActivity.class).setup().get();
        assertNotNull(scanner.findViewById(R.id.barcode_scanner));
        scanner.findViewById(R.id.scan_cancel).performClick();
        assertTrue(scanner.isFinishing());

        Intent intent = new Intent().putExtra("title", "Note").putExtra("message", "Box 7 moved.");
        Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
        // The flag is set by hand so that the assertFalse below proves pressing OK clears it; if
        // it were left false, that check would pass without the alert doing anything.
        App.isDialogShowing = true;
        assertTrue(dialogText().contains("Note"));
        assertTrue(dialogText().contains("Box 7 moved."));
        pressDialogButton("OK");
        assertFalse(App.isDialogShowing);

        // Back (or a tap outside) cancels the alert and ends its activity too.
        AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        // Runs the work that the cancel queued on the main looper, so isFinishing is read only
        // after the cancel listener has run.
        idle();
        assertTrue(alert.isFinishing());
    }
}
