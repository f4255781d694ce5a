package com.cydavex.argusmobile.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cydavex.argusmobile.R;
import com.cydavex.argusmobile.utils.APICall;
import com.cydavex.argusmobile.utils.APIInterface;
import com.cydavex.argusmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Staff represents a staff member that can be chosen in the "done by" list.
 */
public class Staff implements Parcelable {

  /**
   * TAG for the class.
   */
  private static final String TAG = "Staff.java";

  /**
   * List that will be populated after calling the Argus REST API
   * to search for staff.
   */
  public static ArrayList<Staff> staff;
  /**
   * Comparator to sort staff by initial.
   */
  public static Comparator<Staff> initialComparator = (staff1, staff2) -> {
    // Upper-casing makes the comparison case-insensitive. A null initial throws
    // NullPointerException.
    String initial1 = staff1.getInitial().toUpperCase();
    String initial2 = staff2.getInitial().toUpperCase();

    return initial1.compareTo(initial2);
  };
  /**
   * Comparator to sort staff by first name.
   */
  public static Comparator<Staff> fNameComparator = (staff1, staff2) -> {
    // The key joins first name, last name and initial, so equal first names fall back to last
    // name, then initial. For example, "John Smith" with initial "js" becomes "JOHN SMITH JS". An
    // empty first name leaves a leading space, which sorts before any letter.
    String staff1Name = staff1.getFName().toUpperCase() + " " + staff1.getLName().toUpperCase() +
        " " + staff1.getInitial().toUpperCase();
    String staff2Name = staff2.getFName().toUpperCase() + " " + staff2.getLName().toUpperCase() +
        " " + staff2.getInitial().toUpperCase();

    return staff1Name.compareTo(staff2Name);
  };
  /**
   * Comparator to sort staff by last name.
   */
  public static Comparator<Staff> lNameComparator = (staff1, staff2) -> {
    // This builds the same key with the last name first, e.g. "SMITH JOHN JS".
    String staff1Name = staff1.getLName().toUpperCase() + " " + staff1.getFName().toUpperCase() +
        " " + staff1.getInitial().toUpperCase();
    String staff2Name = staff2.getLName().toUpperCase() + " " + staff2.getFName().toUpperCase() +
        " " + staff2.getInitial().toUpperCase();

    return staff1Name.compareTo(staff2Name);
  };

  /**
   * Creator for the parcelable artifact.
   */
  public static final Parcelable.Creator<Staff> CREATOR = new Parcelable.Creator<Staff>() {
    @Override
    public Staff createFromParcel(Parcel source) {
      return new Staff(source);
    }

    @Override
    public Staff[] newArray(int size) {
      return new Staff[size];
    }
  };

  /**
   * Staff ID.
   */
  private UUID id;
  /**
   * Staff initial.
   */
  private String initial;
  /**
   * Staff Name.
   */
  private String name;
  /**
   * Staff record URI in Argus.
   */
  private String uri;

  /**
   * Staff first name.
   */
  private String fName;
  /**
   * Staff last name.
   */
  private String lName;

  /**
   * Constructor for the class.
   *
   * @param id      staff ID
   * @param initial staff initial
   * @param name    staff name
   * @param uri     staff record URI
   */
  public Staff(UUID id, String initial, String name, String uri) {
    LogLevel.verbose(TAG, "#### initialize ####");
    this.id = id;
    this.initial = initial;
    this.name = name;
    this.uri = uri;
    splitName(name);
  }

  /**
   * Fields are read in the order writeToParcel writes them, so the two must change together. First
   * and last name are not parcelled; splitName rebuilds them from name.
   */
  private Staff(Parcel in) {
    LogLevel.verbose(TAG, "#### initialize parcel ####");
    this.id = UUID.fromString(in.readString());
    this.initial = in.readString();
    this.name = in.readString();
    this.uri = in.readString();
    splitName(name);
  }

  @Override
  public int describeContents() {
    LogLevel.verbose(TAG, "#### describeContents ####");
    // 0 means the parcel holds no special content such as file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    LogLevel.verbose(TAG, "#### writeToParcel ####");
    // id must be non-null here, and its text must parse back through UUID.fromString on read.
    dest.writeString(this.id.toString());
    dest.writeString(this.initial);
    dest.writeString(this.name);
    dest.writeString(this.uri);
  }

  /**
   * Getter for staff first name.
   *
   * @return string
   */
  String getFName() {
    LogLevel.verbose(TAG, "#### getFName ####");
    LogLevel.debug(TAG, "First Name: " + this.fName);
    return fName;
  }

  /**
   * Getter for staff last name.
   *
   * @return string
   */
  String getLName() {
    LogLevel.verbose(TAG, "#### getLName ####");
    LogLevel.debug(TAG, "Last Name: " + this.lName);
    return lName;
  }

  /**
   * Split the full name into first and last name, keeping a trailing suffix with the first name.
   *
   * @param name full staff name
   */
  private void splitName(String name) {
    // Requires a non-null name whose first character is not a space. Otherwise split throws, or
    // charAt(length - 1) throws on an empty first word.
    LogLevel.verbose(TAG, "#### splitName ####");
    String[] names = name.split(" ");
    int suffixRange = names.length;
    LogLevel.debug(TAG, "Number of names: " + suffixRange);

    fName = "";

    // A first word ending in a comma marks "Last, First" order.
    char firstWordEnd = names[0].charAt(names[0].length() - 1);
    char singleComma = ',';

    //check if Last Name, First Name format
    if (singleComma == firstWordEnd){
      lName = names[0];
      // With exactly two words, the second becomes the first name unless it is a suffix. So
      // "Smith, Jr" leaves the first name empty, as does a lone "Smith,".
      if(2 >= names.length){
        if(2 == names.length && !isSuffix(names[1].toUpperCase(), 0, 19)){
          fName = names[1];
        }
      } else {
        // With three or more words, all are kept without a suffix check. "Smith, John Jr." gives
        // first name "John Jr.".
        StringBuilder firstNames = new StringBuilder();
        for(int x = 1; x < names.length; x++){
          firstNames.append(names[x]).append(" ");
        }
        fName = firstNames.toString();
      }
      fName = fName.trim();
      int index = -1;

      //remove comma(s)
      do {
        // Every comma is removed, so "Smith, John, Jr" ends with first name "John Jr".
        index = fName.indexOf(',');
        if (index >= 0) {
          String firstPart = fName.substring(0, index);
          String secondPart = fName.substring(index + 1);
          fName = firstPart + secondPart;
        }
      } while(index>=0);
    }else {
      //check if last name is a suffix. If suffix then subtract 1 from the range
      if (isSuffix(names[names.length - 1].toUpperCase(), 0, 19)) {
        suffixRange--;
      }

      // This covers one word, or one word plus a suffix. "John Jr" gives last name "John" and an
      // empty first name.
      if (1 >= suffixRange) {
        //only one word available, and/or suffix included
        lName = names[0];
      } else {
        //last name is always the last word, except suffix
        lName = names[suffixRange - 1];

        //build the first name from an array of words
        StringBuilder sb = new StringBuilder();
        // "John Smith Jr" gives suffixRange 2, last name "Smith" and first name "John Jr". "Mary
        // Ann Smith" gives last name "Smith" and first name "Mary Ann".
        for (int i = 0; i < suffixRange - 1; i++) {
          sb.append(names[i]).append(" ");
        }
        if (suffixRange != names.length) {
          //add suffix
          sb.append(names[suffixRange]);
        }
        fName = sb.toString();
        fName = fName.trim();
      }
    }
    //check the lastName is without comma otherwise it messes up comparing
    int lastNameLength = lName.length() - 1;
    // A trailing comma would sort "Smith," after "Smith" in the last-name order. "John Smith,"
    // also lands here. lName must be non-empty.
    if (lName.charAt(lastNameLength) == ','){
      lName = lName.substring(0, lastNameLength);
    }
    LogLevel.debug(TAG, "First Name: " + this.fName);
    LogLevel.debug(TAG, "Last Name: " + this.lName);
  }

  /**
   * Check if a substring is a suffix or not. The method is called recursively to check the
   * string.
   *
   * @param word       substring
   * @param startIndex start index of the string array
   * @param endIndex   end index of the string array
   * @return boolean
   */
  private boolean isSuffix(String word, int startIndex, int endIndex) {
    // This is a binary search over suffixArr, so the array must stay sorted by String.compareTo.
    // The endIndex 19 passed by callers must equal its last index, so adding an entry means
    // updating both. Only exact upper-case matches count.
    LogLevel.verbose(TAG, "#### isSuffix ####");
    // array of suffixes
    String[] suffixArr = new String[]{"I", "II", "III", "IV", "IX", "JNR", "JNR.", "JR", "JR.",
                                      "JUNIOR", "SENIOR", "SNR", "SNR.", "SR", "SR.", "V", "VI",
                                      "VII", "VIII", "X"};

    if (startIndex <= endIndex) {
      int middleIndex = startIndex + (endIndex - startIndex) / 2;
      if (word.compareTo(suffixArr[middleIndex]) < 0) {
        return isSuffix(word, startIndex, middleIndex - 1);
      } else if (word.compareTo(suffixArr[middleIndex]) > 0) {
        return isSuffix(word, middleIndex + 1, endIndex);
      } else {
        //check if a word is a suffix
        if (word.equals(suffixArr[middleIndex])) {
          return true;
        } else {
          return false;
        }
      }
    } else { //substring not found in the array
      return false;
    }
  }

  /**
   * Getter for the staff ID.
   *
   * @return UUID
   */
  UUID getID() {
    return id;
  }

  /**
   * Getter for the staff initial.
   *
   * @return string
   */
  public String getInitial() {
    LogLevel.verbose(TAG, "#### getInitial ####");
    LogLevel.debug(TAG, "Initial: " + this.initial);
    return this.initial;
  }

  /**
   * Setter for the staff name.
   *
   * @param name string
   */
  public void setName(String name) {
    LogLevel.verbose(TAG, "#### setName ####");
    LogLevel.debug(TAG, "New name: " + name);
    this.name = name;
  }

  /**
   * Getter for the staff name.
   *
   * @return string
   */
  public String getName() {
    LogLevel.verbose(TAG, "#### getName ####");
    LogLevel.debug(TAG, "Name: " + this.name);
    return this.name;
  }

  /**
   * Create staff display name using the staff name and initial.
   *
   * @return string
   */
  String getDisplayName() {
    LogLevel.verbose(TAG, "#### getDisplayName ####");
    LogLevel.debug(TAG, "Display Name: " + this.name + " (" + this.initial + ")");
    return this.name + " (" + this.initial + ")";
  }

  /**
   * Convert the staff from its artifact type to JSON. JSON is mainly used for caching and setting
   * preferences.
   *
   * @return JSONObject
   */
  public JSONObject toJSON() {
    LogLevel.verbose(TAG, "#### toJSON ####");
    JSONObject jobject = new JSONObject();
    try {
      // These four keys are what gets cached under "Staff". fName and lName are not stored because
      // they derive from name. A JSONException is only logged, and the partly filled object is
      // returned.
      jobject.put("id", this.id.toString());
      jobject.put("initial", this.initial);
      jobject.put("name", this.name);
      jobject.put("uri", this.uri);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    LogLevel.debug(TAG, "Staff as JSON: " + jobject.toString());

    return jobject;
  }

  /**
   * Compare two Staff artifacts using their IDs.
   *
   * @param compareStaff Staff
   * @return boolean
   */
  boolean equalTo(Staff compareStaff) {
    // Equality is by ID only, even if name or initials differ. A null argument throws
    // NullPointerException.
    LogLevel.verbose(TAG, "#### equalTo ####");
    UUID compareID = compareStaff.getID();
    return this.id.equals(compareID);
  }

  /**
   * Search Argus to populate the list of staff. The search is done by calling the Argus REST API
   * using a search filter. The staff artifact is created from each record and then added to the
   * list of staff.
   *
   * @param activity Activity where this method is called from
   * @param viewId   ID of the button whose sort order is applied
   */
  public static void getStaff(final Activity activity, int viewId) {
    LogLevel.verbose(TAG, "#### Staff.getStaff ####");
    final ProgressBar loader = activity.findViewById(R.id.progressBar);
    SharedPreferences prefs = activity.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

    String protocol = prefs.getString("protocol", null);
    String host = prefs.getString("host", null);
    int port = prefs.getInt("port", -1);
    String path = prefs.getString("path", null);
    String dbname = prefs.getString("dbname", null);
    String baseURL = protocol + "://" + host + ":" + port + ((path == null) ? "" : "/" + path)
        + "/_rest/databases/" + dbname;

    // fields limits each record to SystemKey, Initials and Name, the arrays read in PostExecute. A
    // page-size of 999999 brings all matches back in one page.
    String url = baseURL + "/templates/Staff/search-result"
        + "?command=Obsolete%3D%3D'no'%20and%20not%20Initials%3D''&fields=SystemKey,Initials,Name"
        + "&page=0"
        + "&page-size=999999";

    APIInterface callback = new APIInterface<JSONObject>() {

      /**
       * Disables the staff controls while the request is running.
       */
      @Override
      public void PreExecute() {
        LogLevel.verbose(TAG, "#### PreExecute ####");

        // PostExecute re-enables these views, so both lists must name the same views.
        activity.findViewById(R.id.txtStaffBarcode).setEnabled(false);
        activity.findViewById(R.id.doneByList).setEnabled(false);
        activity.findViewById(R.id.refreshDoneBy).setEnabled(false);
        activity.findViewById(R.id.cancelbtn).setEnabled(false);
        activity.findViewById(R.id.scanbtn).setEnabled(false);
        activity.findViewById(R.id.initialsBtn).setEnabled(false);
        activity.findViewById(R.id.fNameBtn).setEnabled(false);
        activity.findViewById(R.id.lNameBtn).setEnabled(false);
      }

      /**
       * Re-enables the controls and builds, caches, sorts and shows the list of staff.
       *
       * @param result Object
       */
      @Override
      public <T> void PostExecute(T result) {
        LogLevel.verbose(TAG, "#### PostExecute ####");
        LogLevel.debug(TAG, "Staff Response...");
        LogLevel.debug(TAG, result.toString());

        loader.setVisibility(View.GONE);

        activity.findViewById(R.id.txtStaffBarcode).setEnabled(true);
        activity.findViewById(R.id.doneByList).setEnabled(true);
        activity.findViewById(R.id.refreshDoneBy).setEnabled(true);
        activity.findViewById(R.id.cancelbtn).setEnabled(true);
        activity.findViewById(R.id.scanbtn).setEnabled(true);
        activity.findViewById(R.id.initialsBtn).setEnabled(true);
        activity.findViewById(R.id.fNameBtn).setEnabled(true);
        activity.findViewById(R.id.lNameBtn).setEnabled(true);

        staff = new ArrayList<>();
        try {
          JSONArray records = ((JSONObject) result).getJSONArray("records");
          int count = records.length();
          Staff artifact;
          for (int i = 0; i < count; i++) {
            JSONObject record = records.getJSONObject(i);
            JSONArray systemKey = record.getJSONArray("SystemKey");
            JSONArray initials = record.getJSONArray("Initials");
            JSONArray name = record.getJSONArray("Name");
            String staffURI = record.getString("_uri");

            // Each field is an array whose first element's "display" holds the value. SystemKey
            // must parse as a UUID, or UUID.fromString throws IllegalArgumentException, which the
            // JSONException catch does not handle.
            JSONObject systemKeyObject = systemKey.getJSONObject(0);
            JSONObject nameObject = name.getJSONObject(0);
            JSONObject initialObject = initials.getJSONObject(0);

            artifact = new Staff(UUID.fromString(systemKeyObject.getString("display")),
                initialObject.getString("display"), nameObject.getString("display"), staffURI);
            staff.add(artifact);
          }
        } catch (JSONException e) {
          // On a JSONException the loop stops, but staff already parsed is still cached and shown.
          LogLevel.error(TAG, "Unable to update token. Error: " + e.getMessage());
          e.printStackTrace();
        }

        /* cache staff on the device */
        Set<String> staffSet = new HashSet<>();
        // The HashSet loses order and drops identical JSON strings. Sorting runs after caching, so
        // the cache is unordered. The set replaces any earlier "Staff" entry.
        Iterator iterator = staff.iterator();
        Staff staffItem;
        while (iterator.hasNext()) {
          staffItem = (Staff) iterator.next();
          staffSet.add(staffItem.toJSON().toString());
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
        editor.putStringSet("Staff", staffSet);
        editor.apply();

        /* sort the staff */
        sortStaff(viewId, activity);
        // Sorting has to come before updateStaff, because list rows follow staff order.
        updateStaff(activity);
      }
    };
    Utils.callAPIFromURL(APICall.request_option.GET_RECORD, activity, url, loader, callback);
  }

  /**
   * Sort the list of staff depending on the button being clicked.
   *
   * @param buttonId ID of the button clicked by the user
   * @param activity Activity where the method is being called from
   */
  public static void sortStaff(int buttonId, Activity activity) {
    LogLevel.verbose(TAG, "#### Staff.sortStaff ####");
    Button button = activity.findViewById(buttonId);
    // An unknown ID still sorts by initials through the default case. This fallback only chooses
    // which button to highlight.
    if (button == null) {
      button = activity.findViewById(R.id.initialsBtn);
    }

    switch (buttonId) {
      case R.id.fNameBtn:
        Collections.sort(staff, fNameComparator);
        break;

      case R.id.lNameBtn:
        Collections.sort(staff, lNameComparator);
        break;

      default:
        Collections.sort(staff, initialComparator);
        break;
    }

    button.setBackgroundColor(activity.getResources().getColor(R.color.colorLink));

    //white text on the link color marks the selected button
    button.setTextColor(Color.WHITE);

    /* remember the selected button ID */
    SharedPreferences.Editor editor = activity.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
    // The given ID is stored even when it matched no button.
    editor.putInt("selectedButton", buttonId);
    editor.apply();
  }

  /**
   * Setter for the list of staff. It takes a list of staff and assigns it to the
   * static staff field.
   *
   * @param listStaff ArrayList of Staff
   */
  public static void setStaff(ArrayList<Staff> listStaff) {
    // This stores the reference itself, so later sorts reorder the caller's list.
    staff = listStaff;
  }

  /**
   * This method is called to populate the list view with staff. It uses the values in the static
   * staff field, so that field has to be populated first.
   *
   * @param activity the activity of the list view
   */
  public static void updateStaff(Activity activity) {
    LogLevel.verbose(TAG, "#### Staff.updateStaff ####");
    // The position is found before the list is rebuilt. Rows map one-to-one to staff indices
    // because the extra entry is appended last.
    int index = getPosition(activity);

    /* list of staff for the done by list */
    ArrayList<String> displayStaff = new ArrayList<>();
    for (Staff staffMember : staff) {
      displayStaff.add(staffMember.getDisplayName());
    }
    // This entry is always last, at index staff.size(), so it never shifts staff positions.
    displayStaff.add("None of the above");

    ArrayAdapter arrayAdapter = new ArrayAdapter<>(activity, R.layout.listview_done_by,
        displayStaff);
    ListView listView = activity.findViewById(R.id.doneByList);
    listView.setAdapter(arrayAdapter);
    listView.setActivated(true);
    /* set the index so when the list is reloaded,
    previously selected item is still checked/selected */
    if (index >= 0) {
      listView.setSelection(index);
      listView.setItemChecked(index, true);
    }
  }

  /**
   * Find the position of a particular staff in the list of staff. The staff is taken from the
   * intent of the activity.
   *
   * @param activity Activity where this method is called
   * @return int
   */
  private static int getPosition(Activity activity) {
    LogLevel.verbose(TAG, "#### Staff.getPosition ####");
    Intent intent = activity.getIntent();
    // The "Staff" intent extra is matched by ID. The result is -1 when there is no extra or no
    // match.
    Staff selectedStaff = intent.getParcelableExtra("Staff");
    if (selectedStaff != null) {
      for (int i = 0; i < staff.size(); i = i + 1) {
        if (staff.get(i).equalTo(selectedStaff)) {
          return i;
        }
      }
    }

    return -1;
  }

  public UUID getId() {
    return id;
  }
}
