/*
 * Holds one box's data: system key, id, type, department, content, notes, location links, a
 * selection flag, past locations and the last permanent location. The four constructors each fill
 * a different subset of fields and leave the rest null. Only the five-argument constructor creates
 * the location history list. The Activity and barcode constructor builds, from saved server
 * settings, the same Barcode template search URL that Barcode builds and stores it in boxUrl,
 * which setBoxUrl can also replace.
 */
package com.cydavex.argusmobile.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;

public class Box
{
    private final String TAG = "Box.java";

    private String systemKey;
    private String boxID;
    private String boxType;
    private String department;
    private String curLocLink;
    private String perLocLink;
    private String location1;
    private String content;
    private String notes;
    private String descripti1;

    /**
     * Set only by the Activity constructor or setBoxUrl; null otherwise.
     */
    private String boxUrl;

    /**
     * False after every constructor except the four-argument one, which takes the value as given.
     */
    private boolean selected;

    private ArrayList<ObjectLocation> locationHistory;

    /**
     * Null until setLastPermanentLocation runs.
     */
    private ObjectLocation lastPermanentLocation = null;

    /**
     * The only constructor that creates the location history list; it leaves the links, notes and
     * boxUrl null.
     */
    public Box( String systemKey,
                String boxID,
                String boxType,
                String department,
                String content )
    {
        LogLevel.verbose(TAG, "#### Box ####");

        this.systemKey = systemKey;
        this.boxID = boxID;
        this.content = content;
        this.boxType = boxType;
        this.department = department;

        this.locationHistory = new ArrayList<ObjectLocation>();

        this.selected = false;
    }

    /**
     * Leaves boxType, department and the location history null.
     */
    public Box( String systemKey,
                String boxID,
                String content,
                boolean selected )
    {
        this.systemKey = systemKey;
        this.boxID = boxID;
        this.content = content;

        this.selected = selected;
    }

    /**
     * Only boxUrl and selected are set here; the box's id, content and keys stay null until their
     * setters run.
     */
    public Box(Activity act, String barcode)
    {
        LogLevel.verbose(TAG, "#### initialize ####");

        // Construct the query to determine if the scanned barcode is valid and corresponds to
        // an instance of the Barcode template.
        SharedPreferences sharedPreferences = act.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

        String protocol = sharedPreferences.getString("protocol", null);
        String host = sharedPreferences.getString("host", null);
        int port = sharedPreferences.getInt("port", -1);
        String path = sharedPreferences.getString("path", null);
        String dbname = sharedPreferences.getString("dbname", null);

        // A missing string setting becomes the text null and a missing port becomes -1 in the URL;
        // a saved path adds one segment after the port.
        if (path == null)
        {
            this.boxUrl = protocol + "://" + host + ":" + port + "/_rest/databases/" + dbname + "/templates/Barcode/search-result?command=Barcode" + URLEncoder.encode("==") + "'" + URLEncoder.encode(barcode) + "'&fields=SystemKey,LookupId,TemplateId,Barcode&page=0&page-size=1";
        }
        else
        {
            this.boxUrl = protocol + "://" + host + ":" + port + "/" + path + "/_rest/databases/" + dbname + "/templates/Barcode/search-result?command=Barcode" + URLEncoder.encode("==") + "'" + URLEncoder.encode(barcode) + "'&fields=SystemKey,LookupId,TemplateId,Barcode&page=0&page-size=1";
        }
        LogLevel.debug(TAG, "barcodeURL: " + boxUrl );

        this.selected = false;
    }

    /**
     * Sets only the id and content, with selected false and the location history null.
     */
    public Box( String boxID,
                String boxContent )
    {
        this.boxID = boxID;
        this.content = boxContent;

        this.selected = false;
    }

    /**
     * Needs the list created by the five-argument constructor; on boxes built any other way the
     * field is null and this call throws NullPointerException.
     */
    public void addToLocationHistory( ObjectLocation myHistoryItem )
    {
        LogLevel.verbose(TAG, "#### Box.addToLocationHistory ####");

        locationHistory.add( myHistoryItem );
    }

    public void setSystemKey( String systemKey )
    {
        this.systemKey = systemKey;
    }

    public void setBoxID( String boxID )
    {
        this.boxID = boxID;
    }

    public void setBoxType( String boxType )
    {
        this.boxType = boxType;
    }

    public void setDepartment( String department )
    {
        this.department = department;
    }

    public void setCurLocLink( String curLocLink )
    {
        this.curLocLink = curLocLink;
    }

    public void setPerLocLink( String perLocLink )
    {
        this.perLocLink = perLocLink;
    }

    public void setLocation1( String location1 )
    {
        this.location1 = location1;
    }

    public void setContent( String content )
    {
        this.content = content;
    }

    public void setNotes( String notes )
    {
        this.notes = notes;
    }

    public void setDescripti1( String descripti1 )
    {
        this.descripti1 = descripti1;
    }

    /**
     * Overwrites any URL that the Activity constructor built.
     */
    public void setBoxUrl( String boxUrl )
    {
        this.boxUrl = boxUrl;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }

    public String getSystemKey()
    {
        return systemKey;
    }

    public String getBoxID()
    {
        return boxID;
    }

    public String getBoxType()
    {
        return boxType;
    }

    public String getDepartment()
    {
        return department;
    }

    public String getCurLocLink()
    {
        return curLocLink;
    }

    public String getPerLocLink()
    {
        return perLocLink;
    }

    public String getLocation1()
    {
        return location1;
    }

    public String getContent()
    {
        return content;
    }

    public String getNotes()
    {
        return notes;
    }

    public String getDescripti1()
    {
        return descripti1;
    }

    public String getBoxUrl()
    {
        return boxUrl;
    }

    public boolean getSelected()
    {
        return selected;
    }

    public ObjectLocation getLastPermanentLocation()
    {
        LogLevel.verbose(TAG, "#### Box.getLastPermanentLocation ####");

        return this.lastPermanentLocation;
    }

    public void setLastPermanentLocation( ObjectLocation objectLocation )
    {
        LogLevel.verbose(TAG, "#### Box.setLastPermanentLocation ####");

        this.lastPermanentLocation = objectLocation;
    }
}
