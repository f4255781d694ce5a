/*
 * Drives the Move tab on the server that AppTestBase starts, always beginning from a fresh login.
 * The tests cover finding objects and boxes by typed ID or scanned barcode, choosing a location
 * type and Done By in their picker activities, and setting or returning a location. Pickers are
 * never launched by Robolectric: a test takes the intent that MoveFragment started, builds the
 * picker from it, drives it, and copies its result back through answer. Changes made on the server
 * are checked through serverHistory, which queries the server directly instead of reading the
 * screen.
 */
package com.cydavex.argusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The Move tab against the stand-in server, from MainActivity after logging in. */
public class MoveTabTest extends AppTestBase {

    /**
     * These are the marks the tests expect in front of a history row's location ID: PIN on the top
     * row, and STAR on the row that a set or return just added.
     */
    private static final String PIN = "\uD83D\uDCCD", DOWN = "\u2193", STAR = "\u2605";

    @Test
    public void findObjectShowsItsPanelHistoryAndImage() {
        logIn();
        find("2024.1.1");
        // The history rows and the image fill in after background requests, so the test polls
        // until both are present before it reads any label.
        waitFor("history and image", () -> rows().size() == 2 && view(MoveFragment.class, R.id.objectImageView).getVisibility() == View.VISIBLE);
        assertEquals("2024.1.1", moveText(R.id.objectlbl));
        assertEquals("2024.1.1: Blue glazed ceramic bowl", moveText(R.id.objectNamelbl));
        // Object 2024.1.1 has two rows, newest first. The next-but-one test shows the server holds
        // ROOM-101 as Exhibition and SHELF-A1 as Permanent Location.
        assertEquals(List.of(PIN + "ROOM-101", DOWN + "SHELF-A1"), rows());

        // Clear empties the ID label and removes the image from the layout (GONE), which the next
        // two asserts check.
        click(MoveFragment.class, R.id.clearbtn);
        assertEquals("", moveText(R.id.objectlbl));
        assertEquals(View.GONE, view(MoveFragment.class, R.id.objectImageView).getVisibility());
        // Scanning barcode 10000001 must load the same object as typing 2024.1.1 did.
        scan("10000001");
        waitFor("object by barcode", () -> moveText(R.id.objectlbl).equals("2024.1.1") && rows().size() == 2);

        // The info button swaps ObjectFragment into the Move tab's container; shownInMoveTab reads
        // what that container now holds.
        click(MoveFragment.class, R.id.imageInfobtn);
        assertTrue(shownInMoveTab() instanceof ObjectFragment);
        assertEquals("2024.1.1", text(ObjectFragment.class, R.id.objectIDValue));
        waitFor("object details", () -> text(ObjectFragment.class, R.id.currentLocationValue).equals("ROOM-101")
                && view(ObjectFragment.class, R.id.objectImage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void findBoxByBarcodeAndThroughTheBoxLinkOfAnObject() {
        logIn();
        find("20000001");
        // Barcode 20000001 loads box BX-001, which has one history row and labels its panel "Box".
        waitFor("box", () -> moveText(R.id.objectlbl).equals("BX-001") && rows().size() == 1);
        assertEquals("Box", moveText(R.id.textView5));
        // The box's name label joins four of its fields with " | ".
        assertEquals("Archival carton | Small metal instruments | Scientific Instruments | Acid-free carton, lid labelled",
                moveText(R.id.objectNamelbl));
        assertEquals(List.of(PIN + DOWN + "STORE-3"), rows());

        // Object 2024.1.2 sits in a box, so its panel shows a box link; clicking it loads BX-001
        // into the same panel.
        find("2024.1.2");
        waitFor("object in a box", () -> moveText(R.id.objectlbl).equals("2024.1.2") && rows().size() == 2);
        click(MoveFragment.class, R.id.boxLink);
        waitFor("box from the link", () -> moveText(R.id.objectlbl).equals("BX-001") && rows().size() == 1);

        click(MoveFragment.class, R.id.imageInfobtn);
        assertTrue(shownInMoveTab() instanceof BoxFragment);
        waitFor("box details", () -> text(BoxFragment.class, R.id.boxValue).equals("BX-001")
                && text(BoxFragment.class, R.id.boxPermanentValue).equals("STORE-3"));
    }

    @Test
    public void scanFieldSetsTheLocationAndDoneBy() {
        logIn();
        find("2024.1.1");
        waitFor("object", () -> rows().size() == 2);
        // A staff barcode scanned while an object is loaded sets Done By instead of loading a
        // record. Once Done By is set, Return is enabled for this object.
        scan("40000001");
        waitFor("staff barcode", () -> moveText(R.id.doneByBtn).equals("By JD"));
        assertTrue(view(MoveFragment.class, R.id.returnBtn).isEnabled());
        // The same field also accepts staff initials.
        find("MS");
        waitFor("staff initials", () -> moveText(R.id.doneByBtn).equals("By MS"));

        // A location typed or scanned fills LookupIdText, and a later one replaces the earlier
        // one.
        find("STORE-3");
        waitFor("location", () -> moveText(R.id.LookupIdText).equals("STORE-3"));
        scan("30000002");
        waitFor("location barcode", () -> moveText(R.id.LookupIdText).equals("ROOM-101"));
        // The tag button clears the chosen location and hides itself, keeping its space in the
        // layout (INVISIBLE).
        click(MoveFragment.class, R.id.tagBtn);
        assertEquals("", moveText(R.id.LookupIdText));
        assertEquals(View.INVISIBLE, view(MoveFragment.class, R.id.tagBtn).getVisibility());
    }

    @Test
    public void chooseLocationType() {
        logIn();
        // The picker lists three types with None of the above last; "Temporary Location" is chosen
        // from it.
        assertEquals(List.of("Exhibition", "Permanent Location", "Temporary Location", "None of the above"),
                chooseType("Temporary Location"));
        assertEquals("Temporary", moveText(R.id.locationTypeBtn)); // narrow screen

        // Again: the cached list shows at once with the type chosen, and the refresh button reloads it.
        Intent asked = ask(R.id.locationTypeBtn);
        // The picker is built from the very intent the Move tab started, so its cached list and
        // checked row come from that intent and the app's state.
        LocationTypeActivity picker = Robolectric.buildActivity(LocationTypeActivity.class, asked).setup().get();
        ListView cached = picker.findViewById(R.id.locationTypeList);
        assertEquals(4, items(cached).size());
        // Row 2 is Temporary Location, the type chosen on the previous pass.
        assertEquals(2, cached.getCheckedItemPosition());
        // Keeping the old adapter lets the wait tell a reload apart from the unchanged list, which
        // has the same four rows.
        ListAdapter before = cached.getAdapter();
        picker.findViewById(R.id.refreshLocations).performClick();
        waitFor("reloaded types", () -> cached.getAdapter() != before && items(cached).size() == 4);
        choose(cached, "None of the above");
        answer(asked, picker);
        // Choosing None of the above puts the button back to its unset label.
        assertEquals("Set Location Type", moveText(R.id.locationTypeBtn));
    }

    @Test
    public void chooseDoneBy() {
        logIn();
        Intent asked = ask(R.id.doneByBtn);
        SetDoneByActivity picker = Robolectric.buildActivity(SetDoneByActivity.class, asked).setup().get();
        ListView list = picker.findViewById(R.id.doneByList);
        // "Cho," is a last name alone, written as "Last, First" with no first name.
        waitFor("staff", () -> items(list).size() == 5);
        // Rows start in the order they were loaded; None of the above stays last under every sort
        // below.
        assertEquals(List.of("Zed Kline (AK)", "Jane Doe (JD)", "Cho, (KC)", "Mark Stone (MS)", "None of the above"), items(list));
        picker.findViewById(R.id.fNameBtn).performClick();
        // Sorting by first name puts "Cho," first because it has no first name.
        assertEquals(List.of("Cho, (KC)", "Jane Doe (JD)", "Mark Stone (MS)", "Zed Kline (AK)", "None of the above"), items(list));
        picker.findViewById(R.id.lNameBtn).performClick();
        // Sorting by last name gives Cho, Doe, Kline, Stone.
        List<String> byLastName = List.of("Cho, (KC)", "Jane Doe (JD)", "Zed Kline (AK)", "Mark Stone (MS)", "None of the above");
        assertEquals(byLastName, items(list));
        // A failed lookup puts the list back in the order shown, so a tapped row gives its own member.
        send(picker, "QQ");
        // QQ matches no staff barcode and no initials, so the picker alerts and stays open.
        waitFor("alert", () -> dialogText().contains("Barcode QQ was not recognized as a barcode or as initials."));
        dismissDialogs();
        choose(list, "Zed Kline (AK)");
        answer(asked, picker);
        // Done By is shared by both tabs, so the Multi Move tab's button shows the same initials.
        assertEquals("By AK", moveText(R.id.doneByBtn));
        assertEquals("By AK", text(R.id.doneByBtnMulti));

        // Again: the cached list in the order chosen last; a scanned staff barcode picks the member.
        asked = ask(R.id.doneByBtn);
        SetDoneByActivity second = Robolectric.buildActivity(SetDoneByActivity.class, asked).setup().get();
        // The second picker shows the last-name order at once, with no wait, because the cached
        // list keeps the last sort.
        assertEquals(byLastName, items(second.findViewById(R.id.doneByList)));
        second.findViewById(R.id.scanbtn).performClick();
        Intent scanner = shadowOf(second).getNextStartedActivityForResult().intent;
        shadowOf(second).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "40000001"));
        // The picker finishes on its own once the scanned barcode matches a staff member.
        waitFor("staff barcode", second::isFinishing);
        answer(asked, second);
        assertEquals("By JD", moveText(R.id.doneByBtn));
    }

    @Test
    public void setLocationMovesTheObjectOnTheServer() throws Exception {
        logIn();
        selectTab(3);
        // Turning on Confirm Location in Settings makes a set end with a confirmation dialog. The
        // return test below, which leaves it unchanged, expects no dialog.
        click(R.id.setLocation); // Settings: Confirm Location
        selectTab(0);
        find("2024.1.1");
        waitFor("object", () -> rows().size() == 2);
        chooseType("Temporary Location");
        chooseDoneBy("MS");
        find("STORE-3");
        waitFor("location", () -> moveText(R.id.LookupIdText).equals("STORE-3"));
        // Set Location becomes enabled only after the object, type, Done By and location above are
        // all in place.
        assertTrue(view(MoveFragment.class, R.id.setLocationBtn).isEnabled());
        click(MoveFragment.class, R.id.setLocationBtn);
        waitFor("new history", () -> rows().size() == 3);
        // The new STORE-3 row takes PIN and STAR, and ROOM-101 loses its PIN.
        assertEquals(List.of(PIN + STAR + "STORE-3", "ROOM-101", DOWN + "SHELF-A1"), rows());
        assertTrue(dialogText(), dialogText().contains("Object 2024.1.1 set to location STORE-3."));
        // The server must hold the new record with its type and initials, newest first.
        assertEquals(List.of("STORE-3 Temporary Location MS", "ROOM-101 Exhibition MS", "SHELF-A1 Permanent Location JD"),
                serverHistory("2024.1.1"));
    }

    @Test
    public void returnToPermanentSendsTheLastPermanentLocation() throws Exception {
        logIn();
        // Object 2024.1.3 is on SHELF-B2 now; SHELF-A1 is the older, permanent row.
        find("2024.1.3");
        waitFor("object", () -> rows().size() == 2);
        assertEquals(List.of(PIN + "SHELF-B2", DOWN + "SHELF-A1"), rows());
        find("JD");
        // Typing initials into the scan field sets Done By, and that enables Return.
        waitFor("Done By", () -> view(MoveFragment.class, R.id.returnBtn).isEnabled());
        click(MoveFragment.class, R.id.returnBtn);
        waitFor("new history", () -> rows().size() == 3);
        // The return adds SHELF-A1 on top with all three marks.
        assertEquals(List.of(PIN + DOWN + STAR + "SHELF-A1", "SHELF-B2", "SHELF-A1"), rows());
        assertTrue(dialogTexts().isEmpty()); // Confirm Location is off
        // The return is stored as a Permanent Location record done by JD.
        assertEquals(List.of("SHELF-A1 Permanent Location JD", "SHELF-B2 Temporary Location JD", "SHELF-A1 Permanent Location JD"),
                serverHistory("2024.1.3"));
    }

    @Test
    public void errorsTheMoveTabReports() throws Exception {
        logIn();
        find("NOPE-42");
        // An unknown text gets an alert that names it.
        waitFor("alert", () -> dialogText().contains("NOPE-42 was not recognized as a barcode or ID."));
        dismissDialogs();
        find("90000001");
        // A party's barcode is recognized, but it is refused with an alert that names the party.
        waitFor("alert", () -> dialogText().contains("It is the barcode for party Lender 12"));
        dismissDialogs();

        find("2024.2.1");
        waitFor("object", () -> moveText(R.id.objectlbl).equals("2024.2.1"));
        find("JD");
        waitFor("Done By", () -> moveText(R.id.doneByBtn).equals("By JD"));
        assertFalse(view(MoveFragment.class, R.id.returnBtn).isEnabled());
        // performClick runs the listener even on a disabled button, which is how this test reaches
        // the no-permanent-location alert.
        click(MoveFragment.class, R.id.returnBtn);
        assertTrue(dialogText(), dialogText().contains("Object 2024.2.1 has no permanent location."));
        dismissDialogs();

        // Turning the phone before a type is chosen puts up the narrow label, which lets Set
        // Location go without a type: the app sends an empty body and the server refuses it.
        RuntimeEnvironment.setQualifiers("+land");
        // Recreates the activity under the landscape qualifier set just above.
        controller.configurationChange();
        idle();
        assertEquals("Set Type", moveText(R.id.locationTypeBtn));
        find("STORE-3");
        waitFor("location", () -> view(MoveFragment.class, R.id.setLocationBtn).isEnabled());
        click(MoveFragment.class, R.id.setLocationBtn);
        waitFor("alert", () -> dialogText().contains("Unable to update database to set object 2024.2.1 to location null."));
        // The refused set leaves no record on the server for this object.
        assertTrue(serverHistory("2024.2.1").isEmpty());
    }

    private void find(String text) {
        typeAndDone(R.id.moveScanField, text);
    }

    /** Scans with the Move tab's scan button; the scanner answers with the text. */
    private void scan(String contents) {
        scan(MoveFragment.class, R.id.scanButton, contents);
    }

    private Intent ask(int button) {
        click(MoveFragment.class, button);
        // Returns the intent that the button started for a result; the test builds the picker from
        // it and later answers it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent asked, Activity picker) {
        // The picker must have ended itself; its result code and intent are then delivered to
        // MainActivity as if Android returned them.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Chooses the type in the picker that the Set Location Type button opens; returns the list shown. */
    private List<String> chooseType(String type) {
        Intent asked = ask(R.id.locationTypeBtn);
        LocationTypeActivity picker = Robolectric.buildActivity(LocationTypeActivity.class, asked).setup().get();
        ListView list = picker.findViewById(R.id.locationTypeList);
        // The types load after the picker starts, so the test waits until the wanted type is
        // listed.
        waitFor("location types", () -> items(list).contains(type));
        List<String> shown = items(list);
        choose(list, type);
        answer(asked, picker);
        return shown;
    }

    private void chooseDoneBy(String initials) {
        Intent asked = ask(R.id.doneByBtn);
        SetDoneByActivity picker = Robolectric.buildActivity(SetDoneByActivity.class, asked).setup().get();
        // More than one row means staff have loaded, besides the final None of the above.
        waitFor("staff", () -> items(picker.findViewById(R.id.doneByList)).size() > 1);
        send(picker, initials);
        answer(asked, picker);
    }

    /** Types into the Done By picker's initials field and presses the keyboard's Send. */
    private static void send(SetDoneByActivity picker, String text) {
        EditText field = picker.findViewById(R.id.txtStaffBarcode);
        field.setText(text);
        // The Send action is what triggers the picker's lookup of the typed text.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        // A list with no adapter yet gives an empty result instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private static void choose(ListView list, String item) {
        int position = items(list).indexOf(item);
        // The row index serves as both position and id. An item that is not listed gives index -1.
        list.performItemClick(null, position, position);
    }

    private List<String> rows() {
        // Each row's objectIdText label, top row first.
        return rowTexts(MoveFragment.class, R.id.moveObjectList, R.id.objectIdText);
    }

    private Fragment shownInMoveTab() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.moveFragmentContainer);
    }

    /** The text of the Move tab's view. */
    private String moveText(int id) {
        return text(MoveFragment.class, id);
    }

    /** The object's location history on the stand-in, newest first: "ID type initials". */
    private List<String> serverHistory(String objectId) throws Exception {
        // serverSearch logs in on its own. The command picks the object's location records, newest
        // first by LocnDt and then DtTmModifd.
        JSONArray records = serverSearch("LocationD", "LocationID,LocationTy.CodeDesc,DoneBy.Initials",
                "Location1@Object.ObjectID=='" + objectId + "' sortby LocnDt desc, DtTmModifd desc");
        List<String> history = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            history.add(display(r, "LocationID") + " " + display(r, "LocationTy.CodeDesc") + " " + display(r, "DoneBy.Initials"));
        }
        return history;
    }
}
