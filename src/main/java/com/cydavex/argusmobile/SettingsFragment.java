/*
 * Builds the settings screen: four switches backed by boolean entries in the "Argus_Prefs_Key"
 * shared preferences, a button that restores their defaults, login/logout and server buttons, a
 * test beep and several info dialogs. onCreateView inflates the layout and loads each switch from
 * preferences. It then wires listeners that write every change straight back and recompute whether
 * the defaults button is enabled. Login state is read from the same preferences by setLoginStatus,
 * at creation and on each resume, and logout clears stored credentials and tells other open
 * fragments to reset. The view and switch fields are set only in onCreateView, so
 * setDefaultEnabled, setLoginStatus, refreshSettings and onResume depend on it having run first.
 */
package com.cydavex.argusmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.utils.Alerts;

import java.util.List;
import java.util.Objects;

public class SettingsFragment extends Fragment
{
    /**
     * Log tag passed to every LogLevel call in this class.
     */
    private final String TAG = "SettingsFragment.java";
    /**
     * Handle to the "Argus_Prefs_Key" preferences file; assigned in onCreateView and reassigned by
     * refreshSettings.
     */
    private SharedPreferences preferences;
    private Switch locationSwitch;
    private Switch doneBySwitch;
    private Switch boxTrackingSwitch;
    private Switch soundSwitch;
    private TextView loggedInAs;
    private Button defaults;
    /**
     * Root of the inflated layout; setLoginStatus and the logout branch look up views through it,
     * so it must be set before they run.
     */
    private View settings = null;

    /**
     * Values applied by the defaults button. setDefaultEnabled hard-codes the same combination
     * (sound on, the other three off), so the two must be kept in step.
     */
    public static final boolean DEFAULT_BOX_TRACKING = false;
    public static final boolean DEFAULT_DONE_BY = false;
    public static final boolean DEFAULT_LOCATION = false;
    private final boolean DEFAULT_SOUND = true;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        LogLevel.verbose(TAG, "#### onCreateView ####");

        Context context = requireActivity();
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Screen width in density-independent pixels: for example 1080 px at density 3.0 gives
        // 360, which is below 480 and hides the "Logged In As" label.
        int width = (int) (dm.widthPixels / dm.density);

        settings = inflater.inflate(R.layout.settings_fragment, container, false);
        soundSwitch = settings.findViewById(R.id.scanSound);
        locationSwitch = settings.findViewById(R.id.setLocation);
        doneBySwitch = settings.findViewById(R.id.setDoneByConfirmation);
        boxTrackingSwitch = settings.findViewById(R.id.setBoxTracking);
        preferences = Objects.requireNonNull(context).getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

        // get the textview for "Logged In As:" so we can toggle its visibility based on screen width
        loggedInAs = settings.findViewById(R.id.textView2);
        if (width < 480)
        {
            loggedInAs.setVisibility(View.GONE);
        }
        else
        {
            loggedInAs.setVisibility(View.VISIBLE);
        }

        // PackageInfo is used only for versionName; if the package lookup fails, the version view
        // keeps whatever text the layout gives it and the error is logged.
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try
        {
            info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            TextView version = settings.findViewById(R.id.version);
            version.setText(info.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogLevel.error(TAG, "Unable set version string from context.");
        }

        // Each switch starts from its stored value, falling back to the same defaults as the
        // constants when the key has never been written. These calls come before the listeners are
        // attached, so loading neither writes back nor refreshes anything.
        soundSwitch.setChecked(preferences.getBoolean(getString(R.string.prefScanSound), true));
        locationSwitch.setChecked(preferences.getBoolean(getString(R.string.prefLocationConfirmation), false));
        doneBySwitch.setChecked(preferences.getBoolean(getString(R.string.prefDoneByConfirmation), false));
        boxTrackingSwitch.setChecked(preferences.getBoolean(getString(R.string.prefBoxTracking), false));

        // Each switch listener persists its new state with apply, which updates the in-memory
        // value at once and writes to disk asynchronously, then re-evaluates the defaults button.
        // The listeners also fire when code calls setChecked with a changed value, as the defaults
        // button, setLoginStatus, refreshSettings and onResume do.
        soundSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            LogLevel.verbose(TAG, "#### onCheckedChanged - callback ####");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.prefScanSound), isChecked);
            editor.apply();
            setDefaultEnabled();
        });

        locationSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            LogLevel.verbose(TAG, "#### onCheckedChanged - callback ####");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.prefLocationConfirmation), isChecked);
            editor.apply();
            setDefaultEnabled();
        });

        doneBySwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            LogLevel.verbose(TAG, "#### onCheckedChanged - callback ####");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.prefDoneByConfirmation), isChecked);
            editor.apply();
            setDefaultEnabled();
        });

        // Besides saving the box-tracking flag, this listener re-runs onResume on every
        // SearchFragment held by the parent fragment manager so that screen picks up the new
        // setting.
        boxTrackingSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            LogLevel.verbose(TAG, "#### onCheckedChanged - callback ####");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.prefBoxTracking), isChecked);
            editor.apply();
            setDefaultEnabled();

            // tell all the search fragments (probably only one) to refresh, just in case they were on search
            List<Fragment> searchList = getParentFragmentManager().getFragments();
            for (Fragment f : searchList)
            {
                // Fragments are matched by the start of toString, which for androidx fragments
                // begins with the class's simple name.
                if (f.toString().startsWith("SearchFragment"))
                {
                    SearchFragment searchFragment = ((SearchFragment)(f));
                    searchFragment.onResume();
                }
            }
        });

        defaults = settings.findViewById(R.id.defaults);

        // Setting each switch fires its listener only when the value actually changes, and that
        // listener persists it; the explicit puts then write box tracking, sound and location
        // regardless. The button is disabled at the end because the switches now hold the default
        // combination.
        defaults.setOnClickListener(view ->
        {
            LogLevel.verbose(TAG, "#### defaults onClick - callback ####");
            SharedPreferences.Editor editor = preferences.edit();

            soundSwitch.setChecked(DEFAULT_SOUND);
            locationSwitch.setChecked(DEFAULT_LOCATION);
            doneBySwitch.setChecked(DEFAULT_DONE_BY);
            boxTrackingSwitch.setChecked(DEFAULT_BOX_TRACKING);

            editor.putBoolean(getString(R.string.prefBoxTracking), DEFAULT_BOX_TRACKING);
            editor.putBoolean(getString(R.string.prefScanSound), DEFAULT_SOUND);
            editor.putBoolean(getString(R.string.prefLocationConfirmation), DEFAULT_LOCATION);
            editor.apply();

            defaults.setEnabled(false);
            defaults.setTextColor(getResources().getColor(R.color.colorLightGray));
        });

        Button loginbtn = settings.findViewById(R.id.loginbtn);
        loginbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogLevel.verbose(TAG, "#### login onClick - callback ####");
                Button login = (Button) v;
                SharedPreferences sharedPref = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
                // The action is chosen from the button's current label, which setLoginStatus and
                // the logout branch set from the logout or login string resources; a label
                // containing "logout" in any case is treated as logged in.
                if (login.getText().toString().toLowerCase().contains("logout"))
                {
                    LogLevel.info(TAG, "Logging out");
                    // User clicked logout, so we must log them out
                    // remove the stored access token and the other login prefs
                    SharedPreferences.Editor editor = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                    // Removes the login flag, tokens, stored passwords, employee and staff data
                    // and the location-type choices; server entries and switch preferences are
                    // left in place.
                    editor.remove(getString(R.string.isLoggedIn));
                    editor.remove("access_token");
                    editor.remove("refresh_token");
                    editor.remove("expires_in");
                    editor.remove("password");
                    editor.remove("userPassword");
                    editor.remove("employee");
                    editor.remove("Staff");
                    editor.remove("locationTypeBtn");
                    editor.remove("locationTypeID");
                    editor.apply();

                    // fix login/out button names
                    login.setText(getString(R.string.login));

                    // Checks every fragment in the activity's fragment manager: MoveFragment and
                    // MultiMoveFragment run logoutClear, SearchFragment runs clearAll and
                    // ObjectFragment goes back. The prefixes are distinct, so "MultiMoveFragment"
                    // never matches the "MoveFragment" test.
                    List<Fragment> fragmentList = requireActivity().getSupportFragmentManager().getFragments();
                    for (Fragment f : fragmentList)
                    {
                        if (f.toString().startsWith("MoveFragment"))
                        {
                            MoveFragment moveFragment = ((MoveFragment)(f));
                            moveFragment.logoutClear();
                        }
                        else if (f.toString().startsWith("MultiMoveFragment"))
                        {
                            MultiMoveFragment multiMoveFragment = ((MultiMoveFragment)(f));
                            multiMoveFragment.logoutClear();
                        }
                        else if (f.toString().startsWith("SearchFragment"))
                        {
                            SearchFragment searchFragment = ((SearchFragment)(f));
                            searchFragment.clearAll();
                        }
                        else if (f.toString().startsWith("ObjectFragment"))
                        {
                            ObjectFragment objectFragment = ((ObjectFragment)(f));
                            objectFragment.goBack();
                        }
                    }

                    // fix logged in as
                    TextView loggedIn = settings.findViewById(R.id.textView2);
                    loggedIn.setText(getString(R.string.loggedOutTitle));

                    Toast toast = Toast.makeText(getActivity(), "You are now logged out.", Toast.LENGTH_LONG);
                    toast.show();
                }
                else if (sharedPref != null &&
                         sharedPref.contains("host") &&
                         sharedPref.contains("port") &&
                         sharedPref.contains("path") &&
                         sharedPref.contains("dbname"))
                {
                    // Reached only when all four server keys host, port, path and dbname exist;
                    // their values are not checked before LoginFragment opens.
                    LogLevel.info(TAG, "Logging in");
                    fragmentReturn(new LoginFragment());
                }
                else
                {
                    // Without the server keys, an alert asks for the server details before login
                    // can start.
                    LogLevel.info(TAG, "No server information needed before logging in.");
                    Alerts.alertDialog(getActivity(), getString(R.string.settings), getString(R.string.settingsLoginServerFirst));
                }
            }
        });

        Button serverbtn = settings.findViewById(R.id.serverbtn);
        serverbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogLevel.verbose(TAG, "#### server onClick - callback ####");
                fragmentReturn(new ServerFragment());
            }
        });

        Button testSoundBtn = settings.findViewById(R.id.chime);
        testSoundBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LogLevel.verbose(TAG, "#### playBeep - call from settings fragment ####");
                // The player is created outside the try so the catch can release it if loading or
                // preparing the beep fails.
                MediaPlayer mediaPlayer = new MediaPlayer();
                try (
                        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.beep);
                )
                {
                    // A raw resource is a region inside the APK file, so the descriptor's offset
                    // and length are both needed to play just the beep.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setVolume(.10f, .10f); // Prevents the audio from being deafening
                    // Synchronous prepare, so start() is only called on a player that is ready.
                    // The player is released when the beep ends, or when an exception is thrown.
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    LogLevel.info(TAG, "Test beep played.");
                }
                catch (Exception e)
                {
                    LogLevel.error(TAG, "Cannot play audio file.");
                    mediaPlayer.release();
                }
            }
        });

        // Each of the four info buttons shows one fixed string resource in an alert titled with
        // the settings string.
        Button scanInfo = settings.findViewById(R.id.scanInfo);
        scanInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LogLevel.verbose(TAG, "#### onScanInfo - call from settings fragment ####");
                Alerts.alertDialog(getActivity(), getString(R.string.settings), getString(R.string.settingsInfo));
            }
        });

        Button setBoxFeaturesInfo = settings.findViewById(R.id.setBoxFeaturesInfo);
        setBoxFeaturesInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LogLevel.verbose(TAG, "#### onBoxFeaturesInfo - call from settings fragment ####");
                Alerts.alertDialog(getActivity(), getString(R.string.settings), getString(R.string.boxFeaturesInfo));
            }
        });

        Button locInfo = settings.findViewById(R.id.setInfo);
        locInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LogLevel.verbose(TAG, "#### onSetInfo - call from settings fragment ####");
                Alerts.alertDialog(getActivity(), getString(R.string.settings), getString(R.string.settingsConfirmation));
            }
        });

        Button setDoneByInfo = settings.findViewById(R.id.setDoneByInfo);
        setDoneByInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LogLevel.verbose(TAG, "#### onDoneByConfirmationInfo - call from settings fragment ####");
                Alerts.alertDialog(getActivity(), getString(R.string.settings), getString(R.string.settingsDoneByConfirmation));
            }
        });

        // The login label and defaults button are set only after every switch is loaded and the
        // defaults field is assigned, since setDefaultEnabled reads all of them.
        setLoginStatus();
        setDefaultEnabled();

        // "introMessage" defaults to true, so while that key is absent or true, each creation of
        // this view immediately opens ServerFragment on top; nothing in this class writes the key.
        if (preferences.getBoolean("introMessage", true))
        {
            fragmentReturn(new ServerFragment());
        }

        return settings;
    }

    private void fragmentReturn(Fragment someFragment)
    {
        LogLevel.verbose(TAG, "#### SettingsFragment.fragmentReturn ####");
        // Adds rather than replaces into root_settings_frame and records the transaction on the
        // back stack under "SettingsFragment". This fragment is not removed, so Back pops the
        // added screen and shows settings again.
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(R.id.root_settings_frame, someFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("SettingsFragment");
        transaction.commit();
    }

    private void setDefaultEnabled()
    {
        LogLevel.verbose(TAG, "#### setDefaultEnabled ####");
        // Greys out and disables the defaults button exactly when the switches already match the
        // defaults (sound on; location, done-by and box tracking off); any other combination
        // enables it in the link colour.
        if (soundSwitch.isChecked() &&
                !locationSwitch.isChecked() &&
                !doneBySwitch.isChecked() &&
                !boxTrackingSwitch.isChecked())
        {
            defaults.setEnabled(false);
            defaults.setTextColor(getResources().getColor(R.color.colorLightGray));
        }
        else
        {
            defaults.setEnabled(true);
            defaults.setTextColor(getResources().getColor(R.color.colorLink));
        }
    }

    void setLoginStatus()
    {
        LogLevel.verbose(TAG, "#### setLoginStatus ####");
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        Button loginbtn = settings.findViewById(R.id.loginbtn);
        // The presence of the isLoggedIn key, whatever its value, counts as logged in; the user id
        // appended to both labels comes from the loggedInID entry.
        if (sharedPref != null &&
            sharedPref.contains(getString(R.string.isLoggedIn)))
        {
            String loggedAsText = getString(R.string.loginAs) + " " +
                                  sharedPref.getString(getString(R.string.loggedInID), null);
            String loggedOutText = getString(R.string.logout) + " " +
                                   sharedPref.getString(getString(R.string.loggedInID), null);
            loggedInAs.setText(loggedAsText);
            loginbtn.setText(loggedOutText);

            // When logged in, box tracking is reloaded from preferences, which other screens may
            // have changed; setChecked fires the listener if the value differs.
            boxTrackingSwitch.setChecked(sharedPref.getBoolean(getString(R.string.prefBoxTracking), false));
        }
        else
        {
            loggedInAs.setText(getString(R.string.loggedOutTitle));
            loginbtn.setText(R.string.login);
        }
    }

    /**
     * Refresh method to allow other fragments to cause SettingsFragment
     * to update state
     */
    void refreshSettings()
    {
        LogLevel.verbose(TAG, "#### SettingsFragment.refreshSettings ####");
        // Re-reads every switch from preferences. Any switch whose stored value differs fires its
        // listener, which writes the same value back and recomputes the defaults button; for box
        // tracking it also refreshes each SearchFragment.
        preferences = requireContext().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        soundSwitch.setChecked(preferences.getBoolean(getString(R.string.prefScanSound), true));
        locationSwitch.setChecked(preferences.getBoolean(getString(R.string.prefLocationConfirmation), false));
        doneBySwitch.setChecked(preferences.getBoolean(getString(R.string.prefDoneByConfirmation), false));
        boxTrackingSwitch.setChecked(preferences.getBoolean(getString(R.string.prefBoxTracking), false));
    }

    /**
     * On resume called to update state
     */
    @Override
    public void onResume()
    {
        LogLevel.verbose(TAG, "#### onResume ####");
        super.onResume();
        // On each return to this screen, the login labels are refreshed and box tracking is
        // reloaded, which covers changes made while another fragment was on top. The other three
        // switches are reloaded only by refreshSettings.
        setLoginStatus();
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        boxTrackingSwitch.setChecked(sharedPref.getBoolean(getString(R.string.prefBoxTracking), false));
    }
}
