/*
 * Holds one record's data: its system key, object id and synopsis, a selection flag, current and
 * permanent location links, an image value, a uri, a list of past locations and the last permanent
 * location. Both constructors set the three identifying strings and start with an empty location
 * history. The links, image, uri and last permanent location stay null until their setters run.
 */
package com.cydavex.argusmobile.models;

import java.util.ArrayList;

public class ArgusObject
{
    /**
     * Tag passed to LogLevel so this class's verbose messages can be told apart in the log.
     */
    private final String TAG = "ArgusObject.java";

    private String systemKey;
    private String objectID;
    private String synopsis;

    private boolean selected;

    private String curLocLink;
    private String perLocLink;

    private String derivedImage;

    private String uri;

    /**
     * Entries keep the order in which addToLocationHistory appended them.
     */
    private ArrayList<ObjectLocation> locationHistory;

    /**
     * Stays null until setLastPermanentLocation runs, so callers of the getter must handle null.
     */
    private ObjectLocation lastPermanentLocation = null;

    /**
     * Leaves selected false; the four-argument form lets a caller start the object selected.
     */
    public ArgusObject( String systemKey,
                        String objectID,
                        String synopsis )
    {
        LogLevel.verbose(TAG, "#### ArgusObject ####");

        this.systemKey = systemKey;
        this.objectID = objectID;
        this.synopsis = synopsis;
        this.selected = false;

        this.locationHistory = new ArrayList<ObjectLocation>();
    }

    public ArgusObject( String systemKey,
                        String objectID,
                        String synopsis,
                        boolean selected )
    {
        LogLevel.verbose(TAG, "#### ArgusObject ####");

        this.systemKey = systemKey;
        this.objectID = objectID;
        this.synopsis = synopsis;
        this.selected = selected;

        this.locationHistory = new ArrayList<ObjectLocation>();
    }

    public void addToLocationHistory( ObjectLocation myHistoryItem )
    {
        LogLevel.verbose(TAG, "#### ArgusObject.addToLocationHistory ####");

        locationHistory.add( myHistoryItem );
    }

    public String getSystemKey()
    {
        return systemKey;
    }

    public void setSystemKey( String systemKey )
    {
        this.systemKey = systemKey;
    }

    public String getObjectID()
    {
        return objectID;
    }

    public void setObjectID( String objectID )
    {
        this.objectID = objectID;
    }

    public String getSynopsis()
    {
        return synopsis;
    }

    public void setSynopsis( String synopsis )
    {
        this.synopsis = synopsis;
    }

    public String getCurLocLink()
    {
        return curLocLink;
    }

    public void setCurLocLink( String curLocLink )
    {
        this.curLocLink = curLocLink;
    }

    public String getPerLocLink()
    {
        return perLocLink;
    }

    public void setPerLocLink( String perLocLink )
    {
        this.perLocLink = perLocLink;
    }

    public String getDerivedImage()
    {
        return derivedImage;
    }

    public void setDerivedImage( String derivedImage )
    {
        this.derivedImage = derivedImage;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri( String uri )
    {
        this.uri = uri;
    }

    public boolean getSelected()
    {
        return selected;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this object's
     * history.
     */
    public ArrayList<ObjectLocation> getLocationHistory()
    {
        LogLevel.verbose(TAG, "#### ArgusObject.getLocationHistory ####");

        return locationHistory;
    }

    /**
     * Replaces the list reference outright; passing null makes a later addToLocationHistory throw
     * NullPointerException.
     */
    public void setLocationHistory(ArrayList<ObjectLocation> locationHistory)
    {
        LogLevel.verbose(TAG, "#### ArgusObject.setLocationHistory ####");

        this.locationHistory = locationHistory;
    }

    public ObjectLocation getLastPermanentLocation()
    {
        LogLevel.verbose(TAG, "#### ArgusObject.getLastPermanentLocation ####");

        return this.lastPermanentLocation;
    }

    public void setLastPermanentLocation( ObjectLocation objectLocation )
    {
        LogLevel.verbose(TAG, "#### ArgusObject.setLastPermanentLocation ####");

        this.lastPermanentLocation = objectLocation;
    }
}
