/*
 * Shows one object's details from the server: it reads the object ID, synopsis and referrer from
 * the fragment arguments, builds five REST search URLs from the stored login settings and starts
 * all five requests, each with its own callback that fills or hides rows of the layout. The two
 * image lookups share the imgIsFound and optIsFound flags, and getFinalImage downloads the picture
 * only after both have parsed; getImage then clears both flags. All callbacks show and hide one
 * shared progress bar. When opened from the search tab, a move button hands the object ID to the
 * open MoveFragment and closes this view.
 */
package com.cydavex.argusmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.utils.APICall;
import com.cydavex.argusmobile.utils.APIInterface;
import com.cydavex.argusmobile.utils.Alerts;
import com.cydavex.argusmobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectFragment extends Fragment {
    private final String TAG = "ObjectFragment.java";
    /**
     * Shared by every request: each PreExecute shows it and each PostExecute hides it, and it is
     * also passed to Utils.callAPIFromURL.
     */
    private ProgressBar progressBar = null;
    private String objectID;
    /**
     * Set in getObjectDetails before any request starts; getFinalImage reuses it as the base of
     * the image download URL.
     */
    private String prefixUrl;
    /**
     * Stays empty until getLocationHistory meets the first record whose type contains Permanent;
     * because the check requires it to be empty, later permanent records never replace it.
     */
    private String permanentLocation = "";
    private TextView barcodeLabel;
    private TextView barcodeValue;
    private TextView dimensionLabel;
    private TextView dimensionValue;
    private TextView primaryImageLabel;
    private TextView primaryImageValue;
    private TextView dateCreatedValue;
    private TextView dateCreatedLabel;
    private TextView permanentLocationLabel;
    private TextView permanentLocationValue;
    private TextView previousLocationsValue;
    private TextView currentLocationLabel;
    private TextView currentLocationValue;
    private TextView noImage;
    private ImageView objectImage;
    /**
     * These three are written only by SearchUrlById, each with the display text of the first entry
     * of its field.
     */
    private String dimension;
    private String dateCreated;
    private String primaryImage;
    /**
     * Derived image URIs of the object record, filled by searchObjectById and cleared before each
     * fill.
     */
    private ArrayList<String> objectImageURIList = new ArrayList<>();
    /**
     * URIs of images whose type is exactly Public Image, filled by getImageUri.
     */
    private ArrayList<String> publicImageURIList = new ArrayList<>();
    /**
     * Readiness flags for the two image lookups: each callback sets its own after parsing,
     * getFinalImage proceeds only when both are true, and getImage clears both once the picture
     * request returns.
     */
    private boolean imgIsFound = false;
    private boolean optIsFound = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogLevel.verbose(TAG, "#### onCreateView ####");
        View view = inflater.inflate(R.layout.fragment_object, container, false);

        Toolbar toolbar = view.findViewById(R.id.objectToolbar);
        TextView objectId = view.findViewById(R.id.objectId);
        TextView objectIdValue = view.findViewById(R.id.objectIDValue);
        TextView synopsisLabel = view.findViewById(R.id.synopsisLabel);
        TextView synopsisValue = view.findViewById(R.id.synopsisValue);
        Button moveObjectButton = view.findViewById(R.id.moveObjectButton);
        // Views the callbacks change later are kept in fields; the toolbar, ID, synopsis and
        // button views are needed only here, so they stay local.
        noImage = view.findViewById(R.id.noImage);
        dimensionValue = view.findViewById(R.id.dimensionValue);
        dimensionLabel = view.findViewById(R.id.dimensionLabel);
        dateCreatedLabel = view.findViewById(R.id.dateCreatedLabel);
        dateCreatedValue = view.findViewById(R.id.dateCreatedValue);
        primaryImageLabel = view.findViewById(R.id.primaryImageLabel);
        primaryImageValue = view.findViewById(R.id.primaryImageValue);
        progressBar = view.findViewById(R.id.objectDetailsBar);
        objectImage = view.findViewById(R.id.objectImage);
        barcodeLabel = view.findViewById(R.id.barcodeLabel);
        barcodeValue = view.findViewById(R.id.barcodeValue);
        previousLocationsValue = view.findViewById(R.id.previousLocationsValue);
        permanentLocationValue = view.findViewById(R.id.permanentLocationValue);
        permanentLocationLabel = view.findViewById(R.id.permanentLocationLabel);
        currentLocationValue = view.findViewById(R.id.currentLocationValue);
        currentLocationLabel = view.findViewById(R.id.currentLocationLabel);

        // Black icon tint in light mode, white otherwise
        int nightModeFlags =
                getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Starting from white means both UI_MODE_NIGHT_YES and an undefined night mode keep white;
        // only an explicit UI_MODE_NIGHT_NO switches to black.
        int iconColor = Color.WHITE;
        if (Configuration.UI_MODE_NIGHT_NO == nightModeFlags) {
            iconColor = Color.BLACK;
        }

        // setCompoundDrawableTintList exists only from API 23, so older devices keep the
        // drawable's own colours.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ColorStateList csl = ColorStateList.valueOf(iconColor);
            moveObjectButton.setCompoundDrawableTintList(csl);
        }


        toolbar.setTitle("Object");

        // requireArguments throws IllegalStateException when no bundle was set, so every caller
        // must pass one with objectID, synopsis and referrer.
        Bundle bundle = requireArguments();
        objectID = bundle.getString("objectID");
        String synopsis = bundle.getString("synopsis");
        String referrer = bundle.getString("referrer");

        // Only the search tab may start a move; a null or any other referrer hides the button, and
        // INVISIBLE keeps its space in the layout.
        if (!"searchTab".equals(referrer)) {
            moveObjectButton.setVisibility(View.INVISIBLE);
        }

        objectId.setText(objectID);
        objectIdValue.setText(objectID);

        // A null synopsis is not equal to the empty string, so it keeps the row visible; only an
        // exact empty string hides label and value.
        if (!"".equals(synopsis)){
            synopsisValue.setText(synopsis);
        } else {
            synopsisLabel.setVisibility(View.GONE);
            synopsisValue.setVisibility(View.GONE);
        }

        moveObjectButton.setOnClickListener(view1 -> moveObject());

        // Called after every view field above is bound, because the request callbacks write into
        // those fields.
        getObjectDetails();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });


        return view;
    }

    /**
     * Removes this fragment through the parent manager; the toolbar's navigation arrow calls it
     * too.
     */
    public void goBack() {
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Only the presence of the isLoggedIn key is checked, not its value; without it an error
     * dialog is shown and no request is sent.
     */
    private void getObjectDetails() {
        LogLevel.verbose(TAG, "#### getObjectDetails ####");
        SharedPreferences sharePreferences = requireActivity()
                .getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        if(sharePreferences.contains("isLoggedIn")) {
            String protocol = sharePreferences.getString("protocol", null);
            String host = sharePreferences.getString("host", null);
            // A missing port yields -1, which goes into the URL unchanged.
            int port = sharePreferences.getInt("port", -1);
            String path = sharePreferences.getString("path", null);
            String db = sharePreferences.getString("dbname", null);

            // The stored parts join as protocol, then ://, host, a colon and port; a stored path,
            // if any, follows after one more slash.
            prefixUrl = protocol + "://" + host + ":" + port;

            if (path != null) {
                prefixUrl = prefixUrl + "/" + path;
            }
            // Configured search for the object's extra fields (dimension, creation date, primary
            // image), limited to one record.
            String urlById = prefixUrl + "/_rest/databases/" + db
                    + "/templates/Object/configured-search-result?command=ObjectID=='" +
                    objectID +
                    "'&display=CDE89C83-A0E5-4675-A6BC-CDAF50E586C6&page=0&page-size=1";

            // Object record with its derived images; sorting by location date newest first with
            // page size 1 keeps only the latest matching record.
            String objectUrl = prefixUrl + "/_rest/databases/" + db +
                    "/templates/Object/search-result?command=ObjectID%3D%3D'" + objectID + "'" +
                    " sortby Location1.LocnDt desc, Location1.DtTmCreated " +
                    "desc&fields=SystemKey,ObjectID,Synopsis,CurLocLink,PerLocLink,Location1.SystemKey," +
                    "Image1.DerivedIma&page=0&page-size=1";

            // Every image linked to this object, up to 100, with its type and derived image so
            // getImageUri can keep the public ones.
            String uriUrl = prefixUrl + "/_rest/databases/" + db +
                    "/templates/Image/search-result?command=Image1@Object.ObjectID=='" + objectID + "'" +
                    "&fields=SystemKey,ImageType.CodeDesc,DerivedIma&page=0&page-size=100";

            // The object's barcode entry, matched on template Object and lookup equal to the ID;
            // one record at most.
            String barcodeUrl = prefixUrl + "/_rest/databases/" + db +
                    "/templates/Barcode/search-result?command=TemplateId%3D'Object'%20AND%20LookupId%3D%3D'" +
                    objectID + "'&fields=SystemKey,LookupId,TemplateId,Barcode&page=0&page-size=1";

            // Up to 100 location records, newest first by location date then modification time, so
            // index 0 in getLocationHistory is the current location.
            String locationHistoryUrl = prefixUrl + "/_rest/databases/" + db +
                    "/templates/LocationD/search-result?command=Location1@Object.ObjectID%3D%3D'" +
                    objectID + "' sortby LocnDt desc, DtTmModifd desc&fields=SystemKey," +
                    "DtTmCreated,LocationID,Box.SystemKey,LocationTy.SystemKey," +
                    "LocationTy.CodeDesc,DoneBy.SystemKey,DoneBy.Initials,DoneBy.Name,LocnDt&page=0&page-size=100";

            // The five requests start in this order, but each callback fills only its own rows, so
            // nothing here depends on which reply arrives first.
            SearchUrlById(urlById);
            searchObjectById(objectUrl);
            getImageUri(uriUrl);
            getBarcode(barcodeUrl);
            getLocationHistory(locationHistoryUrl);
        } else {
            Alerts.alertDialog(requireActivity(), getString(R.string.error), getString(R.string.must_log_in));
        }
    }

    /**
     * Each row shows the display text of its field's first entry, or is hidden when the record
     * lacks that field.
     */
    private void SearchUrlById(String uri) {
        LogLevel.verbose(TAG, "#### SearchUrlById ####");

        APIInterface apiInterface = new APIInterface<JSONObject>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public <T> void PostExecute(T result) {
                LogLevel.verbose(TAG, "#### SearchUrlById.PostExecute ####");
                progressBar.setVisibility(View.GONE);

                JSONObject data = (JSONObject) result;
                LogLevel.debug(TAG, "Data: " + data);
                try {
                    JSONObject obj;
                    // No records becomes an empty object, so every has check below fails and all
                    // three rows are hidden instead of throwing.
                    if (data.getJSONArray("records").length() < 1) {
                        obj = new JSONObject();
                    } else {
                        obj =  data.getJSONArray("records").getJSONObject(0);
                    }

                    if (obj.has("Dimension")) {
                        dimension = obj.getJSONArray("Dimension").getJSONObject(0).getString("display");
                        dimensionValue.setText(dimension);
                    } else {
                        dimensionLabel.setVisibility(View.GONE);
                        dimensionValue.setVisibility(View.GONE);

                    }

                    if (obj.has("Dates.Date/Time Created")) {
                        dateCreated = obj.getJSONArray("Dates.Date/Time Created").getJSONObject(0).getString("display");
                        dateCreatedValue.setText(dateCreated);
                    } else {
                        dateCreatedValue.setVisibility(View.GONE);
                        dateCreatedLabel.setVisibility(View.GONE);
                    }

                    if (obj.has("Image.Image")) {
                        primaryImage = obj.getJSONArray("Image.Image").getJSONObject(0).getString("display");
                        primaryImageValue.setText(primaryImage);
                    } else {
                        primaryImageLabel.setVisibility(View.GONE);
                        primaryImageValue.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    // A field present with an empty array or no display key throws here, leaving
                    // the rows after it untouched.
                    e.printStackTrace();
                }

            }
        };

        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(), uri,
                progressBar, apiInterface);

    }

    /**
     * Collects the object's derived image URIs, then marks its half of the image lookup done and
     * tries getFinalImage.
     */
    private void searchObjectById(String uri) {
        LogLevel.verbose(TAG, "#### searchObjectById ####");

        APIInterface apiInterface = new APIInterface<JSONObject>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void PostExecute(Object result) {
                LogLevel.verbose(TAG, "#### searchObjectById.PostExecute ####");

                progressBar.setVisibility(View.GONE);
                LogLevel.debug(TAG, "Data: " + result.toString());
                try {
                    JSONArray data = (JSONArray) ((JSONObject) result).get("records");

                    int i;

                    // An empty records array or a missing Image1.DerivedIma field throws
                    // JSONException, so optIsFound stays false and no picture is loaded.
                    JSONObject record = (JSONObject) data.get(0);

                    JSONArray derivedImages = (JSONArray) record.get("Image1.DerivedIma");
                    // Cleared so a repeated lookup does not add duplicate URIs.
                    objectImageURIList.clear();

                    for (i = 0; i < derivedImages.length(); i++) {
                        JSONObject derivedImage = derivedImages.getJSONObject(i) ;
                        // Entries without a uri key are skipped rather than failing the whole
                        // list.
                        if(derivedImage.has("uri")) {
                            String uriValue = derivedImage.get("uri").toString();
                            objectImageURIList.add(uriValue);
                        }
                    }
                    optIsFound = true;
                    getFinalImage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(), uri,
                progressBar, apiInterface);

    }

    private void getImageUri(String uri) {
        LogLevel.verbose(TAG, "#### getImageUri ####");
        // Cleared before the request so a repeated call starts from an empty list.
        publicImageURIList.clear();

        // Set again once the public images have been read, so the object lookup waits for them.
        imgIsFound = false;
        APIInterface apiInterface = new APIInterface<JSONObject>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public <T> void PostExecute(T result) {
                LogLevel.verbose(TAG, "#### getImageUri.PostExecute ####");
                progressBar.setVisibility(View.GONE);

                JSONObject data = (JSONObject) result;
                LogLevel.debug(TAG, "Data: " + data);
                try {
                    JSONArray records = data.getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject recordObj = records.getJSONObject(i);
                        JSONArray imageType = recordObj.getJSONArray("ImageType.CodeDesc");
                        String imageTypeValue = imageType.getJSONObject(0).getString("display");

                        // Only the exact type text Public Image is kept, and only the first
                        // derived image of that record.
                        if (imageTypeValue.equals("Public Image")) {
                            JSONArray derivedIma = recordObj.getJSONArray("DerivedIma");
                            String uriValue = derivedIma.getJSONObject(0).getString("uri");

                            publicImageURIList.add(uriValue);

                        }
                    }
                    // Any record lacking ImageType.CodeDesc or DerivedIma throws before this line,
                    // so imgIsFound stays false and no picture is loaded.
                    imgIsFound = true;
                    getFinalImage();
                } catch (JSONException e) {
                    LogLevel.verbose(TAG, e.getMessage());
                }
            }
        };
        // If the fragment is detached no request is sent and imgIsFound stays false.
        if (getActivity() != null) {
            Utils.callAPIFromURL(APICall.request_option.GET_RECORD, getActivity(), uri,
                    progressBar, apiInterface);
        }
    }

    /**
     * Called from both image callbacks: the first to finish returns without effect and the second
     * builds the URL; which path is picked from the two lists is up to
     * Utils.getImageFinalImageURI.
     */
    private void getFinalImage() {
        LogLevel.verbose(TAG, "#### getFinalImage ####");
        if (imgIsFound && optIsFound) {
            String finalImageURI = Utils.getImageFinalImageURI(objectImageURIList, publicImageURIList);
            // The chosen path goes after /_rest on the same server base used for the searches.
            String uriImg = prefixUrl + "/_rest" + finalImageURI;
            getImage(uriImg);
        }
    }

    /**
     * Downloads the picture through a Bitmap request; a null result shows the no-image text in
     * place of the image view.
     */
    private void getImage(String url) {
        LogLevel.verbose(TAG, "#### getImage ####");

        APIInterface apiInterface = new APIInterface<Bitmap>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostExecute(Object result) {
                LogLevel.verbose(TAG, "#### getImage.PostExecute ####");

                if (result != null) {
                    Glide.with(requireActivity()).load(result).into(objectImage);
                    objectImage.setVisibility(View.VISIBLE);
                    noImage.setVisibility(View.GONE);
                    noImage.setText(requireActivity().getString(R.string.primary_image));
                } else {
                    objectImage.setVisibility(View.GONE);
                    noImage.setVisibility(View.VISIBLE);
                    noImage.setText(requireActivity().getString(R.string.no_image));

                }
                // Both flags return to false, so another full pair of lookups must finish before
                // the next download.
                imgIsFound = false;
                optIsFound = false;

                progressBar.setVisibility(View.GONE);
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_IMAGE, requireActivity(), url,
                progressBar, apiInterface);

    }


    /**
     * Switches to the first tab, then gives the object ID to every MoveFragment held by the parent
     * manager and has it close this view.
     */
    private void moveObject() {
        LogLevel.verbose(TAG, "#### moveObject ####");
        TabLayout tab_layout = requireActivity().findViewById(R.id.tab_layout);
        TabLayout.Tab tab = tab_layout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }

        List<Fragment> fragmentlist = getParentFragmentManager().getFragments();
        for (Fragment fragmentItem : fragmentlist) {
            // Hand the object ID to the move fragment and close this view
            String id = fragmentItem.toString();
            // Fragments are matched by the start of their toString text, which for androidx
            // fragments begins with the class's simple name.
            if (id.startsWith("MoveFragment")) {
                MoveFragment moveFragment = (MoveFragment)fragmentItem;
                moveFragment.handleDoneClickOnScanEditText(objectID);
                moveFragment.closeObjectFragment();
            }
        }
    }

    /**
     * Shows the barcode row only when the first Barcode entry has non-empty display text; no
     * record, no field or empty text all hide it.
     */
    private void getBarcode(String url) {
        LogLevel.verbose(TAG, "#### getBarcode ####");

        APIInterface apiInterface = new APIInterface<JSONObject>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public <T> void PostExecute(T result) {
                progressBar.setVisibility(View.GONE);
                LogLevel.verbose(TAG, "#### getBarcode.PostExecute ####");

                JSONObject data = (JSONObject) result;
                LogLevel.debug(TAG, "Data: " + data);
                try {

                    JSONObject obj;

                    // As in SearchUrlById, no record becomes an empty object, so the row is hidden
                    // rather than the parse failing.
                    if (data.getJSONArray("records").length() < 1) {
                        obj = new JSONObject();
                    } else {
                        obj =  data.getJSONArray("records").getJSONObject(0);
                    }

                    if (!obj.has("Barcode") ||
                            obj.getJSONArray("Barcode").getJSONObject(0).getString("display").equals("")) {
                        barcodeLabel.setVisibility(View.GONE);
                        barcodeValue.setVisibility(View.GONE);
                    } else {
                        barcodeValue.setText(obj.getJSONArray("Barcode").getJSONObject(0).getString("display"));
                        // Both views are made visible explicitly, so a later call can show a row
                        // an earlier one hid.
                        barcodeLabel.setVisibility(View.VISIBLE);
                        barcodeValue.setVisibility(View.VISIBLE);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        if (getActivity() != null) {
            Utils.callAPIFromURL(APICall.request_option.GET_RECORD, getActivity(), url,
                    progressBar, apiInterface);
        }
    }

    /**
     * Fills the previous-location count, the current location and the permanent location from the
     * history, which arrives newest first.
     */
    private void getLocationHistory(String url) {
        LogLevel.verbose(TAG, "#### getLocationHistory ####");

        APIInterface apiInterface = new APIInterface<JSONObject>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostExecute(Object result) {
                LogLevel.verbose(TAG, "#### getLocationHistory.PostExecute ####");
                LogLevel.debug(TAG, "Data: " + result.toString());

                try {
                    JSONArray data = (JSONArray) ((JSONObject) result).get("records");
                    int previousCount;
                    // The newest record is the current location, so the count is all records but
                    // one: 4 records show 3, and none shows 0 instead of -1.
                    if (data.length() < 1) {
                        previousCount = 0;
                    } else {
                        previousCount = data.length() - 1;
                    }

                    previousLocationsValue.setText(Integer.toString(previousCount));

                    JSONObject locationDetail;
                    String locationString;
                    String locationTypeString;

                    if (data.length() > 0) {
                        int i = 0;

                        // At most 51 records are scanned (indices 0 to 50), though the request may
                        // return up to 100.
                        while (i < data.length() && i <= 50) {
                            locationDetail = (JSONObject) data.get(i);
                            // Each record must carry LocationID and LocationTy.CodeDesc; a missing
                            // one throws, ending the loop and skipping the remaining records.
                            locationString = ((JSONObject) ((JSONArray) locationDetail.get("LocationID")).get(0)).get("display").toString();
                            locationTypeString = ((JSONObject) ((JSONArray) locationDetail.get("LocationTy.CodeDesc")).get(0)).get("display").toString();

                            // The type only needs to contain Permanent; scanning from the newest
                            // end, the first match wins, since later matches see a non-empty
                            // field.
                            if(permanentLocation.equals("") && locationTypeString.contains("Permanent")) {
                                permanentLocation = locationString;
                                permanentLocationValue.setVisibility(View.VISIBLE);
                                permanentLocationLabel.setVisibility(View.VISIBLE);
                                permanentLocationValue.setText(permanentLocation);
                            }

                            // Index 0 is the newest record by location date, so it is the current
                            // location.
                            if (i == 0) {
                                currentLocationValue.setText(locationString);
                                currentLocationValue.setVisibility(View.VISIBLE);
                                currentLocationLabel.setVisibility(View.VISIBLE);
                            }

                            i++;
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try, so the bar is hidden even when parsing fails.
                progressBar.setVisibility(View.GONE);
            }
        };
        if (getActivity() != null) {
            Utils.callAPIFromURL(APICall.request_option.GET_RECORD, getActivity(), url,
                    progressBar, apiInterface);
        }
    }

}
