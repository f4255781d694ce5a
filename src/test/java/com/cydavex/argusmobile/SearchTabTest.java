/*
 * Exercises the Search tab: object and box searches and their result rows. It also covers handing
 * a record to the Move tab, the ObjectFragment and BoxFragment detail screens, and the LOG=
 * commands typed into the ID field along with the LogFragment that shows the log. Searches go
 * through search or an IME search action, and waitForSearch then blocks until the progress bar is
 * no longer visible. rows reads each row only after scrolling it into view. LogLevel holds its
 * settings in static fields, so resetLogging puts them back by reflection before and after every
 * test, keeping one test's level from leaking into the next.
 */
package com.cydavex.argusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydavex.argusmobile.models.LogLevel;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The Search tab: objects and boxes, their detail screens, and the LOG= commands and log view. */
public class SearchTabTest extends AppTestBase {

    /**
     * In the tab order used here, Move is 0 and Settings is 3.
     */
    private static final int SEARCH_TAB = 2;

    /** LogLevel keeps its state in statics, which outlive a test in the same sandbox. */
    @Before
    @After
    public void resetLogging() throws Exception {
        set("logging", false);
        set("logLevel", 0);
        set("levelMessage", null);
        set("levelInitial", "e");
    }

    private static void set(String name, Object value) throws Exception {
        // getDeclaredField reaches the private statics, and the null target passed to set is what
        // static fields take.
        Field field = LogLevel.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Searches with the Search button and waits for the answer. */
    private void search(String id, String synopsis) {
        // Both fields are typed on every search, so an empty synopsis clears any earlier one.
        type(R.id.txtObjectID, id);
        type(R.id.txtsynopsis, synopsis);
        click(R.id.buttonSearchObject);
        waitForSearch();
    }

    private void waitForSearch() {
        // The search counts as done once the bar is not VISIBLE, whether it is hidden or gone.
        waitFor("the search", () -> view(R.id.searchObjectProgressBar).getVisibility() != View.VISIBLE);
    }

    /** The rows of the result list, scrolling to each as a user would. */
    private List<String> rows() {
        RecyclerView list = view(R.id.objectResultsRecyclerView);
        List<String> rows = new ArrayList<>();
        // Each position is fetched through row, which scrolls to it first, because the
        // RecyclerView only has holders for rows that are laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.objectIdText)).getText().toString());
        }
        return rows;
    }

    private View row(int position) {
        RecyclerView list = view(R.id.objectResultsRecyclerView);
        list.scrollToPosition(position);
        idle();
        // After the scroll and idle the holder exists; without them,
        // findViewHolderForAdapterPosition returns null for rows off screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text the Move tab shows for its object or box, once its lookup has answered. */
    private String moveTabShows(String id) {
        // The ID is checked first because the name label fills only after the Move tab's lookup,
        // and handing a record over also switches to tab 0.
        waitFor("the Move tab to show " + id, () -> id.equals(text(MoveFragment.class, R.id.objectlbl)));
        TabLayout tabs = view(R.id.tab_layout);
        assertEquals(0, tabs.getSelectedTabPosition());
        return text(MoveFragment.class, R.id.objectNamelbl);
    }

    private void command(String text) {
        dismissDialogs();
        // Commands take the same route as a search: the ID field submitted with the search action.
        typeAndSubmit(R.id.txtObjectID, text, EditorInfo.IME_ACTION_SEARCH);
    }

    private void turnOnBoxTracking() {
        // Box tracking is a switch in the Settings tab, so the test visits that tab and comes
        // back.
        selectTab(3);
        click(SettingsFragment.class, R.id.setBoxTracking);
        selectTab(SEARCH_TAB);
    }

    @Test
    public void searchObjectsAndHandOneToTheMoveTab() {
        logIn();
        selectTab(SEARCH_TAB);
        search("2024.1", "");
        // "2024.1" finds the three 2024.1 objects but not 2024.2.1.
        assertEquals("3 matches", text(R.id.matcheslbl));
        assertEquals(List.of("2024.1.1: Blue glazed ceramic bowl", "2024.1.2: Brass pocket compass",
                "2024.1.3: Child's rocking horse, painted wood"), rows());

        click(R.id.buttonClearObjectSearch);
        assertEquals("", text(R.id.txtObjectID) + text(R.id.txtsynopsis) + text(R.id.matcheslbl));
        assertEquals(List.of(), rows());

        // The synopsis search ignores case: "REED" finds "Woven reed basket".
        typeAndSubmit(R.id.txtsynopsis, "REED", EditorInfo.IME_ACTION_SEARCH);
        waitForSearch();
        assertEquals(List.of("2024.2.1: Woven reed basket"), rows());
        row(0).performClick();
        idle();
        // Picking a row shows the Move button, labelled with that row's ID.
        assertEquals(View.VISIBLE, view(R.id.searchMoveObjectButton).getVisibility());
        assertEquals("Move 2024.2.1", text(R.id.searchMoveObjectButton));

        click(R.id.searchMoveObjectButton);
        assertEquals("2024.2.1: Woven reed basket", moveTabShows("2024.2.1"));
    }

    @Test
    public void searchBoxesWithBoxTrackingOn() {
        logIn();
        selectTab(SEARCH_TAB);
        // The choice between objects and boxes stays disabled until box tracking is on.
        assertFalse(view(R.id.searchObjectsOrBoxes).isEnabled());
        turnOnBoxTracking();
        assertTrue(view(R.id.searchObjectsOrBoxes).isEnabled());
        type(R.id.txtObjectID, "2024");
        // Switching to boxes relabels the ID field and empties what was typed in it.
        click(R.id.searchBoxes);
        assertEquals("Box ID", text(R.id.objectIDlbl));
        assertEquals("", text(R.id.txtObjectID));

        search("BX", "");
        assertEquals("2 matches", text(R.id.matcheslbl));
        assertEquals(List.of("BX-001: Small metal instruments", "BX-002: Silk & cotton samples"), rows());
        // The synopsis narrows the same ID search, and the ampersand matches as typed.
        search("BX", "silk & cotton");
        assertEquals(List.of("BX-002: Silk & cotton samples"), rows());
        search("BX", "metal");
        assertEquals(List.of("BX-001: Small metal instruments"), rows());
        row(0).performClick();
        idle();
        assertEquals("Move BX-001", text(R.id.searchMoveObjectButton));
        click(R.id.searchMoveObjectButton);
        moveTabShows("BX-001");
    }

    @Test
    public void objectDetails() {
        logIn();
        selectTab(SEARCH_TAB);
        // Verbose logging is turned on first so the getImage trace checked below is recorded.
        command("LOG=VERBOSE");
        dismissDialogs();
        search("2024.1", "");
        row(0).findViewById(R.id.moreInfoButton).performClick();
        waitFor("the image", () -> view(ObjectFragment.class, R.id.objectImage).getVisibility() == View.VISIBLE);
        // Fetched once, when both image lookups have answered.
        assertEquals(1, ShadowLog.getLogsForTag("ObjectFragment.java").stream()
                .filter(line -> line.msg.equals("#### getImage ####")).count());
        // The details come from separate lookups, so the wait covers one field from each.
        waitFor("the details", () -> text(ObjectFragment.class, R.id.currentLocationValue).length() > 0
                && text(ObjectFragment.class, R.id.barcodeValue).length() > 0
                && text(ObjectFragment.class, R.id.dimensionValue).length() > 0);
        assertEquals("2024.1.1", text(ObjectFragment.class, R.id.objectIDValue));
        assertEquals("Blue glazed ceramic bowl", text(ObjectFragment.class, R.id.synopsisValue));
        assertEquals("10000001", text(ObjectFragment.class, R.id.barcodeValue));
        assertEquals("ROOM-101", text(ObjectFragment.class, R.id.currentLocationValue));
        assertEquals("SHELF-A1", text(ObjectFragment.class, R.id.permanentLocationValue));
        // Previous locations are shown as a count: 1 here and 0 for BX-001.
        assertEquals("1", text(ObjectFragment.class, R.id.previousLocationsValue));
        assertEquals("ca. 1890", text(ObjectFragment.class, R.id.dateCreatedValue));
        assertEquals("12 x 12 x 6 cm", text(ObjectFragment.class, R.id.dimensionValue));
        assertEquals(View.GONE, view(ObjectFragment.class, R.id.noImage).getVisibility());

        // The toolbar's back removes the detail screen from the fragment manager rather than only
        // hiding it.
        back(ObjectFragment.class, R.id.objectToolbar);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ObjectFragment));

        row(1).findViewById(R.id.moreInfoButton).performClick();
        // The second object has no image, so the "No image" placeholder is shown instead.
        waitFor("no image", () -> view(ObjectFragment.class, R.id.noImage).getVisibility() == View.VISIBLE);
        assertEquals("No image", text(ObjectFragment.class, R.id.noImage));
        assertEquals("2024.1.2", text(ObjectFragment.class, R.id.objectIDValue));
        click(ObjectFragment.class, R.id.moveObjectButton);
        assertEquals("2024.1.2: Brass pocket compass", moveTabShows("2024.1.2"));
    }

    @Test
    public void boxDetails() {
        logIn();
        turnOnBoxTracking();
        click(R.id.searchBoxes);
        search("BX-001", "");
        row(0).findViewById(R.id.moreInfoButton).performClick();
        waitFor("the details", () -> text(BoxFragment.class, R.id.boxCurrentValue).length() > 0
                && text(BoxFragment.class, R.id.boxBarcodeValue).length() > 0
                && text(BoxFragment.class, R.id.departmentValue).length() > 0);
        assertEquals("BX-001", text(BoxFragment.class, R.id.boxValue));
        assertEquals("Archival carton", text(BoxFragment.class, R.id.boxTypeValue));
        assertEquals("Scientific Instruments", text(BoxFragment.class, R.id.departmentValue));
        assertEquals("Small metal instruments", text(BoxFragment.class, R.id.contentValue));
        assertEquals("20000001", text(BoxFragment.class, R.id.boxBarcodeValue));
        assertEquals("STORE-3", text(BoxFragment.class, R.id.boxCurrentValue));
        assertEquals("STORE-3", text(BoxFragment.class, R.id.boxPermanentValue));
        assertEquals("0", text(BoxFragment.class, R.id.boxPreviousValue));

        click(BoxFragment.class, R.id.moveBoxButton);
        moveTabShows("BX-001");
    }

    @Test
    public void logCommandsSetTheLevelAndSwitchLogging() {
        logIn();
        selectTab(SEARCH_TAB);
        // Each command is paired with the text its dialog must contain. The lowercase
        // "log=verbose" shows that case is ignored. LOG=ON after LOG=OFF brings back the warning
        // level set just before, and NONE gives the same message as OFF.
        String[][] commands = {
                {"log=verbose", "Logging everything (verbose)."},
                {"LOG=DEBUG", "Logging debug messages and above."},
                {"LOG=INFO", "Logging info, warnings and errors."},
                {"LOG=WARN", "Logging warnings and errors."},
                {"LOG=OFF", "Logging is off."},
                {"LOG=ON", "Logging warnings and errors."},
                {"LOG=ERROR", "Logging errors only."},
                {"LOG=NONE", "Logging is off."},
                {"LOG=CLEAR", "The log was cleared and copied to the clipboard."},
        };
        for (String[] command : commands) {
            command(command[0]);
            assertTrue(command[0] + ": " + dialogText(), dialogTexts().contains(command[1]));
        }
        // The command text stays in the ID field after LOG=CLEAR runs.
        assertEquals("LOG=CLEAR", text(R.id.txtObjectID));
        // With ERROR the last level chosen, the level initial still reads "e" after NONE and
        // CLEAR.
        assertEquals("e", LogLevel.levelInitial);
    }

    @Test
    public void logViewShowsTheAppsLogLines() {
        logIn();
        selectTab(SEARCH_TAB);
        command("LOG=VERBOSE");
        dismissDialogs();
        search("2024.2.1", "");
        command("LOG=SHOW");
        String log = text(LogFragment.class, R.id.logView);
        // The shown log opens with a header line for message 1.
        assertTrue(log, log.startsWith("[start of message 1 to "));
        assertTrue(log, log.contains("\t\tVERBOSE\tSearchFragment.java: #### doSearch ####"));
        assertTrue(log, log.contains("LogLevel.java: Logging everything (verbose)."));
        // A log line starts with a six-digit number followed by a month-day timestamp with
        // hundredths of a second.
        assertTrue(log, log.matches("(?s).*\n#000001\t\t\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\t\t.*"));
        Spanned shown = (Spanned) ((TextView) view(LogFragment.class, R.id.logView)).getText();
        int at = log.indexOf("#### doSearch ####");
        // The VERBOSE doSearch line is coloured black.
        assertEquals(Color.BLACK, shown.getSpans(at, at, ForegroundColorSpan.class)[0].getForegroundColor());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Showing the log also copies it to the clipboard.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("#### doSearch ####"));

        closeLog();
        command("LOG=WARN");
        command("LOG=SHOW");
        // With WARN set, the shown log leaves out the verbose lines written earlier.
        assertFalse(text(LogFragment.class, R.id.logView).contains("VERBOSE"));

        click(LogFragment.class, R.id.clearButton);
        assertEquals("The log is empty.", text(LogFragment.class, R.id.logView));
        closeLog();
        command("LOG=VERBOSE");
        command("LOG=SHOW");
        log = text(LogFragment.class, R.id.logView);
        // Lines written after the clear, such as the searchObject trace from these commands,
        // appear. The doSearch line from before the clear does not.
        assertTrue(log, log.contains("#### searchObject ####"));
        assertFalse(log, log.contains("#### doSearch ####"));
    }

    private void closeLog() {
        back(LogFragment.class, R.id.logToolbar);
    }

    @Test
    public void searchErrorPaths() {
        // Launched without logging in, neither the search nor the log command brings up a dialog
        // or results.
        launch();
        dismissDialogs();
        selectTab(SEARCH_TAB);
        type(R.id.txtObjectID, "2024.1.1");
        click(R.id.buttonSearchObject);
        command("LOG=VERBOSE");
        assertEquals(List.of(), dialogTexts());
        assertEquals("", text(R.id.matcheslbl));
        assertEquals(List.of(), rows());

        logInOnServerScreen();
        selectTab(SEARCH_TAB);
        // "2024.9" matches nothing: the label says so, there are no rows, and the Move button is
        // invisible but keeps its space.
        search("2024.9", "");
        assertEquals("No matches found.", text(R.id.matcheslbl));
        assertEquals(List.of(), rows());
        assertEquals(View.INVISIBLE, view(R.id.searchMoveObjectButton).getVisibility());

        // An unknown level such as LOUD is answered with the off message in a Logging dialog.
        command("LOG=LOUD");
        assertEquals(List.of("Logging", "Logging is off.", "OK"), dialogTexts());
        command("LOG=DEBUG");
        // After "XLOG=", the dialog shows the DEBUG message and the result list stays empty.
        command("XLOG=");
        assertEquals(List.of("Logging", "Logging debug messages and above.", "OK"), dialogTexts());
        assertEquals(List.of(), rows());
    }
}
