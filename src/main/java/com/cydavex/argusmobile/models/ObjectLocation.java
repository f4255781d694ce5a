/*
 * Mutable holder for one location record of an object, with every value kept as a plain string
 * plus a single flag. The constructor fills the location ID, type description, location date and
 * done-by initials. The system keys, creation time, done-by name and URI stay null until their
 * setters run. No value is parsed or checked.
 */
package com.cydavex.argusmobile.models;

public class ObjectLocation {

    /**
     * Per-instance tag passed to LogLevel so the constructor's trace message names this class.
     */
    private final String TAG = "ObjectLocation.java";
    private String locationID;
    private String systemKey;
    /**
     * Like locnDt, stored as a raw string; no date format is enforced here.
     */
    private String dtTmCreated;
    private String boxSystemKey;
    private String locationTyCodeDesc;
    private String locnDt;
    private String doneByInitials;
    private String locationTySystemKey;
    private String doneBySystemKey;
    private String doneByName;
    private String uri;
    /**
     * Changed only through setLastPermentLocation; it is never derived from the other fields.
     */
    private boolean lastPermentLocation;

    public ObjectLocation(String locationID, String locationTyCodeDesc, String locnDt, String doneByInitials) {
        LogLevel.verbose(TAG, "#### ObjectLocation ####");
        this.locationID = locationID;
        this.locationTyCodeDesc = locationTyCodeDesc;
        this.locnDt = locnDt;
        this.doneByInitials = doneByInitials;
        // Matches Java's default for boolean fields, so a new record starts out not marked as the
        // last permanent location.
        lastPermentLocation = false;
    }

    public String getLocnDt() {
        return locnDt;
    }

    public void setLocnDt(String locnDt) {
        this.locnDt = locnDt;
    }

    public String getDoneByInitials() {
        return doneByInitials;
    }

    public void setDoneByInitials(String doneByInitials) {
        this.doneByInitials = doneByInitials;
    }

    public String getLocationTyCodeDesc() {
        return locationTyCodeDesc;
    }

    public void setLocationTyCodeDesc(String locationTyCodeDesc) {
        this.locationTyCodeDesc = locationTyCodeDesc;
    }

    public String getLocationID() {return locationID;}

    public String getSystemKey() {
        return systemKey;
    }

    public void setSystemKey(String systemKey) {
        this.systemKey = systemKey;
    }

    public String getDtTmCreated() {
        return dtTmCreated;
    }

    public void setDtTmCreated(String dtTmCreated) {
        this.dtTmCreated = dtTmCreated;
    }

    public String getBoxSystemKey() {
        return boxSystemKey;
    }

    public void setBoxSystemKey(String boxSystemKey) {
        this.boxSystemKey = boxSystemKey;
    }

    public String getLocationTySystemKey() {
        return locationTySystemKey;
    }

    public void setLocationTySystemKey(String locationTySystemKey) {
        this.locationTySystemKey = locationTySystemKey;
    }

    public String getDoneBySystemKey() {
        return doneBySystemKey;
    }

    public void setDoneBySystemKey(String doneBySystemKey) {
        this.doneBySystemKey = doneBySystemKey;
    }

    public String getDoneByName() {
        return doneByName;
    }

    public void setDoneByName(String doneByName) {
        this.doneByName = doneByName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Replaces the ID given to the constructor; null or empty values are stored as given.
     */
    public void setLocationID(String locationID) {
        this.locationID = locationID;
    }

    public boolean isLastPermentLocation() {
        return lastPermentLocation;
    }

    public void setLastPermentLocation(boolean lastPermentLocation) {
        this.lastPermentLocation = lastPermentLocation;
    }
}
