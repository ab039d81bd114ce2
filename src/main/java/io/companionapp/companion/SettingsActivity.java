/*
 * Shows the preferences from R.xml.settings and reacts to two of them. Toggling push reception
 * stores the flag and subscribes or unsubscribes through the Companion application object.
 * Changing gender sends the stored id and name and the lowercased gender to the server through a
 * DatabaseManager "gender" query, and warns with a toast if that fails. The home button navigates
 * up to the parent activity.
 */
package io.companionapp.companion;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        getActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.settings);

        // The new value is stored before (un)subscribing, as subscribeParse reads it.
        findPreference("pref_receive_push").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The framework delivers this preference's new value as a Boolean, unboxed here.
                boolean receive_push = (boolean) newValue;
                sharedPref.edit().putBoolean("pref_receive_push", receive_push).apply();
                if (receive_push) {
                    ((Companion)getApplication()).subscribeParse();
                } else {
                    ((Companion)getApplication()).unsubscribeParse();
                }
                // Returning true lets the framework keep the new value.
                return true;
            }
        });

		findPreference("gender").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "gender", new AsyncCallback() {
                    @Override
                    public void onTaskCompleted(String result) {
                        // Only a null result is treated as failure; any reply text counts as
                        // success.
                        if (result == null) {
                            Toast.makeText(getApplicationContext(), R.string.send_info_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Order matches sendNameGender: user id, name, gender.
                String[] s = {sharedPref.getString("id", ""), sharedPref.getString("userName", ""), ((String) newValue).toLowerCase()};
                dm.execute(s);
                // The change is accepted at once, whatever the later server result.
                return true;
            }
        });
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        if(item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            success = true;
        } else {
        	success = super.onOptionsItemSelected(item);
        }
        return success;
    }
}
