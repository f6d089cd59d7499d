/*
 * Renders the main screen: condition icons joined by "or"/"and" texts, a dependency title and four
 * category buttons, all drawn from values in PreferenceStore and from whether AppService is
 * running. onCreate binds the views and attaches the listener objects. onResume refreshes the
 * buttons and the title, then draws the icons in one of two ways: uncolored through
 * updateConditionIcons when the service is stopped, or colored by live detector checks through
 * updateStatusIcons when it runs. Static helpers start or stop the service and then redraw the
 * activity passed in. toggleDisableDevices flips the "disable devices" preference, which every
 * icon method reads first.
 */
package se.solbetec.appdrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import se.solbetec.appdrive.detector.DetectorBluetooth;
import se.solbetec.appdrive.detector.DetectorCloseness;
import se.solbetec.appdrive.detector.DetectorOrientation;
import se.solbetec.appdrive.detector.DetectorPowerOff;
import se.solbetec.appdrive.detector.DetectorSpeed;
import se.solbetec.appdrive.detector.OrientationState;
import se.solbetec.appdrive.optionmenu.OptionMenuActivity;
import se.solbetec.appdrive.optionmenu.OptionMenuPreferences;
import se.solbetec.appdrive.widget.WidgetProvider;
import se.solbetec.apprite.R;
import se.solbetec.util.AudioHelper;
import se.solbetec.util.PreferenceStore;

public class AppMainActivity extends OptionMenuActivity implements View.OnKeyListener {

    private static final String TAG = AppMainActivity.class.getSimpleName();
    
    /**
     * View references bound by id in onCreate; every update method dereferences them, so none of
     * those methods may run before onCreate has bound them.
     */
    TextView titleDevices;
    ImageView titleIcon;
    ImageView expandIcon;
    ImageView headsetIcon, bluetoothIcon;
    ImageView usbIcon; 
    ImageView speedIcon;
    ImageView closeIcon;
    ImageView positionIcon;
    TextView orText0, orText, andText1, andText2, andText3;
    Button buttonNone;
    Button buttonStar;
    Button buttonContacts;
    Button buttonAll;
    LinearLayout statusConditions;
    LinearLayout groupLayout;
    /**
     * Counts consecutive back presses. onBackPressed finishes the activity when the count reaches
     * 2, and onPause, onResume, stopAppService and resetBackPressCount set it back to 0.
     */
    int backPressCount = 0;

    /**
     * Reads the disable-devices flag, falling back to
     * OptionMenuPreferences.DEFAULT_DISABLE_DEVICES. When disabled, the condition panel is
     * deselected, the "no" title and the expand icon are shown, and the title icon is hidden; when
     * enabled, all of these are reversed.
     */
    final void updateDependenciesStatus() {
        boolean disableDependencies = PreferenceStore.getBoolean(
                getApplicationContext(), "gBtDisableDevicesKey", 
                OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
        if (disableDependencies) {
            statusConditions.setSelected(false);
            titleDevices.setText(R.string.main_activity_dependencies_no);
            expandIcon.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the title icon's space in the layout, whereas the expand icon uses
            // GONE in the other branch and gives up its space.
            titleIcon.setVisibility(View.INVISIBLE);
        } else {
            statusConditions.setSelected(true);
            titleDevices.setText(R.string.main_activity_dependencies_yes);
            expandIcon.setVisibility(View.GONE);
            titleIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the activity as a parameter, so code holding only a reference to it can restart the
     * two-press exit count.
     */
    static void resetBackPressCount(AppMainActivity activity) {
        activity.backPressCount = 0;
    }
    
    /**
     * Hides all condition icons and the texts between them.
     */
    private void hideAllConditionIcons() {
        // GONE rather than INVISIBLE means hidden icons and connector texts leave no gap;
        // groupLayout's own visibility is not changed here.
        headsetIcon.setVisibility(View.GONE);
        orText0.setVisibility(View.GONE);
        bluetoothIcon.setVisibility(View.GONE);
        orText.setVisibility(View.GONE);
        usbIcon.setVisibility(View.GONE);
        andText1.setVisibility(View.GONE);
        speedIcon.setVisibility(View.GONE);
        andText2.setVisibility(View.GONE);
        closeIcon.setVisibility(View.GONE);
        andText3.setVisibility(View.GONE);
        positionIcon.setVisibility(View.GONE);
    }

    /**
     * Stops the service and shows the condition icons without status colors.
     */
    static void stopAppService(AppMainActivity activity) {
        // The count is cleared first. updateConditionIcons then gives enabled icons transparent
        // backgrounds, or hides every icon when dependencies are disabled, before the stop request
        // is sent.
        activity.backPressCount = 0;
        activity.updateConditionIcons(activity.getApplicationContext());
        activity.stopService(new Intent(activity, AppService.class));
    }

    /**
     * Toggles the "disable devices" preference and returns its new value.
     */
    static boolean toggleDisableDevices(Context context) {
        // Reads and then writes the same key. If the stored value is false, the call stores and
        // returns true; the next call stores and returns false. No view is updated here, so
        // callers must refresh the screen themselves.
        boolean disableDependencies = PreferenceStore.getBoolean(
                context, "gBtDisableDevicesKey", 
                OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
        PreferenceStore.setBoolean(context, "gBtDisableDevicesKey", !disableDependencies);
        return !disableDependencies;
    }

    /**
     * Updates the visiblity of the texts, depending on if icons are visible or invisible.
     */

    private void updateConditionVisibility() {
        // Reads the icons' current visibility, so every icon must be set before this runs. The
        // bluetooth icon is not checked because both icon methods show and hide it together with
        // the headset icon.
        if (headsetIcon.getVisibility() == View.VISIBLE) {
            orText0.setVisibility(View.VISIBLE);
        } else {
            orText0.setVisibility(View.GONE);
        }
        // orText separates the headset group from the rest, so it needs the headset icon plus at
        // least one of the other four. Example: headset and speed visible gives orText shown and
        // andText1 gone, because usb is gone.
        if (headsetIcon.getVisibility() == View.VISIBLE &&
                (usbIcon.getVisibility() == View.VISIBLE ||
                speedIcon.getVisibility() == View.VISIBLE ||
                closeIcon.getVisibility() == View.VISIBLE ||
                positionIcon.getVisibility() == View.VISIBLE)) {
            orText.setVisibility(View.VISIBLE);
        } else {
            orText.setVisibility(View.GONE);
        }
        // andText1 only joins usb and speed, and so appears only when both are visible.
        if (usbIcon.getVisibility() == View.VISIBLE &&
                speedIcon.getVisibility() == View.VISIBLE) {
            andText1.setVisibility(View.VISIBLE);
        } else {
            andText1.setVisibility(View.GONE);
        }
        // andText2 stands before the closeness icon only when usb or speed precedes it. Example:
        // speed and closeness only gives andText2 shown and andText1 gone.
        if (closeIcon.getVisibility() == View.VISIBLE &&
                (usbIcon.getVisibility() == View.VISIBLE ||
                speedIcon.getVisibility() == View.VISIBLE)) {
            andText2.setVisibility(View.VISIBLE);
        } else {
            andText2.setVisibility(View.GONE);
        }
        // andText3 stands before the position icon only when at least one of usb, speed or
        // closeness precedes it; headset and position alone leave it gone.
        if (positionIcon.getVisibility() == View.VISIBLE &&
                (usbIcon.getVisibility() == View.VISIBLE ||
                 speedIcon.getVisibility() == View.VISIBLE ||
                 closeIcon.getVisibility() == View.VISIBLE)) {
            andText3.setVisibility(View.VISIBLE);
        } else {
            andText3.setVisibility(View.GONE);
        }
        // groupLayout is made visible even if every icon ended up GONE.
        groupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows which conditions are enabled without testing any of them. Each enabled icon gets a
     * transparent background, which clears a color left by updateStatusIcons; each disabled icon
     * is set to GONE.
     */
    final void updateConditionIcons(Context context) {
        boolean disableDependencies = PreferenceStore.getBoolean(
                context, "gBtDisableDevicesKey", 
                OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
        if (disableDependencies) {
            // With dependencies disabled the method stops after hiding, so
            // updateConditionVisibility does not run and groupLayout keeps its visibility.
            hideAllConditionIcons();
        } else {
            boolean useHeadset = PreferenceStore.getBoolean(
                    context, "gBtHeadsetKey", 
                    OptionMenuPreferences.DEFAULT_HEADSET);
            boolean useUsb = PreferenceStore.getBoolean(
                    context, "gBtChargingKey", 
                    OptionMenuPreferences.DEFAULT_CHARGING);
            String mode;
            // Speed is stored as a string, and only the exact value "0" turns it off. A missing
            // value falls back to "30", so the condition counts as enabled.
            mode = PreferenceStore.getString(context, "gBtSpeedKey", "30");
            boolean useSpeed = !"0".equals(mode);
            boolean useCloseness = PreferenceStore.getBoolean(
                    context, "gBtClosenessKey", 
                    OptionMenuPreferences.DEFAULT_CLOSENESS);
            // A missing orientation value falls back to "1", which counts as enabled unless it
            // equals the None ordinal's string.
            mode = PreferenceStore.getString(context, "gBtOrientation3Key", "1");
            // The orientation preference stores an OrientationState ordinal as a string. Reordering
            // that enum changes the meaning of stored values.
            boolean usePosition = !mode.equals(Integer.toString(OrientationState.None.ordinal()));
            if (useHeadset) {
                headsetIcon.setBackgroundColor(Color.TRANSPARENT);
                headsetIcon.setVisibility(View.VISIBLE);
            } else {
                headsetIcon.setVisibility(View.GONE);
            }      
            // The bluetooth icon follows the headset preference; no separate bluetooth key is
            // read.
            if (useHeadset) {
                bluetoothIcon.setBackgroundColor(Color.TRANSPARENT);
                bluetoothIcon.setVisibility(View.VISIBLE);
            } else {
                bluetoothIcon.setVisibility(View.GONE);
            }
            if (useUsb) {
                usbIcon.setBackgroundColor(Color.TRANSPARENT);
                usbIcon.setVisibility(View.VISIBLE);
            } else {
                usbIcon.setVisibility(View.GONE);
            }      
            if (useSpeed) {
                speedIcon.setBackgroundColor(Color.TRANSPARENT);
                speedIcon.setVisibility(View.VISIBLE);
            } else {
                speedIcon.setVisibility(View.GONE);
            }      
            if (useCloseness) {
                closeIcon.setBackgroundColor(Color.TRANSPARENT);
                closeIcon.setVisibility(View.VISIBLE);
            } else {
                closeIcon.setVisibility(View.GONE);
            }      
            if (usePosition) {
                positionIcon.setBackgroundColor(Color.TRANSPARENT);
                positionIcon.setVisibility(View.VISIBLE);
            } else {
                positionIcon.setVisibility(View.GONE);
            }
            updateConditionVisibility();
        }
    }

    /**
     * Starts the service and refreshes the dependency status and the category buttons.
     */
    static void startAppService(AppMainActivity activity) {
        // The explicit class routes this action-bearing intent to AppService. handleToggleIntent
        // starts the service with the same action string.
        Intent intent = new Intent("se.solbetec.android.START_SERVICE");
        intent.setClass(activity, AppService.class);
        activity.startService(intent);
        activity.updateDependenciesStatus();
        activity.updateCategoryButtons(activity.getApplicationContext());
    }

    /**
     * Resets all four buttons to unselected, bold sans-serif text with white icons, then marks the
     * state from the stored category mode, which defaults to "1". Mode "0" or any unrecognized
     * value changes nothing beyond this reset.
     */
    final void updateCategoryButtons(Context context) {

        buttonNone.setSelected(false);
        buttonStar.setSelected(false);
        buttonContacts.setSelected(false);
        buttonAll.setSelected(false);
        buttonNone.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        buttonStar.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        buttonContacts.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        buttonAll.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

        buttonNone.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);        
        Drawable whiteStarIcon = getResources().getDrawable(R.drawable.ic_main_category_star_filled_white);
        buttonStar.setCompoundDrawablesWithIntrinsicBounds(whiteStarIcon, null, null, null);        
        Drawable whiteContactsIcon = getResources().getDrawable(R.drawable.ic_main_category_contacts_white2);
        buttonContacts.setCompoundDrawablesWithIntrinsicBounds(whiteContactsIcon, null, null, null);        
        Drawable whiteAllIcon = getResources().getDrawable(R.drawable.ic_main_category_all_white);
        buttonAll.setCompoundDrawablesWithIntrinsicBounds(whiteAllIcon, null, null, null);        


        String mode = PreferenceStore.getString(context, "gBtCategoryKey", "1");
        // Service stopped: the None button gets the ok icon and the selection. The stored
        // category's button only switches to its black icon and stays unselected.
        if (!AppService.isServiceRunning(getApplicationContext())) {
            Drawable okIcon = getResources().getDrawable(R.drawable.ok_icon_40);
            // The four drawable arguments are left, top, right, bottom, so the ok icon sits at the
            // right edge.
            buttonNone.setCompoundDrawablesWithIntrinsicBounds(null, null, okIcon, null);
            buttonNone.setSelected(true);
            if (mode.equals("0")) {}
            else if (mode.equals("1")) {
                Drawable starIcon = getResources().getDrawable(R.drawable.ic_main_category_star_filled_black);
                buttonStar.setCompoundDrawablesWithIntrinsicBounds(starIcon, null, null, null);
            } else if (mode.equals("2")) {
                Drawable contactsIcon = getResources().getDrawable(R.drawable.ic_main_category_contacts_black2);
                buttonContacts.setCompoundDrawablesWithIntrinsicBounds(contactsIcon, null, null, null);
            }
            else if (mode.equals("3")) {
                Drawable allIcon = getResources().getDrawable(R.drawable.ic_main_category_all_black);
                buttonAll.setCompoundDrawablesWithIntrinsicBounds(allIcon, null, null, null);
            }
        } else {
            // Service running: the stored category's button takes the black icon on the left, the
            // ok icon on the right and the selection, while None is cleared. With mode "0", no
            // button is selected.
            Drawable okIcon = getResources().getDrawable(R.drawable.ok_icon_40);
            buttonNone.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (mode.equals("0")) {}
            else if (mode.equals("1")) {
                Drawable starIcon = getResources().getDrawable(R.drawable.ic_main_category_star_filled_black);
                buttonStar.setCompoundDrawablesWithIntrinsicBounds(starIcon, null, okIcon, null);
                buttonStar.setSelected(true);
            } else if (mode.equals("2")) {
                Drawable contactsIcon = getResources().getDrawable(R.drawable.ic_main_category_contacts_black2);
                buttonContacts.setCompoundDrawablesWithIntrinsicBounds(contactsIcon, null, okIcon, null);
                buttonContacts.setSelected(true);
            }
            else if (mode.equals("3")) {
                Drawable allIcon = getResources().getDrawable(R.drawable.ic_main_category_all_black);
                buttonAll.setCompoundDrawablesWithIntrinsicBounds(allIcon, null, okIcon, null);
                buttonAll.setSelected(true);
            }
        }
    }

    /**
     * Tests each enabled condition against its detector and colors its icon dark green when met
     * and red when not. Returns true only if no enabled condition failed. When dependencies are
     * disabled, it hides everything and still returns true.
     */
    public final boolean updateStatusIcons(Context context) {
        boolean disableDependencies = PreferenceStore.getBoolean(
                context, "gBtDisableDevicesKey", 
                OptionMenuPreferences.DEFAULT_DISABLE_DEVICES);
        // Stays true on the disabled path. On the enabled path it is reused for each detector
        // result and finally overwritten by failures == 0.
        boolean ok = true;
        if (disableDependencies) {
            hideAllConditionIcons();
        } else {
            boolean useUsb = PreferenceStore.getBoolean(
                    context, "gBtChargingKey", 
                    OptionMenuPreferences.DEFAULT_CHARGING);
            String mode;
            mode = PreferenceStore.getString(context, "gBtSpeedKey", "30");
            boolean useSpeed = !"0".equals(mode);
            boolean useCloseness = PreferenceStore.getBoolean(
                    context, "gBtClosenessKey", 
                    OptionMenuPreferences.DEFAULT_CLOSENESS);
            mode = PreferenceStore.getString(context, "gBtOrientation3Key", "1");
            boolean usePosition = !mode.equals(Integer.toString(OrientationState.None.ordinal()));
            boolean useHeadset = PreferenceStore.getBoolean(
                    context, "gBtHeadsetKey", 
                    OptionMenuPreferences.DEFAULT_HEADSET);
            int darkgreen = getResources().getColor(R.color.dark_green);
            int red = Color.RED;
            int orange = getResources().getColor(R.color.orange2);
            // Number of enabled conditions that are not met.
            int failures = 0;
            // Example: wired headset present but bluetooth not connected gives a green headset
            // icon, a red bluetooth icon, failures = 1 and a return of false.
            if (useHeadset) {
                ok = AudioHelper.isWiredHeadsetOn(context);
                if (!ok) {
                    headsetIcon.setBackgroundColor(red);
                    failures++;
                } else {
                    headsetIcon.setBackgroundColor(darkgreen);
                }
                headsetIcon.setVisibility(View.VISIBLE);
            } else {
                headsetIcon.setVisibility(View.GONE);
            }      
            if (useHeadset) {
                ok = DetectorBluetooth.isConnected(context);
                if (!ok) {
                    bluetoothIcon.setBackgroundColor(red);
                    failures++;
                } else {
                    bluetoothIcon.setBackgroundColor(darkgreen);
                }
                bluetoothIcon.setVisibility(View.VISIBLE);
            } else {
                bluetoothIcon.setVisibility(View.GONE);
            }
            // The detector result has the opposite sense here: being on battery is the failure, so
            // true paints red.
            if (useUsb) {
                AppAdmin manager = AppAdmin.getInstance();
                manager.getPowerOffDetector();
                ok = DetectorPowerOff.isOnBattery(context);
                if (ok) {
                    usbIcon.setBackgroundColor(red);
                    failures++;
                } else {
                    usbIcon.setBackgroundColor(darkgreen);
                }
                usbIcon.setVisibility(View.VISIBLE);
            } else {
                usbIcon.setVisibility(View.GONE);
            }      
            if (useSpeed) {
                AppAdmin manager = AppAdmin.getInstance();
                manager.getSpeedDetector();
                // A false result from isOverSpeedLimitPending is red and counts as a failure.
                // Otherwise isPendingLowSpeed picks orange over green, and orange does not count
                // as a failure.
                ok = DetectorSpeed.isOverSpeedLimitPending(context);
                if (!ok) {
                    speedIcon.setBackgroundColor(red);
                    failures++;
                } else {
                    ok = DetectorSpeed.isPendingLowSpeed(context);
                    if (ok) {
                        speedIcon.setBackgroundColor(orange);
                    } else {
                        speedIcon.setBackgroundColor(darkgreen);
                    }
                }
                speedIcon.setVisibility(View.VISIBLE);
            } else {
                speedIcon.setVisibility(View.GONE);
            }      
            if (useCloseness) {
                AppAdmin manager = AppAdmin.getInstance();
                manager.getClosenessDetector();
                // A false result from isClosenessFree is red and counts as a failure.
                ok = DetectorCloseness.isClosenessFree(context);
                if (!ok) {
                    closeIcon.setBackgroundColor(red);
                    failures++;
                } else {
                    closeIcon.setBackgroundColor(darkgreen);
                }
                closeIcon.setVisibility(View.VISIBLE);
            } else {
                closeIcon.setVisibility(View.GONE);
            }      
            if (usePosition) {
                AppAdmin manager = AppAdmin.getInstance();
                manager.getOrientationDetector();
                ok = DetectorOrientation.isExpectedOrientation(context);
                if (!ok) {
                    positionIcon.setBackgroundColor(red);
                    failures++;
                } else {
                    positionIcon.setBackgroundColor(darkgreen);
                }
                positionIcon.setVisibility(View.VISIBLE);
            } else {
                positionIcon.setVisibility(View.GONE);
            }

            // Connector texts are recomputed only after all six icons have their final visibility.
            updateConditionVisibility();
            
            
            
            groupLayout.setVisibility(View.VISIBLE);
            // Example: three enabled conditions with one red icon give failures = 1 and return
            // false; an orange speed icon alone leaves failures at 0 and returns true.
            ok = failures == 0;
        }
        return ok;
    }

    /**
     * turnOff true hides every icon and connector text. Otherwise the enabled icons are redrawn
     * without status colors, which also hides them all if dependencies are disabled.
     */
    public final void applyServiceState(Context context, boolean turnOff) {
        if (turnOff) {
            hideAllConditionIcons();
        } else {
            updateConditionIcons(context);
        }
    }

    Activity activity;

    
    @Override
    public void onBackPressed() {
        // The first press shows a toast and counts 1. A second press before any reset finishes the
        // activity and restores 0. Because pause and resume reset the count, both presses must
        // fall within one resumed period.
        backPressCount++;
        if (backPressCount >= 2) {
            backPressCount = 0;
            finish();
        } else {
            Toast.makeText(getApplicationContext(), R.string.backspace_text, Toast.LENGTH_SHORT).show();
        }
    }
    
    // Called when the device configuration changes.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Ignores the callback, since no preparation is needed here.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // layoutId and mainActivity are fields of OptionMenuActivity and are assigned before
        // super.onCreate runs.
        activity = this;
        this.layoutId = R.layout.activity_main;
        this.mainActivity = this;
        super.onCreate(savedInstanceState);

        // The lookups follow super.onCreate because this activity never calls setContentView
        // itself; the layout named by layoutId is applied there.
        buttonNone = (Button) findViewById(R.id.id_none);
        buttonStar = (Button) findViewById(R.id.id_star);
        buttonContacts = (Button) findViewById(R.id.id_in_book);
        buttonAll = (Button) findViewById(R.id.id_all);
        titleIcon = (ImageView) findViewById(R.id.id_title_icon);
        headsetIcon = (ImageView) findViewById(R.id.id_headset);
        bluetoothIcon = (ImageView) findViewById(R.id.id_bluetooth);
        expandIcon = (ImageView) findViewById(R.id.id_main_expand);
        titleDevices = (TextView) findViewById(R.id.id_title_devices);
        usbIcon = (ImageView) findViewById(R.id.id_usb);
        speedIcon = (ImageView) findViewById(R.id.id_speed);
        closeIcon = (ImageView) findViewById(R.id.id_close);
        positionIcon = (ImageView) findViewById(R.id.id_position);
        orText0 = (TextView) findViewById(R.id.id_or0);
        orText = (TextView) findViewById(R.id.id_or);
        andText1 = (TextView) findViewById(R.id.id_and1);
        andText2 = (TextView) findViewById(R.id.id_and2);
        andText3 = (TextView) findViewById(R.id.id_and3);
        statusConditions = (LinearLayout) findViewById(R.id.id_status_conditions);
        groupLayout = (LinearLayout) findViewById(R.id.id_group2);

        // Keeps the screen on while this view is shown, and dismisses a non-secure keyguard so the
        // screen appears without unlocking.
        buttonNone.setKeepScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Every short click and long click is handled by a separate listener object that receives
        // this activity.
        statusConditions.setOnClickListener(new ServiceHintClickListener(this));
        statusConditions.setOnLongClickListener(new DisableDevicesLongClickListener(this));
        buttonNone.setOnClickListener(new ResetHintClickListener(this));
        buttonNone.setOnLongClickListener(new ResetLongClickListener(this));
        buttonStar.setOnClickListener(new Category1HintClickListener(this));
        buttonStar.setOnLongClickListener(new Category1LongClickListener(this));
        buttonContacts.setOnClickListener(new Category2HintClickListener(this));
        buttonContacts.setOnLongClickListener(new Category2LongClickListener(this));
        buttonAll.setOnClickListener(new Category3HintClickListener(this));
        buttonAll.setOnLongClickListener(new Category3LongClickListener(this));
        // Buttons are drawn once here, after every listener is attached; onResume redraws them
        // again.
        updateCategoryButtons(getApplicationContext());

        boolean hasTts = PreferenceStore.getBoolean(
                getApplicationContext(), "gBtTtsOnoffKey", 
                OptionMenuPreferences.DEFAULT_TTS_ON);
        // With TTS enabled, the TTS controller is initialized only when TtsController reports no
        // display names yet.
        if (hasTts) {
            AppAdmin manager = AppAdmin.getInstance();
            TtsController controller = manager.getTtsController();
            CharSequence[] displayNames = TtsController.getDisplayNames();
            int length = displayNames.length;
            if (length <= 0) {
                controller.initialize(getApplicationContext());
            }
        }
    }

    @Override
    public void onPause() {
        // mainActivity is cleared after super.onPause and restored in onResume, and the widgets
        // get the running state read at this moment.
        super.onPause();
        backPressCount = 0;
        this.mainActivity = null;
        boolean running = AppService.isServiceRunning(getApplicationContext());
        WidgetProvider.refreshWidgets(getApplicationContext(), running);
    }
    
    @Override 
    public void onResume() {
        // mainActivity is set before super.onResume, the reverse of onPause, which clears it after
        // super.onPause.
        this.mainActivity = this;
        super.onResume();
        backPressCount = 0;
        updateCategoryButtons(getApplicationContext());
        this.updateDependenciesStatus();
        // The running state picks the icon mode: stopped shows only which conditions are enabled,
        // while running tests each condition and colors its icon.
        boolean running = AppService.isServiceRunning(getApplicationContext());
        if (!running) {
            this.updateConditionIcons(getApplicationContext());
        } else {
            this.updateStatusIcons(getApplicationContext());
        }
        WidgetProvider.refreshWidgets(getApplicationContext(), running);
    }
}
