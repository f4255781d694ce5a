/*
 * Builds the login screen, which copies the user name and password fields into the
 * "Argus_Prefs_Key" preferences as they are typed and uses one button for both login and logout.
 * Whether the button logs in or out depends only on whether the isLoggedIn key exists. Logout
 * clears the stored credentials and tokens. Login builds a templates URL from the stored server
 * settings and passes it to Utils.callAPIFromURL with a callback. That callback accepts the login
 * only if the returned array holds the object, locationd, loctype and staff templates, then stores
 * the login state and leaves through fragmentReturn; the static fields carry values from the click
 * handler to the callback.
 */
package com.cydavex.argusmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.utils.APICall;
import com.cydavex.argusmobile.utils.APIInterface;
import com.cydavex.argusmobile.utils.Alerts;
import com.cydavex.argusmobile.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class LoginFragment extends Fragment {

	/**
	 * These fields are static, so every LoginFragment instance shares them and their values
	 * outlive any one view; host and templatesURL are rebuilt on each login attempt.
	 */
	private static String host;
	private static String templatesURL;
	private static String userID;
	private static String userPassword;
	/**
	 * The token values are written to preferences under matching keys after a successful login.
	 */
	private static long expires_in;
	private static long dateTokenObtained;
	private static String token_type;
	private static String access_token;
	private static String refresh_token;
	private final String TAG = "LoginFragment.java";


	public LoginFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		LogLevel.verbose(TAG, "#### onCreateView ####");
		super.onCreateView(inflater, container, savedInstanceState);

		// The layout is not attached to the container here, because the fragment manager attaches
		// the returned view itself.
		View view = inflater.inflate(R.layout.activity_login, container, false);
		Utils.hideSoftKeyboard(getActivity());
		// Registering the root layout makes a touch on any non-text view hide the keyboard.
		touchOutsideKeyboard(view.findViewById(R.id.LoginActivity));

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle("Login");

		toolbar.setNavigationIcon(R.drawable.arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow removes this fragment without changing any stored login state.
				fragmentReturn(false);
			}
		});

		SharedPreferences argusSPF = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

		final EditText username = (EditText) view.findViewById(R.id.userNametxt);
		final EditText password = (EditText) view.findViewById(R.id.argusPassword);
		final Button logInOutButton = (Button) view.findViewById(R.id.loginbtn);

		// The empty-string defaults leave the fields blank when nothing has been stored yet.
		String loginIDPrefs = argusSPF.getString(getString(R.string.loggedInID), "");
		String passwordPrefs = argusSPF.getString("password", "");
		username.setText(loginIDPrefs);
		password.setText(passwordPrefs);
		// The presence of the key decides the state, not its value; logout removes the key rather
		// than setting it false.
		if (argusSPF.contains(getString(R.string.isLoggedIn))) {
			logInOutButton.setText(R.string.logout);
		} else {
			logInOutButton.setText(R.string.login);
		}

		// The watchers are attached after the fields are prefilled, so those setText calls do not
		// trigger a write back.
		username.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Each edit is saved at once, so the stored ID follows the field even if the user
				// never presses the button.
				SharedPreferences prefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

				SharedPreferences.Editor editPrefs = prefs.edit();
				editPrefs.putString(getString(R.string.loggedInID), editable.toString());
				editPrefs.apply();
			}
		});

		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				SharedPreferences prefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

				SharedPreferences.Editor editPrefs = prefs.edit();
				editPrefs.putString("password", editable.toString());
				editPrefs.apply();
			}
		});

		password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				LogLevel.verbose(TAG, "#### onEditorAction - Callback ####");
				boolean handled = false;
				// Only the keyboard's Go action is handled. With a blank or all-space user name,
				// the event is still consumed, but no login starts.
				if (actionId == EditorInfo.IME_ACTION_GO){
					if (!username.getText().toString().trim().equals("")){ logInOutButton.performClick(); }
					handled = true;
				}
				return handled;
			}
		});

		logInOutButton.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				LogLevel.verbose(TAG, "#### settings onClick - callback ####");
				SharedPreferences prefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

				if (prefs.contains(getString(R.string.isLoggedIn))) {
					//Logout

					LogLevel.info(TAG, "Logging out");
					// Clearing the field fires the password watcher, which writes "" first; the
					// editor below then removes the key entirely.
					password.setText("");

					SharedPreferences.Editor editPrefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
					editPrefs.remove(getString(R.string.isLoggedIn));
					editPrefs.remove("access_token");
					editPrefs.remove("refresh_token");
					editPrefs.remove("expires_in");
					editPrefs.remove("password");
					editPrefs.remove("userPassword");
					editPrefs.remove("employee");
					editPrefs.remove("Staff");
					editPrefs.apply();

					logInOutButton.setText(getString(R.string.login));
					Toast toast = Toast.makeText(getActivity(), "You are now logged out.", Toast.LENGTH_LONG);
					toast.show();
				} else {
					//Login
					String protocol = prefs.getString("protocol", null);
					// The null and -1 defaults mark settings as missing for the check below; the
					// path prefix is optional and may stay null.
					host = prefs.getString("host", null);
					int port = prefs.getInt("port", -1);
					String prefix = prefs.getString("path", null);
					String db = prefs.getString("dbname", null);

					final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loginProgressBar);

					final EditText userIDTxt = (EditText) view.findViewById(R.id.userNametxt);
					final EditText userPasswordTxt = (EditText) view.findViewById(R.id.argusPassword);
					if (protocol != null && host != null && port != -1 && db != null) {
						// The button is disabled so repeated taps cannot start parallel requests;
						// the callback re-enables it when it finishes.
						logInOutButton.setEnabled(false);
						logInOutButton.setTextColor(getResources().getColor(R.color.colorLightGray));
						if (prefix == null) {
							templatesURL = protocol + "://" + host + ":" + port + "/_rest/databases/" + db + "/templates ";
						} else {
							templatesURL = protocol + "://" + host + ":" + port + "/" + prefix + "/_rest/databases/" + db + "/templates ";
						}

						// The entered values are captured here, so the callback saves what was
						// sent even if the fields change while the request runs.
						LoginFragment.userID = userIDTxt.getText().toString();
						LoginFragment.userPassword = userPasswordTxt.getText().toString();

						SharedPreferences.Editor editPrefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
						editPrefs.putString("loggedInID", LoginFragment.userID);
						editPrefs.putString("userPassword", LoginFragment.userPassword);
						editPrefs.apply();

						APIInterface callback = new APIInterface<JSONArray>() {
							@Override
							public void PreExecute() {
							}

							@Override
							public <T> void PostExecute(final T results) {
								LogLevel.verbose(TAG, "#### PostExecute ####");
								// The user may have left this screen while the request ran.
								if (!isAdded()) {
									return;
								}

								boolean ojbectFound = false;
								boolean locationdFound = false;
								boolean loctypeFound = false;
								boolean staffFound = false;

								if (results != null) {
									try {
										// Each id is compared case-insensitively, so "Staff"
										// matches, and entries with a null or missing id are
										// skipped. A JSONException ends the loop early, keeping
										// only the flags set so far.
										for (int i = 0; i < ((JSONArray) results).length(); i++) {
											JSONObject object = ((JSONArray) results).getJSONObject(i);
											LogLevel.debug(TAG, object.toString());
											if (!object.isNull("id") && object.get("id").toString().toLowerCase().equals("object")) {
												ojbectFound = true;
											} else if (!object.isNull("id") && object.get("id").toString().toLowerCase().equals("locationd")) {
												locationdFound = true;
											} else if (!object.isNull("id") && object.get("id").toString().toLowerCase().equals("loctype")) {
												loctypeFound = true;
											} else if (!object.isNull("id") && object.get("id").toString().toLowerCase().equals("staff")) {
												staffFound = true;
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// All four templates are required; finding any subset counts as a
								// failed login.
								if (ojbectFound && locationdFound && loctypeFound && staffFound) {
									SharedPreferences.Editor editPrefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
									editPrefs.putBoolean(getString(R.string.isLoggedIn), true);
									editPrefs.putString(getString(R.string.loggedInID), LoginFragment.userID);
									editPrefs.putString("userPassword", LoginFragment.userPassword);

									editPrefs.putString("access_token", access_token);
									editPrefs.putString("refresh_token", refresh_token);
									editPrefs.putLong("expires_in", expires_in);
									editPrefs.putLong("dateTokenObtained", dateTokenObtained);

									editPrefs.apply();
									LogLevel.verbose(TAG, "#### logged in ####");

									//Re-enable Box Tracking if it was turned on in settings.
									SharedPreferences settingsPrefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
									// SearchFragment's resume logic is rerun only when the box
									// tracking setting is stored as true.
									if (settingsPrefs.getBoolean(getString(R.string.prefBoxTracking), false)) {
										turnOnBoxTracking();
									}

									fragmentReturn(true);
								} else {
									// A null result shows no dialog here; the code below only
									// restores the button.
									if (results != null) {
										String msg = "";
										if (!ojbectFound) {
											msg += "object, ";
										}
										if (!locationdFound) {
											msg += "location, ";
										}
										if (!loctypeFound) {
											msg += "location type, ";
										}
										if (!staffFound) {
											msg += "staff";
										}
										// The trailing separator is trimmed. For example, missing
										// object and location type gives "object, location type,
										// ", which becomes "object, location type". Missing object
										// and staff gives "object, staff" with nothing to trim.
										if (msg.endsWith(", ")) {
											msg = msg.substring(0, msg.length() - 2);
										}
										String errorMsg = msg + " template not found in server database.";
										LogLevel.error(TAG, errorMsg);
										Alerts.alertDialog(getActivity(), "Error", "The Argus database does not have the required " + msg + " information. \nContact your Argus administrator.");
									}
								}

								// This runs on both the success and the failure path, whenever the
								// callback gets past the isAdded check.
								progressBar.setVisibility(View.GONE);
								logInOutButton.setEnabled(true);
								logInOutButton.setTextColor(getResources().getColor(R.color.colorLink));
							}
						};

						// The request carries the GET_TEMPLATES option and the progress bar; its
						// result reaches PostExecute above.
						Utils.callAPIFromURL(APICall.request_option.GET_TEMPLATES, requireActivity(), templatesURL, progressBar, callback);
					} else {
						Alerts.alertDialog(requireActivity(), "Settings", "You must fill in server information before logging in.");
					}
				}
			}
		});
		final String message = "Log in using your Argus credentials.";
		// The tip appears only while the introduction is at the server-screen step. Showing it
		// advances the step to MOVE_SCREEN and stores introMessage as false.
		if (((MainActivity) requireActivity()).intro == MainActivity.Introduction.SERVER_SCREEN){
			Alerts.alertDialog(requireActivity(), "Tip", message);
			((MainActivity) requireActivity()).intro = MainActivity.Introduction.MOVE_SCREEN;
			SharedPreferences.Editor editPrefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
			editPrefs.putBoolean("introMessage", false);
			editPrefs.apply();
		}
		return view;
	}

	/**
	 * Fragments are matched by the start of their toString form, which for androidx fragments
	 * begins with the class's simple name. onResume is called directly on each match.
	 */
	private void turnOnBoxTracking() {
		List<Fragment> fragmentList = getParentFragmentManager().getFragments();
		for (Fragment fragment : fragmentList) {
			if (fragment.toString().startsWith("SearchFragment")) {
				SearchFragment searchFragment =  (SearchFragment) fragment;
				searchFragment.onResume();
			}
		}
	}

	/**
	 * On a successful login, true unwinds the back stack and refreshes the settings screen. False
	 * only removes this fragment.
	 */
	private void fragmentReturn(boolean logStatus){
		LogLevel.verbose(TAG, "#### fragmentReturn ####");
		FragmentManager fm = getParentFragmentManager();
		if (logStatus) {
			// The inclusive flag pops the entry named "SettingsFragment" as well as every entry
			// above it.
			fm.popBackStack("SettingsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			List<Fragment> fragmentList = fm.getFragments();
			for (Fragment fragment : fragmentList) {
				// setLoginStatus is called on each SettingsFragment still held by the manager
				// after the pop.
				if (fragment.toString().startsWith("SettingsFragment")) {
					SettingsFragment settingsFragment =  (SettingsFragment) fragment;
					settingsFragment.setLoginStatus();
				}
			}
			((TabLayout) requireActivity().findViewById(R.id.tab_layout)).getTabAt(0).select();
		} else {
			// commit is asynchronous, so the removal takes effect after this call returns.
			fm.beginTransaction().remove(this).commit();
		}
	}

	/**
	 * The method walks the whole view tree recursively, giving every non-EditText view a listener
	 * that hides the keyboard.
	 */
	private void touchOutsideKeyboard(View view) {

		LogLevel.verbose(TAG, "#### touchOutsideKeyboard ####");
		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Utils.hideSoftKeyboard(getActivity());
					// Returning false leaves the touch unconsumed, so buttons and other views
					// still get their normal handling.
					return false;
				}
			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				touchOutsideKeyboard(innerView);
			}
		}
	}
}
