package io.companionapp.companion.Onboarding;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import io.companionapp.companion.AsyncCallback;
import io.companionapp.companion.Companion;
import io.companionapp.companion.DatabaseManager;
import io.companionapp.companion.Home;
import io.companionapp.companion.R;
import io.companionapp.companion.UI.UserMsg;

/**
 * Activity hosting the onboarding pager. The pager grows in steps so later screens can't be swiped
 * to early: 6 pages at start, 7 once a code is requested, 8 once the code is confirmed.
 */
public class Onboarding extends FragmentActivity {

    private OnboardingAdapter mAdapter;
    private ViewPager mViewPager;
    private SharedPreferences sharedPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // OnboardingFragment writes phone_number, country_code and verification to these
        // preferences, and the handlers below read them back.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Go fullscreen to hide the status bar
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Create an adapter that when requested, will return a fragment representing an object in
        // the collection. (Navigation)
        mAdapter = new OnboardingAdapter(getSupportFragmentManager());

        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if verification has been submitted
        if(sharedPref.getBoolean("sentVerification", false)) {
            // Only the flag and the token survive a restart, so the page count is rebuilt from them
            // here. Index 7 (8) is past the last page, so ViewPager clamps it to 6 (7), the screen
            // with id 7 where the code is entered (id 8, name and gender, once a token is stored).
            int pages = sharedPref.getString("token", null) == null ? 7 : 8;
            mAdapter.setFragCount(pages);
            mAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(pages);
        }
    }

    /**
     * Button handler on the phone screen. The page advance and the flag happen at once rather than
     * in the callback. So the flag is set and the code screen shown even if the request later
     * fails.
     */
    public void sendVerification(View view){
        // Accepts the user's phone number. Attempt to get a temporary ID for this number.
        // Register an object used to handle results from accesscode.
        // Once processed, temp. ID will be stored in sheredPreferences.
        DatabaseManager sv = new DatabaseManager("", "accesscode", new
                AsyncCallback() {
                    @Override
                    public void onTaskCompleted(String result) {
                        if(result==null){
                            Toast.makeText(getApplicationContext(),
                                    R.string.send_verification_error,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // This id is sent later with the name and gender in updateInfo.
                            sharedPref.edit().putString("id", result).apply();
                        }
                    }
                }
        );
        // Defaults are an empty number and "+" as the country code if no country was ever stored.
        sv.execute(sharedPref.getString("phone_number", ""), sharedPref.getString("country_code", "+"));

        // Load the next fragment
        mAdapter.setFragCount(7);
        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(7);

        // Set the preference boolean to TRUE so the app knows the user requested verification
        sharedPref.edit().putBoolean("sentVerification", true).apply();
    }

    /**
     * Sends the same request as sendVerification but leaves the pages and the flag as they are.
     */
    public void resendVerification(View view){
        // Accepts the user's phone number. Attempt to get a temporary ID for this number.
        // Register an object used to handle results from accesscode.
        // Once processed, temp. ID will be stored in sheredPreferences.
        DatabaseManager sv = new DatabaseManager("", "accesscode", new
                        AsyncCallback() {
                            @Override
                            public void onTaskCompleted(String result) {
                                if(result==null){
                                    Toast.makeText(getApplicationContext(),
                                            R.string.send_verification_error,
                                            Toast.LENGTH_LONG
                                    ).show();
                                } else {
                                    sharedPref.edit().putString("id", result).apply();
                                }
                            }
                        }
        );
        sv.execute(sharedPref.getString("phone_number", ""), sharedPref.getString("country_code", "+"));

        // Inform the user that the item was sent
        UserMsg userMsg = new UserMsg(Onboarding.this);
        // Shown as soon as the request starts, before its result is known.
        userMsg.sentVerification();
    }

    public void checkVerification(View view){
        // Let the user know the app is doing work
        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "Please wait ...", "Confirming verification code.", true);

        // Now that we have the user's phone number, verification code, and a temporary ID - attempt confirm.

        DatabaseManager sv = new DatabaseManager("", "verification", new
                        AsyncCallback() {
                            @Override
                            public void onTaskCompleted(String result) {
                                if(result==null){
                                    ringProgressDialog.cancel();
                                    Toast.makeText(getApplicationContext(),
                                            R.string.confirm_verification_error,
                                            Toast.LENGTH_LONG
                                    ).show();
                                } else if(result.substring(0,6).equals("!ERROR")){
                                    // Something went wrong. Display error to user.
                                    showErrorDialog(result.substring(6));
                                    // Stop the spinner
                                    ringProgressDialog.cancel();
                                } else {
                                    //Store token into memory
                                    ringProgressDialog.cancel();
                                    // Stored as "token", which updateInfo uses to build its
                                    // request.
                                    sharedPref.edit().putString("token", result).apply();
                                    mAdapter.setFragCount(8);
                                    mAdapter.notifyDataSetChanged();
                                    // Same clamping as in onResume: 8 lands on index 7, the screen
                                    // with id 8 (name and gender).
                                    mViewPager.setCurrentItem(8);
                                }
                            }
                        }
        );
        sv.execute(sharedPref.getString("phone_number", ""), sharedPref.getString("verification", ""));
    }

    /**
     * Button handler on the last screen. Nothing is sent and no screen opens unless one gender
     * radio is checked.
     */
    public void updateInfo(View view){

        // Subscribe them to push notifications
        Companion application = (Companion) getApplication();
        application.subscribeParse();

        // Send user info..
        DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "gender", new
                AsyncCallback() {
                    @Override
                    public void onTaskCompleted(String result) {
                        if(result==null){
                            Toast.makeText(getApplicationContext(),
                                    R.string.send_info_error,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
        );
        // Get user info..
        EditText name = (EditText) findViewById(R.id.name);
        RadioButton femaleRadio = (RadioButton) findViewById(R.id.radio_female);
        RadioButton maleRadio = (RadioButton) findViewById(R.id.radio_male);
        RadioButton undisclosedRadio = (RadioButton) findViewById(R.id.radio_neutral);

        if(femaleRadio.isChecked() || maleRadio.isChecked() || undisclosedRadio.isChecked()) {
            // Set gender data...
            String gender_results = "neutral";
            if (femaleRadio.isChecked()) {
                gender_results = "female";
            } else if (maleRadio.isChecked()) {
                gender_results = "male";
            }

            // Store locally...
            sharedPref.edit()
                    .putString("userName", name.getText().toString())
                    .putString("gender", gender_results
                    ).apply();

            // Send to server...
            dm.execute(sharedPref.getString("id", ""), name.getText().toString(), gender_results);

            // Start Main Activity
            Intent i = new Intent(this, Home.class);
            i.putExtra("fromOnboarding", true);
            // The extra tells Home it was opened from onboarding. This activity is not finished
            // here.
            startActivity(i);

            // Register the push receiver on the backend
            application.sendPushToken();
        } else {
            // No gender chosen. Alert the user.
            Toast.makeText(getApplicationContext(), "Please choose a gender", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a server error message with one button. AlertDialog closes on any button click, so the
     * listener needs no body.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Size
        int height = 20;
        int width = 0;

        // Message
        TextView msg = new TextView(this);
        msg.setText(message);
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        // Text size is in sp.
        msg.setTextSize(18);
        msg.setPadding(width, height,width,height);
        builder.setView(msg);

        // Options
        builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
//                Do nothing
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
