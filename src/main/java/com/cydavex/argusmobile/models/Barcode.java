/*
 * Looks up a scanned barcode on the server and holds the record that comes back. The constructor
 * reads the server settings saved under Argus_Prefs_Key and builds a search URL for the Barcode
 * template that asks for one record matching the scanned value. A caller fetches getBarcodeUrl and
 * hands the JSON reply to breakUpJSON, which fills the system key, lookup id, template id and
 * barcode. Until then those four fields are null unless set through their setters.
 */
package com.cydavex.argusmobile.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class Barcode
{
    private final String TAG = "Barcode.java";

    private String systemKey;
    private String lookupID;
    private String templateID;
    private String barcode;

    private String barcodeUrl;

    public Barcode(Activity act, String barcode)
    {
        LogLevel.verbose(TAG, "#### initialize ####");

        // Construct the query to determine if the scanned barcode is valid and corresponds to
        // an instance of the Barcode template.
        SharedPreferences sharedPreferences = act.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

        // The defaults are used as they are, so a missing string setting appears as the text null
        // in the URL and a missing port appears as -1.
        String protocol = sharedPreferences.getString("protocol", null);
        String host = sharedPreferences.getString("host", null);
        int port = sharedPreferences.getInt("port", -1);
        String path = sharedPreferences.getString("path", null);
        String dbname = sharedPreferences.getString("dbname", null);

        // A saved path adds one segment after the port. The == and the barcode are form-encoded
        // while the quotes around the barcode stay literal, so barcode B 1 yields
        // command=Barcode%3D%3D'B+1'.
        if (path == null)
        {
            this.barcodeUrl = protocol + "://" + host + ":" + port + "/_rest/databases/" + dbname + "/templates/Barcode/search-result?command=Barcode" + URLEncoder.encode("==") + "'" + URLEncoder.encode(barcode) + "'&fields=SystemKey,LookupId,TemplateId,Barcode&page=0&page-size=1";
        }
        else
        {
            this.barcodeUrl = protocol + "://" + host + ":" + port + "/" + path + "/_rest/databases/" + dbname + "/templates/Barcode/search-result?command=Barcode" + URLEncoder.encode("==") + "'" + URLEncoder.encode(barcode) + "'&fields=SystemKey,LookupId,TemplateId,Barcode&page=0&page-size=1";
        }
        LogLevel.debug(TAG, "barcodeURL: " + barcodeUrl );
    }

    public void setSystemKey(String systemKey)
    {
        this.systemKey = systemKey;
    }

    public void setLookupID(String lookupID)
    {
        this.lookupID = lookupID;
    }

    public void setTemplateID(String templateID)
    {
        this.templateID = templateID;
    }

    public void setBarcode( String barcode )
    {
        this.barcode = barcode;
    }

    public String getSystemKey()
    {
        return systemKey;
    }

    public String getLookupID()
    {
        return lookupID;
    }

    public String getTemplateID()
    {
        return templateID;
    }

    public String getBarcode()
    {
        return barcode;
    }

    public String getBarcodeUrl()
    {
        return barcodeUrl;
    }

    /**
     * Maps each field to the JSON key the server uses for it; breakUpJSON looks up each field's
     * array through these keys.
     */
    public enum CodingKeys {
        systemKey("SystemKey"),
        lookupID("LookupId"),
        templateID("TemplateId"),
        barcode("Barcode");

        final String key;

        CodingKeys(String key) {
            this.key = key;
        }

        public String getCodingKey() {
            return this.key;
        }
    }

    /**
     * Reads only the first entry of records, and from each field's array only the first element's
     * display value, trimmed. A null object or an empty records array leaves the fields untouched.
     * A missing records key, field key, array element or display value throws JSONException, and
     * any fields assigned before the failure keep their new values.
     */
    public void breakUpJSON( final JSONObject jsonObject )
            throws JSONException
    {
        LogLevel.verbose(TAG, "#### Barcode.breakUpJSON ####");

        if (jsonObject != null)  // We have JSON data
        {
            final JSONArray records = jsonObject.getJSONArray("records");
            if (records.length() > 0)  // We have at least one Barcode
            {
                final JSONObject upperJSON = records.getJSONObject(0);
                this.systemKey = upperJSON.getJSONArray(Barcode.CodingKeys.systemKey.getCodingKey()).getJSONObject(0).getString("display").trim();
                LogLevel.debug( TAG, "System Key: " + this.systemKey );
                this.lookupID = upperJSON.getJSONArray(Barcode.CodingKeys.lookupID.getCodingKey()).getJSONObject(0).getString("display").trim();
                LogLevel.debug( TAG, "Lookup ID: " + this.lookupID );
                this.templateID = upperJSON.getJSONArray(Barcode.CodingKeys.templateID.getCodingKey()).getJSONObject(0).getString("display").trim();
                LogLevel.debug( TAG, "Template ID: " + this.templateID );
                this.barcode = upperJSON.getJSONArray(Barcode.CodingKeys.barcode.getCodingKey()).getJSONObject(0).getString("display").trim();
                LogLevel.debug( TAG, "Barcode: " + this.barcode );
            }
        }
    }
}
