/*
 * Builds each onboarding screen from the 1-based screen number that OnboardingAdapter puts in the
 * fragment's arguments: numbers 1 to 5 inflate fixed layouts, 6 the phone entry screen, 7 the
 * verification code screen, and any other number the name screen. The phone and code screens save
 * input into the default SharedPreferences as it is typed, under keys that Onboarding reads when
 * it sends the number or checks the code. formattedPhone serves both the live display format and
 * the digits-only stored format.
 */
package io.companionapp.companion.Onboarding;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import io.companionapp.companion.R;

public class OnboardingFragment extends Fragment {
    /**
     * Argument key for the screen number; the adapter stores position + 1 under it, so the first
     * page carries 1.
     */
    public static final String ARG_OBJECT = "id";

    private SharedPreferences sharedPref;
    /**
     * Selector values for formattedPhone: 0 strips to digits for storage, 1 gives the bracketed
     * display form used only for +1.
     */
    private static final int BACKEND_PHONE_FORMAT = 0;
    private static final int FRONTEND_PHONE_FORMAT = 1;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Get instance of shared preferences
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View v;
        // Screens 1 to 5 differ only in layout and wire no listeners.
        if (getArguments().getInt(ARG_OBJECT)==1) {
            v = inflater.inflate(R.layout.screen_onboarding_1, container, false);
        } else if(getArguments().getInt(ARG_OBJECT)==2) {
            v = inflater.inflate(R.layout.screen_onboarding_2, container, false);
        } else if(getArguments().getInt(ARG_OBJECT)==3) {
            v = inflater.inflate(R.layout.screen_onboarding_3, container, false);
        } else if(getArguments().getInt(ARG_OBJECT)==4) {
            v = inflater.inflate(R.layout.screen_onboarding_4, container, false);
        } else if(getArguments().getInt(ARG_OBJECT)==5) {
            v = inflater.inflate(R.layout.screen_onboarding_5, container, false);
        } else if(getArguments().getInt(ARG_OBJECT) == 6){
            // Enter their phone number screen
            v = inflater.inflate(R.layout.layout_onboarding_phone, container, false);
            final EditText phoneNumber = (EditText) v.findViewById( R.id.phone_number);
            final EditText countryCode = (EditText) v.findViewById( R.id.country_code);

            // The spinner entries come from R.array.countries, and the listener below indexes
            // countries_code and countries_enum by the same position, so all three arrays must
            // keep the same order and length.
            final Spinner country_selector = (Spinner) v.findViewById(R.id.country_selector);

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.countries, R.layout.custom_spinner);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            country_selector.setAdapter(adapter);

            country_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    // Change the country code
                    String country_code = getResources().getStringArray(R.array.countries_code)[position];
                    // Store the selection with sharedPref
                    String country_enum = getResources().getStringArray(R.array.countries_enum)[position];

                    // Both values are stored on each selection, and the code also fills the
                    // country code field, whose text afterTextChanged later prefixes to the stored
                    // number.
                    sharedPref.edit().putString("country_code", country_code).apply();
                    sharedPref.edit().putString("country_enum", country_enum).apply();

                    // Save country code to object
                    countryCode.setText(country_code);


                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // A final copy of the inflated view lets the anonymous watcher find the next button.
            final View screen = v;

            // Update the phone number
            phoneNumber.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                //  Need this to format in real time...
                    // If they are US make sure phone number is in correct format
                    if (sharedPref.getString("country_code", "").equals("+1")) {
                        // Reformatting runs only when the stored country code is +1, e.g. typing
                        // the digits 8001848 shows (800) 184-8.
                        String phone = phoneNumber.getText().toString();
                        phone = formattedPhone(phone, FRONTEND_PHONE_FORMAT);
                        // Comparing first ends the loop: setText fires this watcher again, and on
                        // that pass the text already matches, so no further setText happens.
                        if (!phoneNumber.getText().toString().equals(phone)) {
                            phoneNumber.setText(phone);
                            // setText resets the cursor, so it is placed after the last character.
                            int pos = phone.length();
                            phoneNumber.setSelection(pos);
                        }


                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Button next = (Button) screen.findViewById(R.id.phone_next);
                    String phone = phoneNumber.getText().toString();

                    // Any edit, including one that empties the field, shows the next button.
                    next.setVisibility(View.VISIBLE);
                    // Save to memory
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The stored number is the code field's text plus the digits only, e.g. +1
                    // with (800) 184-8 gives +18001848, the value sendVerification sends.
                    editor.putString("phone_number", countryCode.getText().toString() + formattedPhone(phone, BACKEND_PHONE_FORMAT));
                    editor.apply();
                }
            });

        } else if(getArguments().getInt(ARG_OBJECT) == 7){
            // Screen for verification code

            v = inflater.inflate(R.layout.layout_onboarding_verification, container, false);
            final EditText verification = (EditText) v.findViewById( R.id.verificationCode);
            final View screen = v;

            // Show the next button and save the code as it is typed
            verification.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // The next button on the code screen appears on the first change to the field.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Unhide
                    Button next = (Button) screen.findViewById(R.id.verification_next);
                    next.setVisibility(View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Save to memory
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The whole field is saved on every edit under verification, the key
                    // checkVerification sends with the phone number.
                    editor.putString("verification", verification.getText().toString());
                    editor.apply();

                }
            });


        } else {
            // User's name input screen
            v = inflater.inflate(R.layout.layout_onboarding_info, container, false);
            // Make terms clickable
            TextView tos = (TextView) v.findViewById(R.id.agreement1);
            // LinkMovementMethod lets taps on links inside the agreement text be followed.
            tos.setMovementMethod(LinkMovementMethod.getInstance());
            TextView pp = (TextView) v.findViewById(R.id.agreement2);
            pp.setMovementMethod(LinkMovementMethod.getInstance());


        }
        // Each layout is inflated with attachToRoot false because the pager adds the returned view
        // itself.
        return v;
    }



    private String formattedPhone(String phone, int format) {
        // The backend form removes every non-digit, so brackets, spaces and dashes from the
        // display form never reach storage.
        if(format == BACKEND_PHONE_FORMAT) {
            // Backend... send the raw number
            // Strip all non-numbers - good for US and intl
            phone = phone.replaceAll("[^0-9]","");

        } else if(format == FRONTEND_PHONE_FORMAT) {
            // Show formatted number. Specific to US phone numbers
            phone = phone.replaceAll("[^0-9]", "");

            // Digits are regrouped from scratch each call: up to 3 stay bare, 4 to 6 become (800)
            // 1, 7 to 10 become (800) 184-8, and more than 10 stay as plain digits.
            if (phone.length() > 3) {
                if (phone.length() <= 6) {
                    // (800) 1
                    phone = "(" + phone.substring(0, 3) + ") " + phone.substring(3, phone.length());
                } else if (phone.length() <= 10) {
                    // (800) 184-8
                    phone = "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6, phone.length());
                }
            }
        }

        return phone;
    }


}
