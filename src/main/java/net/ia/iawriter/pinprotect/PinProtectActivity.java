/*
 * Full-screen pad for checking or setting a four-digit PIN. step drives the flow: in step 1 the
 * entry is checked against the stored PIN, step 2 takes a new PIN, and step 3 asks for it again. A
 * match in step 1 or 3 clears the application's pinCheckPending flag, records startTime and
 * closes. Digit presses append to entered, refreshPinDisplay redraws the prompt and dots from step
 * and entered, and submitPin moves between the steps.
 */
package net.ia.iawriter.pinprotect;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.AesStringCipher;

public class PinProtectActivity extends AppCompatActivity {
    private WriterApplication application;
    private View[] pinViews = new View[4];
    /**
     * Indexed by digit; each button's tag, which must be a String, is what gets added to entered.
     */
    private View[] numberViews = new View[10];
    private TextView prompt;
    private int step;
    /**
     * In step 1 this is the stored PIN to compare against; in step 3 it is the PIN typed in step
     * 2.
     */
    private String firstPin;
    /**
     * Digits typed so far, one string per press, never more than four.
     */
    private ArrayList<String> entered = new ArrayList<>();

    private void refreshPinDisplay() {
        switch (step) {
            case 1:
                prompt.setText(R.string.pin_input_pin);
                break;
            case 2:
                prompt.setText(R.string.pin_define_pin);
                break;
            case 3:
                prompt.setText(R.string.pin_confirm_pin);
                break;
        }

        // Dot i is filled when more than i digits are entered: with two digits, dots 0 and 1 are
        // filled and dots 2 and 3 are empty. Night mode uses the light drawables.
        for (int i = 0; i < 4; i++) {
            if (entered.size() - 1 < i) {
                pinViews[i].setBackgroundResource(application.isNightMode() ? R.drawable.pin_empty_light : R.drawable.pin_empty_dark);
            } else {
                pinViews[i].setBackgroundResource(application.isNightMode() ? R.drawable.pin_filled_light : R.drawable.pin_filled_dark);
            }
        }
    }

    /**
     * Requires four digits. A wrong PIN in step 1 clears entered. A mismatch in step 3 clears
     * entered and firstPin and returns to step 2. Step 2 keeps the entry as firstPin and moves to
     * step 3. Cases that break reach refreshPinDisplay; the finishing cases return before it.
     */
    private void submitPin() {
        if (entered.size() < 4) {
            application.showToastFromResource(R.string.pin_complete_pin, Toast.LENGTH_SHORT);
            return;
        }
        switch (step) {
            case 1:
                if (!getEnteredPin().equals(firstPin)) {
                    application.showToastFromResource(R.string.pin_wrong, Toast.LENGTH_SHORT);
                    step = 1;
                    entered = new ArrayList<>();
                    break;
                } else {
                    // A correct PIN resets pinCheckPending and startTime before closing.
                    application.pinCheckPending = false;
                    application.startTime = System.currentTimeMillis();
                    finish();
                    return;
                }
            case 2:
                firstPin = getEnteredPin();
                step = 3;
                entered = new ArrayList<>();
                break;
            case 3:
                if (!getEnteredPin().equals(firstPin)) {
                    application.showToastFromResource(R.string.pin_no_match, Toast.LENGTH_SHORT);
                    step = 2;
                    entered = new ArrayList<>();
                    firstPin = "";
                    break;
                }
                // Only a confirmed PIN is stored, and only in its AesStringCipher.encrypt form.
                AesStringCipher cipher = new AesStringCipher();
                SharedPreferences.Editor editor = application.preferences.edit();
                editor.putString("setting.pinProtectPin", cipher.encrypt(firstPin));
                editor.apply();
                application.pinCheckPending = false;
                application.startTime = System.currentTimeMillis();
                finish();
                return;
            default:
                return;
        }
        refreshPinDisplay();
    }

    private String getEnteredPin() {
        // Joins the digits in order, so "1","2","3","4" gives "1234".
        StringBuilder pin = new StringBuilder("");
        for (String digit : entered) {
            pin.append(digit);
        }
        return pin.toString();
    }

    @Override
    public void onBackPressed() {
        // Leaving during definition turns PIN protection off. Leaving in step 1 just closes
        // without clearing pinCheckPending.
        if (step == 2 || step == 3) {
            // User cancelled define PIN dialog
            SharedPreferences.Editor editor = application.preferences.edit();
            editor.putBoolean("setting.pinProtect", false);
            editor.apply();

        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (WriterApplication)getApplicationContext();

        // The theme is set before setContentView so the inflated layout uses it.
        this.setTheme(application.isNightMode()? application.isNightModeAbyss()? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight : R.style.WriterAppThemeDay);
        setContentView(R.layout.activity_pinprotect);

        if (application.isNightMode()) {
            ((ImageView)findViewById(R.id.backspace_image)).getDrawable().setColorFilter(getResources().getColor(R.color.file_list_item_text_night), PorterDuff.Mode.SRC_ATOP);
            ((ImageView)findViewById(R.id.close_image)).getDrawable().setColorFilter(getResources().getColor(R.color.file_list_item_text_night), PorterDuff.Mode.SRC_ATOP);
        }

        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
        prompt = findViewById(R.id.input_prompt);
        pinViews[0] = findViewById(R.id.pin1);
        pinViews[1] = findViewById(R.id.pin2);
        pinViews[2] = findViewById(R.id.pin3);
        pinViews[3] = findViewById(R.id.pin4);
        numberViews[0] = findViewById(R.id.number0);
        numberViews[1] = findViewById(R.id.number1);
        numberViews[2] = findViewById(R.id.number2);
        numberViews[3] = findViewById(R.id.number3);
        numberViews[4] = findViewById(R.id.number4);
        numberViews[5] = findViewById(R.id.number5);
        numberViews[6] = findViewById(R.id.number6);
        numberViews[7] = findViewById(R.id.number7);
        numberViews[8] = findViewById(R.id.number8);
        numberViews[9] = findViewById(R.id.number9);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Presses beyond the fourth digit are ignored. In step 1 the fourth digit submits at once;
        // in steps 2 and 3 the user presses next.
        for (int i = 0; i < 10; i++) {
            numberViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entered.size() <= 3) {
                        entered.add((String)v.getTag());
                        refreshPinDisplay();
                    }

                    if (step == 1 && entered.size() == 4) {
                        submitPin();
                    }
                }
            });
        }

        findViewById(R.id.backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entered.size() == 0) {
                    return;
                }
                entered.remove(entered.size() - 1);
                refreshPinDisplay();
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin();
            }
        });

        // The definePin extra starts the define flow and first blanks the stored PIN. Otherwise
        // the PIN from getPinCode is loaded for checking.
        if (getIntent().getBooleanExtra("definePin", false)) {
            SharedPreferences.Editor editor = application.preferences.edit();
            editor.putString("setting.pinProtectPin", "");
            editor.apply();
            firstPin = "";
            step = 2;
        } else {
            firstPin = application.getPinCode();
            step = 1;
        }
        refreshPinDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing plays the slide-up transition, and resuming plays the slide-down one.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }
}
