/*
 * Drives the Multi Move tab end to end through AppTestBase helpers. Each test logs in, then fills
 * the current and new location fields by typing or scanning. It then checks the count labels, list
 * rows and report toasts, and onServer reads back where the server now holds each record. Box
 * tracking, chosen at login, decides whether boxes appear in the list and whether selection counts
 * and reports say items or objects. The private steps wrap the waits: enter and count block until
 * a location's count label fills, and setLocation blocks until the report toast appears. setType
 * plays the whole round trip through LocationTypeActivity, and a narrow phone screen is forced so
 * the buttons carry their short labels.
 */
package com.cydavex.argusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Multi Move tab against the stand-in server, on a common phone screen (narrow labels). */
@Config(qualifiers = "w360dp-h800dp")
public class MultiMoveTabTest extends AppTestBase {

    @Test
    public void currentLocationListsWhatStandsThereAndSetsDoneBy() {
        // With box tracking on, STORE-3 lists both an object and box BX-001, so the selection
        // count reads "2 of 2 items". With tracking off the same label says objects, while the
        // location count labels say item or items either way.
        logIn(true);
        assertEquals("2 items", enter(R.id.txtCurrentLocation, "STORE-3", R.id.currentLocationObjectlbl));
        assertEquals("STORE-3", multiText(R.id.currentLocationMulti));
        assertEquals("[2024.1.2: Brass pocket compass, Box BX-001: Small metal instruments]", rows().toString());
        assertEquals("2 of 2 items", multiText(R.id.multiMoveObjectCount));

        // Scanning into the current location replaces STORE-3 with ROOM-101, and its one object
        // becomes the whole list.
        scan(R.id.scanCurrentLocation, "30000002");
        assertEquals("1 item", count(R.id.currentLocationObjectlbl));
        assertEquals("ROOM-101", multiText(R.id.currentLocationMulti));
        assertEquals("[2024.1.1: Blue glazed ceramic bowl]", rows().toString());

        // Staff initials entered in a location field are taken as Done By, not as a location, and
        // the employee preference then holds the full name.
        doneByJD(R.id.txtCurrentLocation);
        assertTrue(prefs().getString("employee", "").contains("Jane Doe"));

        // Closing the current location clears both its label and its field, which leaves the list
        // empty.
        click(MultiMoveFragment.class, R.id.currentLocationMultiClose);
        assertEquals("", multiText(R.id.currentLocationMulti) + multiText(R.id.txtCurrentLocation));
        assertEquals("[]", rows().toString());
    }

    @Test
    public void newLocationByScanAndSwapButtons() {
        logIn(false);
        // Scanning 40000001 into the new location sets Done By to JD instead of setting a
        // location, as the wait confirms.
        scan(R.id.scanNewLocation, "40000001");
        waitFor("Done By", () -> multiText(R.id.doneByBtnMulti).equals("By JD"));
        scan(R.id.scanNewLocation, "30000001");
        assertEquals("1 item", count(R.id.newLocationObjectlbl));
        assertEquals("SHELF-B2", multiText(R.id.newLocationMulti));
        enter(R.id.txtCurrentLocation, "ROOM-101", R.id.currentLocationObjectlbl);
        assertEquals("[2024.1.1: Blue glazed ceramic bowl]", rows().toString());

        // The swap button exchanges the two locations, after which both counts are looked up
        // again. The list then follows SHELF-B2, the new current location.
        click(MultiMoveFragment.class, R.id.moveToNewbtn);
        bothLists();
        assertEquals("SHELF-B2 ROOM-101", multiText(R.id.currentLocationMulti) + " " + multiText(R.id.newLocationMulti));
        assertEquals("[2024.1.3: Child's rocking horse, painted wood]", rows().toString());

        // Swapping back restores ROOM-101 as current and its bowl as the only row.
        click(MultiMoveFragment.class, R.id.moveToCurrentbtn);
        bothLists();
        assertEquals("ROOM-101 SHELF-B2", multiText(R.id.currentLocationMulti) + " " + multiText(R.id.newLocationMulti));
        assertEquals("[2024.1.1: Blue glazed ceramic bowl]", rows().toString());

        click(MultiMoveFragment.class, R.id.newLocationMultiClose);
        assertEquals("", multiText(R.id.newLocationMulti) + multiText(R.id.txtNewLocation));
    }

    @Test
    public void choosingRowsAndOpeningTheirDetails() {
        logIn(true);
        enter(R.id.txtCurrentLocation, "STORE-3", R.id.currentLocationObjectlbl);
        // Rows start selected, so tapping 2024.1.2 deselects it: "2 of 2" becomes "1 of 2", Select
        // None gives 0, tapping the box gives 1 and Select All gives 2 again.
        row("2024.1.2").performClick();
        assertEquals("1 of 2 items", multiText(R.id.multiMoveObjectCount));
        click(MultiMoveFragment.class, R.id.selectNonebtn);
        assertEquals("0 of 2 items", multiText(R.id.multiMoveObjectCount));
        row("Box BX-001").performClick();
        assertEquals("1 of 2 items", multiText(R.id.multiMoveObjectCount));
        click(MultiMoveFragment.class, R.id.selectAllbtn);
        assertEquals("2 of 2 items", multiText(R.id.multiMoveObjectCount));

        // A row's info button opens ObjectFragment for an object and BoxFragment for a box inside
        // the tab's frame, and the wait covers the details lookup.
        row("2024.1.2").findViewById(R.id.multiObjectInfo).performClick();
        idle();
        TextView location = view(ObjectFragment.class, R.id.currentLocationValue);
        waitFor("object details", () -> location.getText().toString().equals("STORE-3"));
        assertTrue(shown() instanceof ObjectFragment);
        back();
        row("Box BX-001").findViewById(R.id.multiObjectInfo).performClick();
        idle();
        assertTrue(shown() instanceof BoxFragment);
        assertEquals("BX-001", text(BoxFragment.class, R.id.boxId));
        back();
        // Returning from the detail screens keeps the selection made before them, still 2 of 2.
        assertTrue(shown() instanceof MultiMoveFragment);
        assertEquals("2 of 2 items", multiText(R.id.multiMoveObjectCount));
    }

    @Test
    public void setLocationMovesTheChosenObjectsToTheNewLocation() throws Exception {
        logIn(false);
        // Set Location stays disabled until a location type and Done By are set, as
        // unknownEntriesAndIncompleteMovesAreRefused checks.
        setType("Temporary Location");
        doneByJD(R.id.txtNewLocation);
        // The seed has one object per location: first bring 2024.1.1 to STORE-3.
        enter(R.id.txtCurrentLocation, "ROOM-101", R.id.currentLocationObjectlbl);
        enter(R.id.txtNewLocation, "STORE-3", R.id.newLocationObjectlbl);
        // A single move is reported in the singular. ROOM-101 is then empty, so the selection
        // label reads "No objects" instead of a count.
        assertEquals("Location set for item.", setLocation());
        assertEquals("No objects", multiText(R.id.multiMoveObjectCount));

        // Box tracking is off, so STORE-3 lists only its two objects and BX-001 is left there, as
        // the later server check confirms.
        enter(R.id.txtNewLocation, "SHELF-A1", R.id.newLocationObjectlbl);
        enter(R.id.txtCurrentLocation, "STORE-3", R.id.currentLocationObjectlbl);
        assertEquals("2 of 2 objects", multiText(R.id.multiMoveObjectCount));
        // On this narrow screen the button carries the selected count in short form.
        assertEquals("Set Loc for 2 Obj", multiText(R.id.setLocationbtnMulti));
        assertEquals("Location set for 2 objects.", setLocation());
        assertEquals("No objects", multiText(R.id.multiMoveObjectCount));
        // onServer sorts the IDs, so the order in which the moves land does not matter here.
        assertEquals("[2024.1.1, 2024.1.2]", onServer("Object", "SHELF-A1").toString());
        assertEquals("[BX-001]", onServer("Box", "STORE-3").toString());
        enter(R.id.txtCurrentLocation, "SHELF-A1", R.id.currentLocationObjectlbl);
        assertEquals("[2024.1.1: Blue glazed ceramic bowl, 2024.1.2: Brass pocket compass]", rows().toString());

        // The server can't be reached: every move fails, and the report says so.
        stopServer();
        // The toast is reset first so the wait sees only this press's report. bothLists is not
        // called because no lookup can answer with the server stopped.
        ShadowToast.reset();
        click(MultiMoveFragment.class, R.id.setLocationbtnMulti);
        waitFor("the report", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Location could not be set for 2 objects.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movesRightAfterTheTokenExpiredSendEachItemsOwnBody() throws Exception {
        logIn(true);
        setType("Temporary Location");
        doneByJD(R.id.txtNewLocation);
        enter(R.id.txtCurrentLocation, "STORE-3", R.id.currentLocationObjectlbl);
        enter(R.id.txtNewLocation, "SHELF-A1", R.id.newLocationObjectlbl);
        // The Move tab's last body (another object to ROOM-101) and a token that has run out.
        prefs().edit().putString("locationString", "[{\"op\":\"add\",\"path\":\"/obj-3/Location1/-\",\"value\":"
                + "[{\"Record\":{\"LocationID\":\"ROOM-101\",\"LocationTy\":\"lt-temp\",\"DoneBy\":"
                + "\"3f2b8c1e-5a47-4d2e-9b1a-7c6d5e4f3a21\",\"#CurLocLink_Marker\":\"yes\"}}]}]")
                .putLong("expires_in", 0).putLong("dateTokenObtained", 0).commit();

        // Each selected record, object 2024.1.2 and box BX-001, lands on SHELF-A1, while 2024.1.3
        // stays held at SHELF-B2 rather than ROOM-101.
        assertEquals("Location set for 2 items.", setLocation());
        assertEquals("[2024.1.2]", onServer("Object", "SHELF-A1").toString());
        assertEquals("[BX-001]", onServer("Box", "SHELF-A1").toString());
        assertEquals("[2024.1.3]", onServer("Object", "SHELF-B2").toString());
    }

    @Test
    public void unknownEntriesAndIncompleteMovesAreRefused() {
        logIn(false);
        // An unknown entry opens a message and leaves the current location empty.
        typeAndDone(R.id.txtCurrentLocation, "NOWHERE-9");
        waitFor("message", () -> dialogText().contains("Barcode NOWHERE-9 was not recognized."));
        dismissDialogs();
        assertEquals("", multiText(R.id.currentLocationMulti));
        // A box's or an object's barcode is refused as a new location, and the message names the
        // record it belongs to.
        typeAndDone(R.id.txtNewLocation, "20000001");
        waitFor("message", () -> dialogText().contains("It is the barcode for box BX-001."));
        dismissDialogs();
        typeAndDone(R.id.txtNewLocation, "10000001");
        waitFor("message", () -> dialogText().contains("It is the barcode for object 2024.1.1."));
        dismissDialogs();

        // The button is kept in a variable so its enabled state can be read after each change
        // below.
        View setLocation = view(MultiMoveFragment.class, R.id.setLocationbtnMulti);
        doneByJD(R.id.txtNewLocation);
        enter(R.id.txtCurrentLocation, "ROOM-101", R.id.currentLocationObjectlbl);
        enter(R.id.txtNewLocation, "SHELF-A1", R.id.newLocationObjectlbl);
        // Both locations and Done By are not enough: the button stays disabled until a type is
        // chosen.
        assertFalse("no type chosen", setLocation.isEnabled());
        setType("Exhibition");
        assertTrue(setLocation.isEnabled());
        click(MultiMoveFragment.class, R.id.selectNonebtn);
        // With nothing selected the button is disabled again, even though a type is set.
        assertFalse("nothing selected", setLocation.isEnabled());
        // "None of the above" clears the type, so reselecting a row still leaves the button
        // disabled.
        setType("None of the above");
        row("2024.1.1").performClick();
        assertFalse("type set back to none", setLocation.isEnabled());
    }

    // ------------------------------------------------------------------ steps

    /** Logs in as the server screen asks, optionally turns box tracking on, opens Multi Move. */
    private void logIn(boolean boxTracking) {
        logIn();
        if (boxTracking) {
            click(R.id.setBoxTracking);
        }
        // Tab index 1 is Multi Move, and any dialog shown on arrival is dismissed.
        selectTab(1);
        dismissDialogs();
    }

    /** The text of the Multi Move screen's view. */
    private String multiText(int id) {
        return text(MultiMoveFragment.class, id);
    }

    /** Types and presses Done; returns the location's item count once loaded. */
    private String enter(int field, String entry, int countLabel) {
        typeAndDone(field, entry);
        return count(countLabel);
    }

    private String count(int countLabel) {
        // The wait accepts any text; the idle afterwards lets pending work, such as the list
        // refresh, finish before the label is read.
        waitFor("the item count", () -> !multiText(countLabel).isEmpty());
        idle();
        return multiText(countLabel);
    }

    /** Waits until both locations have been looked up again. */
    private void bothLists() {
        // This is called after a swap or a move, when both location counts are filled in again.
        count(R.id.currentLocationObjectlbl);
        count(R.id.newLocationObjectlbl);
    }

    /** Staff initials typed into a location field set Done By. */
    private void doneByJD(int field) {
        typeAndDone(field, "JD");
        waitFor("Done By", () -> multiText(R.id.doneByBtnMulti).equals("By JD"));
    }

    private void scan(int button, String scanned) {
        scan(MultiMoveFragment.class, button, scanned);
    }

    /** Set Type: picks the type in LocationTypeActivity, and the result comes back to the app. */
    private void setType(String label) {
        click(MultiMoveFragment.class, R.id.locationTypeBtnMulti);
        // The button starts LocationTypeActivity for a result, and Robolectric records that intent
        // instead of launching it.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LocationTypeActivity.class.getName(), started.getComponent().getClassName());
        // The host is paused and stopped as if the picker covered it, then restarted and resumed
        // once the result has been delivered.
        controller.pause().stop();
        LocationTypeActivity picker = Robolectric.buildActivity(LocationTypeActivity.class, started).setup().get();
        ListView list = picker.findViewById(R.id.locationTypeList);
        // The wait holds until the list has more than one type.
        waitFor("location types", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        int position = 0;
        // The loop has no bound, so the label must be one of the listed types.
        while (!list.getAdapter().getItem(position).equals(label)) {
            position++;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // A pick finishes the picker at once. Its result code and intent are then handed to the
        // host by hand.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.restart().resume();
        idle();
    }

    /** Presses Set Location; returns the report once both lists have been looked up again. */
    private String setLocation() {
        ShadowToast.reset();
        click(MultiMoveFragment.class, R.id.setLocationbtnMulti);
        waitFor("the moves", () -> ShadowToast.getTextOfLatestToast() != null);
        bothLists();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the list's rows. */
    private List<String> rows() {
        return rowTexts(MultiMoveFragment.class, R.id.multiMoveObjectList, R.id.multiObjectLbl);
    }

    private View row(String start) {
        int i = 0;
        // The index of the first row whose text starts with the prefix is used directly as the
        // RecyclerView child index.
        while (!rows().get(i).startsWith(start)) {
            i++;
        }
        return ((RecyclerView) view(MultiMoveFragment.class, R.id.multiMoveObjectList)).getChildAt(i);
    }

    /** The screen on top in the Multi Move tab's frame. */
    private Fragment shown() {
        // The frame's current fragment is what tells MultiMoveFragment, ObjectFragment and
        // BoxFragment apart in the tests.
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_multi_move_frame);
    }

    private void back() {
        // The back press goes through the activity's dispatcher, and the idle lets the fragment
        // change complete.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** The IDs of the objects or boxes whose current location the stand-in server holds as this. */
    private List<String> onServer(String template, String location) throws Exception {
        // The ID field is named from the template, so "Object" gives ObjectID and "Box" gives
        // BoxID. The query selects records whose CurLocLink.LocationID equals the location.
        String id = template + "ID";
        JSONArray records = serverSearch(template, id, "CurLocLink.LocationID=='" + location + "'");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            ids.add(display(records.getJSONObject(i), id));
        }
        // Sorting lets the result compare as a fixed string such as "[2024.1.1, 2024.1.2]".
        Collections.sort(ids);
        return ids;
    }
}
