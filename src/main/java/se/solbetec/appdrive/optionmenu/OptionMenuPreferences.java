/*
 * Builds the settings screen in code and keeps it in step with the stored values and the
 * text-to-speech engine. buildPreferenceScreen reads each stored value through PreferenceStore to
 * pick the initial summary and an on/off widget layout, then attaches a listener object to each
 * entry. Some entries are added only when the setting they depend on is active: the speed delay,
 * the ring volume and the TTS sub-entries. TTS voice-data checks come back in onActivityResult,
 * which fills the locale lists, may move the temporary engine package into the stored engine key,
 * and re-initializes the shared TtsController. onResume and onPause register and unregister the
 * preference listener, the status receiver and the started flag as a pair.
 */
package se.solbetec.appdrive.optionmenu;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.solbetec.appdrive.AppAdmin;
import se.solbetec.appdrive.AppService;
import se.solbetec.appdrive.NotificationHelper;
import se.solbetec.appdrive.TtsController;
import se.solbetec.appdrive.detector.DetectorCloseness;
import se.solbetec.appdrive.widget.WidgetProvider;
import se.solbetec.apprite.R;
import se.solbetec.util.AppInfo;
import se.solbetec.util.AudioHelper;
import se.solbetec.util.Logger;
import se.solbetec.util.PreferenceStore;
import se.solbetec.util.TelephonyHelper;

/**
 * Preferences activity. Lets the user set how the app works and responds to
 * various device events. The menu elements are grouped and presented in the
 * order they are shown to the user.
 */

public class OptionMenuPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
		View.OnKeyListener, View.OnLongClickListener {
	// some default states of the "subscripts"/checkboxes
	public static final Boolean DEFAULT_DISABLE_DEVICES = true;
	public static final Boolean DEFAULT_HEADSET = true;
	public static final Boolean DEFAULT_CHARGING = false;
	public static final Boolean DEFAULT_CLOSENESS = true;
	public static final Boolean DEFAULT_ORIENTATION = false;
	/**
	 * Serves both as the checkbox default and as the fallback for every read of gBtTtsOnoffKey
	 * below, so the TTS sub-entries appear exactly when the checkbox shows as checked.
	 */
	public static final Boolean DEFAULT_TTS_ON = false;
	public static final Boolean DEFAULT_NOTIFICATION_RUNNING = false;
	public static final Boolean DEFAULT_SPEAKER = true;
	public static final Boolean DEFAULT_NOTIFICATION_ENABLED = true;
	public static final Boolean DEFAULT_NOTIFICATION_DISABLED = true;
	public static final Boolean DEFAULT_TICKER = false;
	public static final Boolean DEFAULT_FLAG_M = false;
	public static final Boolean DEFAULT_FLAG_N = false;
	public static final Boolean DEFAULT_FLAG_O = false;
	public static final Boolean DEFAULT_FLAG_P = true;
	public static final Boolean DEFAULT_VIBRATE = false;
	public static final Boolean DEFAULT_SOUND_ALERT = false;
	public static final Boolean DEFAULT_NOTIFICATION_CHANGES = false;
	public static final Boolean DEFAULT_BT_ON_WHEN_CALL = false;
	public static final Boolean DEFAULT_CALL_REJECT_ACTION = false;
	
	/**
	 * Log tag passed to Logger.error in onActivityResult.
	 */
	private static final String TAG = OptionMenuPreferences.class.getSimpleName();
	
	/**
	 * Application context set at the start of onCreate and used by the service and widget helpers.
	 * It is null until onCreate runs.
	 */
	Context appContext;
	/**
	 * toggleService switches this entry's widget layout between the on and off button layouts.
	 */
	CheckBoxPreference servicePreference;
	/**
	 * Created lazily on the first onResume and then reused. It is registered in onResume and
	 * unregistered in onPause, so registrations stay balanced across pause/resume cycles.
	 */
	private StatusReadReceiver statusReceiver;
	ImageView modeIcon;
	/**
	 * Kept as a field so applyTtsLocale can rewrite its "on" summary after the screen is built.
	 * Before ICE_CREAM_SANDWICH this summary also carries the engine label.
	 */
	private CheckBoxPreference ttsOnOffPreference;
	/**
	 * Created only on ICE_CREAM_SANDWICH and later, and is null below that. This is why
	 * onActivityResult checks it for null before updating it.
	 */
	ListPreference ttsEnginePreference;
	/**
	 * Reassigned each time buildPreferenceScreen runs, so applyTtsLocale and onActivityResult
	 * always update the entry on the current screen.
	 */
	AppListPreference ttsLanguagePreference;
	TitledListPreference ttsRepeatPreference;
	TitledListPreference ttsVolumePreference;
	TitledListPreference speedDelayPreference;
	TitledListPreference ringVolumePreference;
	private Button actionButton;
	PreferenceActivity activity;
	protected LinearLayout backArea;
	protected Button overflowButton;
	protected TextView leftTitleView;
	protected ImageView backIcon;
	protected Button settingButton;
	/**
	 * dispatchKeyEvent resets this to 0 for any key other than back. A back key leaves it
	 * unchanged.
	 */
	private int backPressCount = 0;
	ViewGroup container;
	/**
	 * onCreateOptionsMenu inflates the options menu on newer platforms only when this equals
	 * R.layout.activity_main. It starts at -1.
	 */
	private int menuLayoutId = -1;


	/**
	 * Targets AppService explicitly by class and also carries an action string, so the service
	 * receives the start request with that action attached.
	 */
	private void startAppService() {
		Intent serviceIntent = new Intent(
				"se.solbetec.android.START_SERVICE");
		serviceIntent.setClass(this, AppService.class);
		startService(serviceIntent);
	}

	/**
	 * Static so any component holding a Context can refresh the widgets. The widgets get the
	 * service's current running state, looked up on each call.
	 */
	public static void refreshWidget(Context context) {
		WidgetProvider.refreshWidgets(context,
				AppService.isServiceRunning(context));
	}

	/**
	 * Stops the service with an explicit intent naming the same class that startAppService uses.
	 */
	private void stopAppService() {
		stopService(new Intent(this, AppService.class));
	}

	/**
	 * Replaces the whole screen on every call, so calling it again (as onRestart does) discards
	 * the old entries and shows freshly read values. Categories appear in the order they are
	 * added. Each list entry follows one pattern: read the stored value, find its index, use that
	 * entry's text as the summary, and choose list_button_off when the index is 0 or -1, otherwise
	 * list_button_on.
	 */
	@SuppressWarnings("deprecation")
	private void buildPreferenceScreen(Context context) {
		// Start from scratch
		PreferenceCategory preferenceCategory;
		// The new screen is installed before anything is added, so entries left from an earlier
		// call do not remain visible.
		PreferenceScreen preferenceScreen = getPreferenceManager()
				.createPreferenceScreen(this);
		this.setPreferenceScreen(preferenceScreen);
		// Headset group
		preferenceCategory = new PreferenceCategory(this);
		preferenceCategory.setTitle(R.string.title_group_140);
		preferenceCategory
				.setLayoutResource(R.layout.activity_preference_group_6);
		preferenceScreen.addPreference(preferenceCategory);
		final CheckBoxPreference gBtHeadsetPref = new CheckBoxPreference(this);
		// Preference.setIcon exists only from API 11, which is the first level above
		// GINGERBREAD_MR1. Older devices get the entries without icons.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			gBtHeadsetPref.setIcon(R.drawable.ic_main_device_headset);
		}
		gBtHeadsetPref.setKey("gBtHeadsetKey");
		// The default value is written only when the key has no stored value yet. The stored value
		// always wins.
		gBtHeadsetPref.setDefaultValue(DEFAULT_HEADSET);
		gBtHeadsetPref.setTitle(R.string.title_entry_33);

		gBtHeadsetPref.setSummaryOn(R.string.summary_33_on);
		gBtHeadsetPref.setSummaryOff(R.string.summary_33_off);
		gBtHeadsetPref.setWidgetLayoutResource(R.layout.custom_checkbox);
		// The value is toggled only if the listener's onPreferenceChange returns true. This lets
		// the listener veto or react to the change.
		gBtHeadsetPref
				.setOnPreferenceChangeListener(new HeadsetToggleListener(
						this, context));
		preferenceCategory.addPreference(gBtHeadsetPref);

		preferenceCategory = new PreferenceCategory(this);
		preferenceCategory.setTitle(R.string.title_group_80);
		preferenceCategory
				.setLayoutResource(R.layout.activity_preference_group_6);
		preferenceScreen.addPreference(preferenceCategory);
		final CheckBoxPreference devicePreference = new CheckBoxPreference(this);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			devicePreference.setIcon(R.drawable.ic_main_device_charging);
		}

		devicePreference.setKey("gBtChargingKey");
		devicePreference.setDefaultValue(DEFAULT_CHARGING);
		devicePreference.setTitle(R.string.title_entry_32);
		devicePreference.setSummaryOn(R.string.summary_32_on);
		devicePreference.setSummaryOff(R.string.summary_32_off);
		devicePreference
				.setOnPreferenceChangeListener(new ChargingToggleListener(
						this, context));
		devicePreference.setWidgetLayoutResource(R.layout.custom_checkbox);
		preferenceCategory.addPreference(devicePreference);

		// Proximity
		final CheckBoxPreference proximityPreference = new CheckBoxPreference(
				this);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			proximityPreference.setIcon(R.drawable.ic_main_device_closeness);
		}

		proximityPreference.setKey("gBtClosenessKey");
		proximityPreference.setDefaultValue(DEFAULT_CLOSENESS);
		proximityPreference.setTitle(R.string.title_entry_91);
		proximityPreference.setSummaryOn(R.string.summary_91_on);
		proximityPreference.setSummaryOff(R.string.summary_91_off);
		AppAdmin.getInstance().getClosenessDetector();
		// On devices without a proximity sensor the checkbox is disabled. Its "off" summary is
		// replaced by the missing-sensor message, so the user sees why it cannot be checked.
		if (!DetectorCloseness.hasProximitySensor(context)) {
			proximityPreference.setEnabled(false);
			proximityPreference
					.setSummaryOff(getText(R.string.dialog_missing_proximity_91));
		} else {
			proximityPreference.setSummaryOff(R.string.summary_91_off);

		}
		proximityPreference
				.setOnPreferenceChangeListener(new ProximityPreferenceListener(
						this, context));
		proximityPreference.setWidgetLayoutResource(R.layout.custom_checkbox);
		preferenceCategory.addPreference(proximityPreference);

		// Add the orientation
		final TitledListPreference gBtOrientationPref = new TitledListPreference(
				this);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			gBtOrientationPref.setIcon(R.drawable.ic_main_device_position);
		}

		gBtOrientationPref.setKey("gBtOrientation3Key");
		gBtOrientationPref.setDefaultValue("1");
		gBtOrientationPref.setTitle(R.string.title_entry_100);
		gBtOrientationPref.setEntries(R.array.array_orientation_key);
		gBtOrientationPref.setEntryValues(R.array.array_orientation_value);
		// The fallback "1" matches the default set above, so both a first run and a stored default
		// resolve to the same entry.
		int gBtOrientationPrefIndex = gBtOrientationPref
				.findIndexOfValue(PreferenceStore.getString(context,
						"gBtOrientation3Key", "1"));
		String summary = gBtOrientationPref.getEntries()[gBtOrientationPrefIndex]
				.toString();
		// Index 0, the first entry, counts as the off state.
		if (gBtOrientationPrefIndex == 0
				|| gBtOrientationPrefIndex == -1)
			gBtOrientationPref.setWidgetLayoutResource(R.layout.list_button_off);
		else
			gBtOrientationPref.setWidgetLayoutResource(R.layout.list_button_on);

		// In the off state the bare entry text is the summary. Otherwise the entry is lowercased
		// and prefixed with the summary_100_on text: for an entry "Face Down", the summary reads
		// that text, a space, then "face down".
		if (gBtOrientationPrefIndex == 0
				|| gBtOrientationPrefIndex == -1) {
			gBtOrientationPref.setSummary(summary);
		} else {
			String lowerCase = summary.toLowerCase();
			gBtOrientationPref.setSummary(getText(R.string.summary_100_on)
					+ " " + lowerCase);
		}
		// This check runs after the summary is set, so on devices without an accelerometer the
		// missing-sensor message replaces the value-based summary.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
			gBtOrientationPref.setEnabled(false);
			gBtOrientationPref
					.setSummary(getText(R.string.dialog_missing_gravity_100));
		}
		gBtOrientationPref.setDialogTitle(R.string.dialog_title_entry_100);
		gBtOrientationPref.setNegativeButtonText(R.string.text_reject_general);
		gBtOrientationPref
				.setOnPreferenceChangeListener(new OrientationListPreferenceListener(
						this, context));
		preferenceCategory.addPreference(gBtOrientationPref);

		// Speed controls:
		final TitledListPreference gBtSpeed = new TitledListPreference(this);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			gBtSpeed.setIcon(R.drawable.ic_main_device_speed2);
		}

		gBtSpeed.setKey("gBtSpeedKey");
		gBtSpeed.setDefaultValue("30");
		gBtSpeed.setEntries(R.array.select_call_speed_limit_key);
		gBtSpeed.setEntryValues(R.array.select_call_speed_limit_value);
		gBtSpeed.setTitle(R.string.title_entry_82);
		// Same lookup pattern as orientation. The fallback "30" matches setDefaultValue.
		int speedIndex = gBtSpeed.findIndexOfValue(PreferenceStore.getString(context,
				"gBtSpeedKey", "30"));
		summary = gBtSpeed.getEntries()[speedIndex].toString();
		// Unlike orientation, the "on" summary keeps the entry text in its original case after the
		// summary_82_on prefix.
		if (speedIndex == 0 || speedIndex == -1) {
			gBtSpeed.setWidgetLayoutResource(R.layout.list_button_off);
			gBtSpeed.setSummary(summary);
		} else {
			gBtSpeed.setWidgetLayoutResource(R.layout.list_button_on);
			gBtSpeed.setSummary(getText(R.string.summary_82_on) + " " + summary);
		}

		// Without GPS the speed entry is disabled and its summary replaced, whatever value is
		// stored.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION_GPS)) {
			gBtSpeed.setEnabled(false);
			gBtSpeed.setSummary(getText(R.string.dialog_missing_gps_82));
		}
		gBtSpeed.setDialogTitle(R.string.dialog_title_entry_82);
		gBtSpeed.setNegativeButtonText(R.string.text_reject_general);
		// The listener receives the same category that the speed delay entry is added to below.
		gBtSpeed.setOnPreferenceChangeListener(new SpeedListPreferenceListener(
				this, preferenceCategory, context));
		preferenceCategory.addPreference(gBtSpeed);

		// Speed delay:
		this.speedDelayPreference = new TitledListPreference(this);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			speedDelayPreference.setIcon(R.drawable.ic_main_device_clock);
		}

		speedDelayPreference.setKey("gBtSpeedDelayKey");
		speedDelayPreference.setDefaultValue("600");
		speedDelayPreference.setEntries(R.array.select_call_speed_delay_key);
		speedDelayPreference
				.setEntryValues(R.array.select_call_speed_delay_value);
		speedDelayPreference.setTitle(R.string.title_entry_83);

		// The fallback "600" matches the default set above.
		String speedDelay = PreferenceStore.getString(context,
				"gBtSpeedDelayKey", "600");

		int speedDelayIndex = speedDelayPreference
				.findIndexOfValue(speedDelay);
		summary = speedDelayPreference.getEntries()[speedDelayIndex]
				.toString();
		// Here the off state also gets a prefix (summary_83_off plus the lowercased entry), while
		// the on state uses summary_83_on plus the entry as is.
		if (speedDelayIndex == 0
				|| speedDelayIndex == -1) {
			speedDelayPreference
					.setWidgetLayoutResource(R.layout.list_button_off);
			summary = getText(R.string.summary_83_off) + " "
					+ summary.toLowerCase();
			speedDelayPreference.setSummary(summary);
		} else {
			speedDelayPreference.setWidgetLayoutResource(R.layout.list_button_on);

			speedDelayPreference.setSummary(getText(R.string.summary_83_on)
					+ " " + summary);
		}
		speedDelayPreference.setDialogTitle(R.string.dialog_title_entry_83);
		speedDelayPreference.setNegativeButtonText(R.string.text_reject_general);
		// Any change is passed to EntryListPreferenceListener. It is attached whether or not the
		// entry ends up on the screen.
		speedDelayPreference
				.setOnPreferenceChangeListener(new EntryListPreferenceListener(
						this));
		// Only shown while a speed limit is set
		if (!PreferenceStore.getString(context, "gBtSpeedKey",
				"30").equals("0"))
			preferenceCategory.addPreference(speedDelayPreference);

		// TELEPHONY GROUP
		// ANSWERING ISSUES:
		PreferenceCategory telephonyCategory = new PreferenceCategory(this);
		// The telephony category collects call alert time, ring signal and ring volume.
		telephonyCategory.setTitle(R.string.title_group_120);
		telephonyCategory
				.setLayoutResource(R.layout.activity_preference_group_6);
		preferenceScreen.addPreference(telephonyCategory);
		final TitledListPreference gCallAlertTimePref = new TitledListPreference(
				this);
		gCallAlertTimePref.setKey("gCallAlertTimeKey");
		gCallAlertTimePref.setDefaultValue("10");
		gCallAlertTimePref.setEntries(R.array.select_call_answer_delay_key);
		gCallAlertTimePref
				.setEntryValues(R.array.select_call_answer_delay_value);
		gCallAlertTimePref.setTitle(R.string.title_entry_54);
		// For this entry the summary is always the entry text. Only the widget layout shows
		// whether index 0/-1 or a later entry is selected.
		int alertTimeIndex = gCallAlertTimePref.findIndexOfValue(PreferenceStore.getString(context,
				"gCallAlertTimeKey", "10"));
		summary = gCallAlertTimePref.getEntries()[alertTimeIndex].toString();
		gCallAlertTimePref.setSummary(summary);
		if (alertTimeIndex == 0 || alertTimeIndex == -1) {
			gCallAlertTimePref.setWidgetLayoutResource(R.layout.list_button_off);
		} else {
			gCallAlertTimePref.setWidgetLayoutResource(R.layout.list_button_on);
		}
		gCallAlertTimePref.setDialogTitle(R.string.dialog_title_entry_54);
		gCallAlertTimePref.setNegativeButtonText(R.string.text_reject_general);
		gCallAlertTimePref
				.setOnPreferenceChangeListener(new ListSummaryChangeListener(
						this));
		telephonyCategory.addPreference(gCallAlertTimePref);
		
		// Ringsignal
		final RingsignalListPreference gCallRingsignalPref = new RingsignalListPreference(
				this);
		// The list value is the ringtone index. The chosen ringtone's display name is stored
		// separately under gCallRingsignalNameKey.
		gCallRingsignalPref.setKey("gCallRingsignalIndexKey");
		gCallRingsignalPref.setDefaultValue("0");
		String ringsignalName = PreferenceStore.getString(context,
				"gCallRingsignalNameKey", "undefined");
		gCallRingsignalPref.setTitle(R.string.title_entry_122);
		// On first use no name is stored. The first title from AudioHelper's list, which is built
		// with the "off" label passed in, becomes the summary and is saved, so later builds skip
		// this branch.
		if (ringsignalName.equals("undefined")) {
			CharSequence[] tempList = AudioHelper.getRingtoneTitles(
					getApplicationContext(),
					getText(R.string.summary_121_off).toString());
			String firstRingsignal = tempList[0].toString();
			gCallRingsignalPref.setSummary(firstRingsignal);
			PreferenceStore.putString(context,
					"gCallRingsignalNameKey", firstRingsignal);
		} else {
			gCallRingsignalPref.setSummary(ringsignalName);
		}
		String ringsignalIndex = PreferenceStore.getString(context,
				"gCallRingsignalIndexKey", "0");
		// An index above 0 counts as a chosen ringtone and gets the on layout with the stored
		// name. "0" or an empty value gets the off label instead. Either branch overwrites the
		// summary set just above.
		if (ringsignalIndex != null && !"".equals(ringsignalIndex) && Integer.parseInt(ringsignalIndex) > 0) {
			gCallRingsignalPref
					.setWidgetLayoutResource(R.layout.list_button_on);
			gCallRingsignalPref.setSummary(ringsignalName);
		} else {
			gCallRingsignalPref.setWidgetLayoutResource(R.layout.list_button_off);
			gCallRingsignalPref.setSummary(getText(R.string.summary_121_off)
					.toString());
		}

		gCallRingsignalPref.setDialogTitle(R.string.title_dialog_122);
		gCallRingsignalPref.setNegativeButtonText(R.string.text_reject_general);
		gCallRingsignalPref.setPositiveButtonText(R.string.text_accept_general);
		// The "off" label text is handed to the preference through setRingtoneKey.
		gCallRingsignalPref
				.setRingtoneKey(getText(R.string.summary_121_off).toString());
		// The listener gets the telephony category, which is the same category the ring volume
		// entry is conditionally added to below.
		gCallRingsignalPref
				.setOnPreferenceChangeListener(new CallRingsignalChangeListener(
						this, telephonyCategory, context));

		telephonyCategory.addPreference(gCallRingsignalPref);
		// Add signal volume option
		this.ringVolumePreference = new TitledListPreference(this);
		ringVolumePreference.setKey("gCallAlertVolumeKey");
		// The default "-1" is also the fallback in the lookup below.
		ringVolumePreference.setDefaultValue("-1");
		ringVolumePreference.setEntries(R.array.ring_volume_key);
		ringVolumePreference.setEntryValues(R.array.ring_volume_value);
		ringVolumePreference.setTitle(R.string.title_entry_125);
		int volumeEntryIndex = ringVolumePreference
				.findIndexOfValue(PreferenceStore.getString(context,
						"gCallAlertVolumeKey", "-1"));
		if (volumeEntryIndex == 0 || volumeEntryIndex == -1)
			ringVolumePreference.setWidgetLayoutResource(R.layout.list_button_off);
		else
			ringVolumePreference.setWidgetLayoutResource(R.layout.list_button_on);
		String volumeSummary = ringVolumePreference.getEntries()[volumeEntryIndex]
				.toString();
		ringVolumePreference.setSummary(volumeSummary);
		ringVolumePreference.setDialogTitle(R.string.title_dialog_125);
		ringVolumePreference.setNegativeButtonText(R.string.text_reject_general);
		ringVolumePreference
				.setOnPreferenceChangeListener(new SummaryListPreferenceListener(
						this));

		String volumeRingsignalIndex = PreferenceStore.getString(context,
				"gCallRingsignalIndexKey", "0");

		// The volume entry is shown only when a ringtone index other than "0" or empty is stored.
		// This mirrors the on/off test used for the ring signal entry above.
		if (volumeRingsignalIndex != null && !volumeRingsignalIndex.equals("") && !volumeRingsignalIndex.equals("0")) {
			telephonyCategory.addPreference(ringVolumePreference);
		}
		// TTS GROUP
		PreferenceCategory ttsCategory = new PreferenceCategory(this);
		ttsCategory.setTitle(R.string.title_group_900);
		ttsCategory
				.setLayoutResource(R.layout.activity_preference_group_6);
		preferenceScreen.addPreference(ttsCategory);
		// On/off checkbox
		this.ttsOnOffPreference = new CheckBoxPreference(this);
		ttsOnOffPreference.setKey("gBtTtsOnoffKey");
		ttsOnOffPreference.setDefaultValue(DEFAULT_TTS_ON);
		ttsOnOffPreference.setTitle(R.string.title_entry_910);
		// The engine label is looked up here for the pre-ICE_CREAM_SANDWICH summary, which appends
		// it on a new line when it is non-null.
		String enginePackage = PreferenceStore.getString(
				getApplicationContext(), "gBtTtsEnginePackageKey", "");
		String engineLabel = AppAdmin.getInstance().getTtsController()
				.getEngineLabel(enginePackage);
		// From ICE_CREAM_SANDWICH on, the engine has its own list entry below, so the "on" summary
		// stays plain.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ttsOnOffPreference.setSummaryOn(getText(R.string.summary_910_on));
		} else {
			ttsOnOffPreference.setSummaryOn(getText(R.string.summary_910_on)
					+ (engineLabel != null ? "\n" + engineLabel : ""));
		}
		ttsOnOffPreference.setSummaryOff(getText(R.string.summary_910_off));
		// The listener gets the TTS category, the container of the sub-entries whose presence
		// depends on this checkbox.
		ttsOnOffPreference
				.setOnPreferenceChangeListener(new TtsCheckChangeListener(this,
						ttsCategory));
		ttsOnOffPreference.setWidgetLayoutResource(R.layout.custom_checkbox);
		ttsCategory.addPreference(ttsOnOffPreference);

		// Add engine listing for ICS and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.ttsEnginePreference = new TitledListPreference(this);
			String[] engines = AppAdmin.getInstance().getTtsController()
					.getEngineLabels();
			String[] packages = AppAdmin.getInstance()
					.getTtsController().getEngineNames();
			// A choice makes sense only with more than one engine. With zero or one label, or no
			// array at all, the list is disabled and shown with the off layout.
			if (engines != null && engines.length > 1) {
				ttsEnginePreference.setWidgetLayoutResource(R.layout.list_button_on);
				ttsEnginePreference.setEnabled(true);
			} else {
				ttsEnginePreference.setWidgetLayoutResource(R.layout.list_button_off);
				ttsEnginePreference.setEnabled(false);
			}
			ttsEnginePreference.setKey("gBtTtsEnginePackageKey");
			ttsEnginePreference.setDefaultValue("");
			// Entries are engine labels and entry values are engine package names, so the stored
			// value under gBtTtsEnginePackageKey is a package name.
			ttsEnginePreference.setEntries(engines);
			ttsEnginePreference.setEntryValues(packages);
			ttsEnginePreference.setTitle(R.string.title_entry_990);
			ttsEnginePreference.setDialogTitle(R.string.title_dialog_990);
			enginePackage = PreferenceStore.getString(getApplicationContext(),
					"gBtTtsEnginePackageKey", "");
			engineLabel = AppAdmin.getInstance().getTtsController()
					.getEngineLabel(enginePackage);
			ttsEnginePreference.setSummary(engineLabel);
			ttsEnginePreference
					.setOnPreferenceChangeListener(new TtsEngineChangeListener(
							this));
			// This check is repeated for language, repeat and volume. All TTS sub-entries are
			// added only while TTS is on.
			if (PreferenceStore.getBoolean(context,
					"gBtTtsOnoffKey", DEFAULT_TTS_ON)) {
				ttsCategory.addPreference(ttsEnginePreference);
			}

		}

		// Entries are display names and values are locale ids, both from TtsController. The stored
		// value is an id such as the default "eng,USA,".
		this.ttsLanguagePreference = new AppListPreference(this);
		this.ttsLanguagePreference.setEntries(AppAdmin.getInstance()
				.getTtsController().getDisplayNames());
		this.ttsLanguagePreference.setEntryValues(AppAdmin.getInstance()
				.getTtsController().getLocaleIds());
		ttsLanguagePreference.setKey("gBtTtsLanguageIdKey");
		ttsLanguagePreference.setDefaultValue("eng,USA,");
		ttsLanguagePreference.setTitle(R.string.title_entry_920);
		ttsLanguagePreference.setDialogTitle(R.string.title_dialog_920);
		String tempLazyDisplayName = PreferenceStore.getString(context,
				"gBtTtsDisplayNameKey", "undefined");

		// Fall back to US English when no name is stored and no language is set
		if (tempLazyDisplayName.equals("undefined")
				&& AppAdmin.getInstance().getTtsController().getLanguage() == null) {
			// The US display name is saved so later builds find a stored name and skip this
			// fallback.
			tempLazyDisplayName = Locale.US.getDisplayName();
			PreferenceStore.putString(context,
					"gBtTtsDisplayNameKey", tempLazyDisplayName);
		}
		String tempLazyLabel = PreferenceStore.getString(context,
				"gBtTtsLanguageIdKey", "eng,USA,");
		// When the stored id is in the list, its display name is shown. Otherwise the stored
		// display name is used: for instance, if "eng,USA," is missing from the engine's ids, the
		// summary falls back to the saved name.
		int labelIndex = ttsLanguagePreference.findIndexOfValue(tempLazyLabel);
		if (labelIndex != -1) {
			tempLazyLabel = (String) ttsLanguagePreference.getEntries()[labelIndex];
		} else {
			tempLazyLabel = tempLazyDisplayName;
		}
		ttsLanguagePreference.setSummary(tempLazyLabel);
		ttsLanguagePreference
				.setWidgetLayoutResource(R.layout.list_button_on);

		ttsLanguagePreference
				.setOnPreferenceChangeListener(new TtsLanguageChangeListener(
						this, context));
		if (PreferenceStore.getBoolean(context,
				"gBtTtsOnoffKey", DEFAULT_TTS_ON))
			ttsCategory.addPreference(ttsLanguagePreference);
		// Add repeat...
		this.ttsRepeatPreference = new TitledListPreference(this);
		ttsRepeatPreference.setKey("gBtTtsRepeatKey");
		ttsRepeatPreference.setDefaultValue("3");

		ttsRepeatPreference.setEntries(R.array.repeat_tts_name_key);
		ttsRepeatPreference.setEntryValues(R.array.repeat_tts_name_value);

		ttsRepeatPreference.setTitle(R.string.title_entry_930);
		// The fallback "3" matches the default set above.
		int index = ttsRepeatPreference.findIndexOfValue(PreferenceStore.getString(
				context, "gBtTtsRepeatKey", "3"));
		tempLazyLabel = ttsRepeatPreference.getEntries()[index].toString();
		ttsRepeatPreference.setSummary(tempLazyLabel);
		ttsRepeatPreference.setWidgetLayoutResource(R.layout.list_button_on);

		ttsRepeatPreference.setDialogTitle(R.string.title_dialog_930);
		ttsRepeatPreference
				.setNegativeButtonText(R.string.text_reject_general);

		ttsRepeatPreference
				.setOnPreferenceChangeListener(new ListButtonChangeListener(
						this));
		if (PreferenceStore.getBoolean(context,
				"gBtTtsOnoffKey", DEFAULT_TTS_ON))
			ttsCategory.addPreference(ttsRepeatPreference);

		// Add tts volume.
		this.ttsVolumePreference = new TitledListPreference(this);
		ttsVolumePreference.setKey("gBtTtsVolumeKey");
		ttsVolumePreference.setDefaultValue("-1");

		ttsVolumePreference.setEntries(R.array.tts_media_volume_key);
		ttsVolumePreference.setEntryValues(R.array.tts_media_volume_value);

		ttsVolumePreference.setTitle(R.string.title_entry_940);
		// Reuses volumeEntryIndex from the ring volume entry. The same "-1" default and the same
		// off rule for index 0/-1 apply.
		volumeEntryIndex = ttsVolumePreference.findIndexOfValue(PreferenceStore
				.getString(context, "gBtTtsVolumeKey", "-1"));
		tempLazyLabel = ttsVolumePreference.getEntries()[volumeEntryIndex].toString();
		ttsVolumePreference.setSummary(tempLazyLabel);
		if (volumeEntryIndex == 0 || volumeEntryIndex == -1)
			ttsVolumePreference.setWidgetLayoutResource(R.layout.list_button_off);
		else
			ttsVolumePreference.setWidgetLayoutResource(R.layout.list_button_on);

		ttsVolumePreference.setDialogTitle(R.string.title_dialog_940);
		ttsVolumePreference
				.setNegativeButtonText(R.string.text_reject_general);

		ttsVolumePreference
				.setOnPreferenceChangeListener(new ListEntryChangeListener(this));
		if (PreferenceStore.getBoolean(context,
				"gBtTtsOnoffKey", DEFAULT_TTS_ON))
			ttsCategory.addPreference(ttsVolumePreference);

		// The speaker checkbox has no change listener. Its value is only persisted by the
		// framework. Its default is the literal true, the same value as DEFAULT_SPEAKER.
		PreferenceCategory speakerCategory = new PreferenceCategory(this);
		speakerCategory.setTitle(R.string.title_group_50);
		speakerCategory
				.setLayoutResource(R.layout.activity_preference_group_6);
		preferenceScreen.addPreference(speakerCategory);
		final CheckBoxPreference gBtSpeakerPref = new CheckBoxPreference(this);
		gBtSpeakerPref.setKey("gBtSpeakerKey");
		gBtSpeakerPref.setDefaultValue(true);
		gBtSpeakerPref.setTitle(R.string.title_entry_56);
		gBtSpeakerPref.setSummaryOn(R.string.summary_56_on);
		gBtSpeakerPref.setSummaryOff(R.string.summary_56_off);
		gBtSpeakerPref.setWidgetLayoutResource(R.layout.custom_checkbox);
		speakerCategory.addPreference(gBtSpeakerPref);

		PreferenceCategory notificationCategory = new PreferenceCategory(this);
		notificationCategory.setTitle(R.string.title_group_20);
		notificationCategory
				.setLayoutResource(R.layout.activity_preference_group_6);
		preferenceScreen.addPreference(notificationCategory);

		// Notification preferences
		CheckBoxPreference gBtNotificationRunningPref = new CheckBoxPreference(
				this);
		gBtNotificationRunningPref.setKey("gBtNotificationRunningKey");
		gBtNotificationRunningPref
				.setDefaultValue(DEFAULT_NOTIFICATION_RUNNING);
		gBtNotificationRunningPref.setTitle(R.string.title_entry_17);
		gBtNotificationRunningPref.setSummaryOn(R.string.summary_17_on);
		gBtNotificationRunningPref.setSummaryOff(R.string.summary_17_off);
		// Only this notification checkbox gets a listener built with the context. The other three
		// share IgnoreBooleanChangeListener.
		gBtNotificationRunningPref
				.setOnPreferenceChangeListener(new NotificationRunningChangeListener(
						this, context));
		gBtNotificationRunningPref.setWidgetLayoutResource(R.layout.custom_checkbox);
		notificationCategory.addPreference(gBtNotificationRunningPref);

		CheckBoxPreference gBtNotificationEnabledPref = new CheckBoxPreference(
				this);
		gBtNotificationEnabledPref.setKey("gBtNotificationEnabledKey");
		gBtNotificationEnabledPref.setDefaultValue(DEFAULT_NOTIFICATION_ENABLED);
		gBtNotificationEnabledPref.setTitle(R.string.title_entry_18);
		gBtNotificationEnabledPref.setSummaryOn(R.string.summary_18_on);
		gBtNotificationEnabledPref.setSummaryOff(R.string.summary_18_off);
		gBtNotificationEnabledPref
				.setOnPreferenceChangeListener(new IgnoreBooleanChangeListener(
						this));
		gBtNotificationEnabledPref.setWidgetLayoutResource(R.layout.custom_checkbox);
		notificationCategory.addPreference(gBtNotificationEnabledPref);

		CheckBoxPreference gBtNotificationDisabledPref = new CheckBoxPreference(
				this);
		// Any code that reads this setting must use the key exactly as spelled here, including its
		// capitalisation.
		gBtNotificationDisabledPref.setKey("gBtNotificationDIsabledKey");
		gBtNotificationDisabledPref
				.setDefaultValue(DEFAULT_NOTIFICATION_DISABLED);
		gBtNotificationDisabledPref.setTitle(R.string.title_entry_19);
		gBtNotificationDisabledPref.setSummaryOn(R.string.summary_19_on);
		gBtNotificationDisabledPref.setSummaryOff(R.string.summary_19_off);
		gBtNotificationDisabledPref
				.setOnPreferenceChangeListener(new IgnoreBooleanChangeListener(
						this));
		gBtNotificationDisabledPref.setWidgetLayoutResource(R.layout.custom_checkbox);
		notificationCategory.addPreference(gBtNotificationDisabledPref);

		CheckBoxPreference gBtNotificationTickerPref = new CheckBoxPreference(
				this);
		gBtNotificationTickerPref.setKey("gBtNotificationTickerTextKey");
		gBtNotificationTickerPref.setDefaultValue(DEFAULT_TICKER);
		gBtNotificationTickerPref.setTitle(R.string.title_entry_20);
		gBtNotificationTickerPref.setSummaryOn(R.string.summary_20_on);
		gBtNotificationTickerPref.setSummaryOff(R.string.summary_20_off);
		gBtNotificationTickerPref
				.setOnPreferenceChangeListener(new IgnoreBooleanChangeListener(
						this));
		gBtNotificationTickerPref.setWidgetLayoutResource(R.layout.custom_checkbox);
		notificationCategory.addPreference(gBtNotificationTickerPref);

	}

	/**
	 * Updates the TTS preferences with the locale and engine in use.
	 * 
	 * @param localeCandidate
	 *            the locale in use, or null when no language is available
	 * @param enginePackage
	 *            the package of the engine in use
	 * @param engineLabel
	 *            the label of the engine in use
	 */
	public final void applyTtsLocale(Locale localeCandidate, String enginePackage,
			String engineLabel) {
		// A non-null locale means the engine offers a usable language. Both the engine entry (or,
		// before ICE_CREAM_SANDWICH, the checkbox summary) and the language entry are refreshed
		// from it.
		if (localeCandidate != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				String extra = (engineLabel == null ? "" : "\n" + engineLabel);
				ttsOnOffPreference.setSummaryOn(getText(R.string.summary_910_on)
						+ extra);
			} else {
				String[] engines = AppAdmin.getInstance()
						.getTtsController().getEngineLabels();
				String[] packages = AppAdmin.getInstance()
						.getTtsController().getEngineNames();
				// Same rule as in buildPreferenceScreen: the engine list is enabled only when more
				// than one engine label exists.
				if (engines != null && engines.length > 1) {
					ttsEnginePreference
							.setWidgetLayoutResource(R.layout.list_button_on);
					ttsEnginePreference.setEnabled(true);
				} else {
					ttsEnginePreference
							.setWidgetLayoutResource(R.layout.list_button_off);
					ttsEnginePreference.setEnabled(false);
				}
				// ListPreference.setValue persists the package under the entry's key, so the
				// stored engine follows the engine actually in use.
				ttsEnginePreference.setValue(enginePackage);
				ttsEnginePreference.setEntries(engines);
				ttsEnginePreference.setEntryValues(packages);
				ttsEnginePreference.setSummary(engineLabel);

			}

			String sum = localeCandidate.getDisplayName();
			// The summary combines the engine label and the language on two lines, for example
			// "<label>", a newline, then "English (United States)" for Locale.US in an English
			// default locale.
			ttsLanguagePreference.setSummary(engineLabel + "\n" + sum);

			String id = TtsController.localeToId(localeCandidate);

			// TtsController.localeToId turns the locale back into the id format used as list
			// values. setValue stores it and marks the matching entry as selected.
			ttsLanguagePreference.setValue(id);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				String extra = (engineLabel == null ? "" : "\n" + engineLabel);
				// Before ICE_CREAM_SANDWICH there is no engine entry, so the "not available" text
				// goes into the checkbox's "on" summary. From ICE_CREAM_SANDWICH on it goes into
				// the language summary.
				ttsOnOffPreference.setSummaryOn(getText(R.string.title_not_available_920)
						+ extra);

			} else {
				String extra = (engineLabel == null ? "" : "\n" + engineLabel);
				ttsLanguagePreference.setSummary(getText(R.string.title_not_available_920)
						+ extra);

			}
		}

		// When the service is running, its status notification is redrawn with the new TTS state.
		// The widgets are refreshed either way.
		boolean serviceRunning = AppService
				.isServiceRunning(getApplicationContext());
		if (serviceRunning) {
			NotificationHelper.showStatusNotification(getApplicationContext());
		}
		WidgetProvider.refreshWidgets(getApplicationContext(), serviceRunning);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Any key other than back resets backPressCount. Every event is still passed on to the
		// default handling.
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			break;
		default:
			backPressCount = 0;
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Result of the TTS voice data checks. Request codes: 1234320977 and
	 * 1234320978 re-initialize the engine (the first with the default engine),
	 * 1234320979 is the check started from onCreate.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are logged, and the language entry is marked as not
		// available.
		if (requestCode != 1234320977 && requestCode != 1234320978
				&& requestCode != 1234320979) {
			Logger.error(TAG,
					"305404::Got wrong id. Got a failure. TTS not available:requestCode="
							+ requestCode);
			ttsLanguagePreference
					.setSummary(getText(R.string.title_not_available_920));
		} else {
			switch (resultCode) {
			// Both of these results launch the platform activity that installs TTS voice data.
			// Nothing else on the screen changes.
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
			case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA: {
				Intent installVoice = new Intent();
				installVoice
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installVoice);
				break;
			}
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA: {
				// The engine reports its voices as strings. When the extra is absent, this case
				// does nothing.
				ArrayList<String> availableVoices = data
						.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
				if (availableVoices != null) {
					int voiceCount = availableVoices.size();
					List<Locale> locales = new ArrayList<Locale>();
					for (String voice : availableVoices) {
						Locale newLocale = new Locale(voice);

						// A voice like "deu-DEU" becomes Locale("deu", "DEU"). A string without a
						// hyphen is used whole as the language.
						String[] parts = voice.split("-");
						if (parts.length > 1) {
							newLocale = new Locale(parts[0], parts[1]);
						}
						locales.add(newLocale);
					}
					// With at least one voice, the locale lists are filled. For the two
					// re-initialize codes, the temporary engine package is then committed and the
					// engine restarted. The onCreate check (1234320979) stops after filling the
					// lists.
					if (voiceCount > 0) {

						TtsController.populateLocaleLists(locales);
						if (requestCode != 1234320979) {
							String ttsEnginePackage = PreferenceStore
									.getString(
											getApplicationContext(),
											"gBtTtsEnginePackageTempKey",
											"");
							// The engine chosen earlier waits under gBtTtsEnginePackageTempKey. It
							// becomes the stored engine only once its voice check has produced
							// voices.
							PreferenceStore.putString(
									getApplicationContext(),
									"gBtTtsEnginePackageKey",
									ttsEnginePackage);
							if (ttsEnginePreference != null) {
								String engineLabel = AppAdmin.getInstance()
										.getTtsController()
										.getEngineLabel(ttsEnginePackage);
								ttsEnginePreference
										.setSummary(engineLabel);
								ttsEnginePreference
										.setValue(ttsEnginePackage);
							}

							TtsController ttsController = AppAdmin
									.getInstance().getTtsController();
							// The current engine is released before re-initializing, so the
							// controller does not keep two engine connections.
							ttsController.release();

							// 1234320977 restarts with the default engine. 1234320978 uses
							// initialize, which works from the stored settings.
							if (requestCode == 1234320977) {
								ttsController
										.initWithDefaultEngine(getApplicationContext());
							} else {
								ttsController
										.initialize(getApplicationContext());
							}
							ttsController.setPreferences(this);
						}
					} else {
						// Missing data with an empty voice list falls back to installing voice
						// data, the same as the volume and bad-data results.
						Intent installVoice = new Intent();
						installVoice
								.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						startActivity(installVoice);
					}
				}
				break;
			}
			case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS: {
				ArrayList<String> availableVoices = data
						.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
				if (availableVoices != null) {
					List<Locale> locales = new ArrayList<Locale>();
					for (String voice : availableVoices) {
						Locale newLocale = new Locale(voice);

						String[] parts = voice.split("-");
						if (parts.length > 1) {
							newLocale = new Locale(parts[0], parts[1]);
						}
						locales.add(newLocale);
					}
					// For the onCreate check, a pass only refreshes the locale lists. If the
					// voices extra is absent, control goes on to the commit below even for that
					// code.
					TtsController.populateLocaleLists(locales);
					if (requestCode == 1234320979) {
						break;
					}
				}
				String ttsPackage = PreferenceStore.getString(
						getApplicationContext(),
						"gBtTtsEnginePackageTempKey", "");
				// Same commit as in the missing-data case: the temporary package becomes the
				// stored engine, the entry shows its label, and the engine is restarted.
				PreferenceStore.putString(getApplicationContext(),
						"gBtTtsEnginePackageKey",
						ttsPackage);
				if (ttsEnginePreference != null) {
					String engineLabel = AppAdmin.getInstance()
							.getTtsController()
							.getEngineLabel(ttsPackage);
					ttsEnginePreference.setSummary(engineLabel);
					ttsEnginePreference.setValue(ttsPackage);
				}

				TtsController ttsController = AppAdmin
						.getInstance().getTtsController();
				ttsController.release();

				if (requestCode == 1234320977) {
					ttsController
							.initWithDefaultEngine(getApplicationContext());
				} else {
					ttsController
							.initialize(getApplicationContext());
				}
				ttsController.setPreferences(this);
				break;
			}
			default: {
				// Any other result is treated as a failed check. The temporary package is not
				// committed, so the previously stored engine and language stay in effect and are
				// shown again.
				Logger.error(TAG,
						"305402::onActivityResult()Got a failure. TTS not available:resultCode="
								+ resultCode);
				String oldname = TtsController
						.getLocaleDisplayName(PreferenceStore.getString(
								getApplicationContext(),
								"gBtTtsLanguageIdKey", "eng,USA,"));
				String oldTtsEngine = PreferenceStore.getString(
						getApplicationContext(),
						"gBtTtsEnginePackageKey", "");
				String engineLabel = AppAdmin.getInstance()
						.getTtsController().getEngineLabel(oldTtsEngine);
				ttsLanguagePreference.setSummary(engineLabel + "\n"
						+ oldname);

				// From ICE_CREAM_SANDWICH on, the engine summary reads "not available", then a new
				// line with the restored text and engine label. The break skips the older-platform
				// fallback below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					ttsEnginePreference.setSummary(getString(R.string.title_not_available_920)
							+ "\n" + getText(R.string.title_restored_920) + " "
							+ engineLabel);
					break;
				}
				ttsOnOffPreference.setSummaryOn(getText(R.string.title_not_available_920));
				break;
			}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onClick(View v) {
		// Only actionButton is handled here. Clicks on any other view registered with this
		// listener are ignored.
		if (v == actionButton) {
			if (!AppService.isServiceRunning(appContext))
				stopAppService();
			else
				startAppService();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.appContext = getApplicationContext();
		this.activity = this;
		// A custom title is used only before ICE_CREAM_SANDWICH, and only when the window is
		// top-level (no container) and the feature request succeeds.
		boolean useCustomTitle = false;
		Window window = this.getWindow();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The theme is set before super.onCreate so it takes effect when the window is
			// created.
			this.setTheme(R.style.Theme_TitleSize);
			useCustomTitle = window.getContainer() == null;
			if (useCustomTitle) {
				// requestFeature has to run before setContentView. This is why it happens here,
				// ahead of super.onCreate and the content.
				useCustomTitle = window
						.requestFeature(Window.FEATURE_CUSTOM_TITLE);
			}

		} else {
			this.setTheme(R.style.minStyle);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (useCustomTitle) {
				// The custom title layout is attached only after the content view exists, as
				// FEATURE_CUSTOM_TITLE requires.
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.custom_action_bar);
			}
		}

		container = (ViewGroup) findViewById(R.id.id_container);
		// The screen stays on while this container is visible.
		container.setKeepScreenOn(true);

		// Older devices: dismiss the keyguard while shown
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		ListView lv = getListView();
		// The list divider fades from transparent to red and back, drawn 4 pixels high.
		GradientDrawable dividerDrawable = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, new int[] { 0, Color.RED,
						0 });
		lv.setDivider(dividerDrawable);
		lv.setDividerHeight(4);

		Intent intent = getIntent();
		// The launching intent may carry a service toggle. onNewIntent passes later intents to the
		// same handler.
		AppService.handleToggleIntent(appContext, intent);

		buildPreferenceScreen(appContext);

		// Check the voice data of the stored TTS engine
		String storedEnginePackage = PreferenceStore.getString(
				getApplicationContext(), "gBtTtsEnginePackageKey", "");
		// A voice-data check runs only when an engine package is stored. Its result comes back
		// with code 1234320979, where a pass only refreshes the locale lists.
		if (storedEnginePackage != null && !"".equals(storedEnginePackage)) {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Targeting the stored engine's package is done only from ICE_CREAM_SANDWICH on.
				// Older platforms send the check action untargeted.
				checkIntent.setPackage(storedEnginePackage);
			}
			startActivityForResult(checkIntent, 1234320979);
		}
		container.addView(new SizeAwareView(this, getApplicationContext()));

		// The mode icon starts hidden. onResume and onSharedPreferenceChanged later update it
		// through OptionMenuActivity.updateWheelIcon.
		modeIcon = (ImageView) findViewById(R.id.id_mode);
		if (modeIcon != null) {
			modeIcon.setVisibility(View.INVISIBLE);
		}
		this.backIcon = (ImageView) findViewById(R.id.id_back);
		this.backArea = (LinearLayout) findViewById(R.id.id_back_area);

		// From HONEYCOMB on, the action bar replaces the custom title. Its home button is handled
		// as finish in onOptionsItemSelected.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			ActionBar actionBar = getActionBar();
			actionBar.setIcon(this.getResources().getDrawable(
					R.drawable.ic_action_wheel_white2));
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.actionbar_background_layered_list));
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Without telephony support, the title is extended with the no-telephony text.
			if (!TelephonyHelper.hasTelephony(getApplicationContext())) {
				actionBar.setTitle(getText(R.string.app_name) + " "
						+ getText(R.string.no_telephony));
			}
		} else {

			// Below HONEYCOMB the title comes from the activity label shown in the custom title
			// view.
			leftTitleView = (TextView) findViewById(R.id.id_left_title2);
			leftTitleView.setVisibility(View.VISIBLE);
			String customTitle = AppInfo.getActivityLabel(
					getApplicationContext(), this);
			if (customTitle != null && leftTitleView != null) {
				leftTitleView.setText(customTitle);
			}
			// No telephony: show it in the title
			if (!TelephonyHelper.hasTelephony(getApplicationContext())) {
				TextView leftTitle = (TextView) findViewById(R.id.id_left_title);
				String stringTitle = getText(R.string.app_name) + " "
						+ getText(R.string.no_telephony);
				leftTitle.setText(stringTitle);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Below API 11 the menu is built in code. Item ids 1, 4, 2 and 5 get order values 0, 1, 3
		// and 4, and onOptionsItemSelected matches the same ids.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (menuLayoutId == R.layout.activity_main) {
				getMenuInflater().inflate(R.menu.menu_options, menu);
			}

		} else {
			super.onCreateOptionsMenu(menu);
			menu.add(Menu.NONE, 1, 0,
					R.string.option_preferences_title)
					.setIcon(
							R.drawable.menu_option_button_preferences);
			menu.add(Menu.NONE, 4, 1,
					R.string.option_about_title).setIcon(
					R.drawable.menu_option_button_about);
			menu.add(Menu.NONE, 2, 3, R.string.option_help_title).setIcon(R.drawable.menu_option_button_help);

			menu.add(Menu.NONE, 5, 4, R.string.option_contact_title).setIcon(
							R.drawable.menu_option_button_contact);
		}
		// Returning true lets the menu show, including when nothing was inflated.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only a menu-key press is consumed: it opens the options menu. Key releases and other
		// keys return false and fall through to normal handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				openOptionsMenu();
				return true;

			default:
				break;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// A long press on back closes the screen directly. Other long presses are left to default
		// handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// A toggle request that reaches an already open screen is handled the same way as in
		// onCreate.
		AppService.handleToggleIntent(getApplicationContext(), newIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// Older platforms use the numeric ids added in onCreateOptionsMenu. Id 1 has no case and
		// goes to the superclass.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			switch (item.getItemId()) {
			case 2:
				intent = new Intent(getApplicationContext(),
						OptionMenuHelp.class);
				// REORDER_TO_FRONT brings an existing help screen forward instead of stacking
				// another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				return true;
			case 4:
				intent = new Intent(getApplicationContext(),
						OptionMenuAbout.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				return true;
			case 5:
				ContactSender sender = new ContactSender();
				sender.sendContactEmail(this);
				return true;
			}
		} else {
			switch (item.getItemId()) {
			// android.R.id.home is the action bar's up button, which closes this screen.
			case android.R.id.home:
				finish();
				return true;
			case R.id.item2:
				intent = new Intent(getApplicationContext(),
						OptionMenuAbout.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				return true;
			case R.id.item3:
				intent = new Intent(getApplicationContext(),
						OptionMenuHelp.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				return true;
			case R.id.item4:
				ContactSender sender = new ContactSender();
				sender.sendContactEmail(this);
				return true;
			default:
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The started flag and the widgets are updated to match onResume, and the listener and
		// receiver registered there are removed.
		AppAdmin.setStarted(false);
		refreshWidget(appContext);
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		if (statusReceiver != null)
			unregisterReceiver(statusReceiver);

	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Rebuilding on restart shows values changed while the screen was stopped, for instance
		// through the widget or the service.
		buildPreferenceScreen(appContext);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the started flag that onPause clears and refreshes the widgets with the current
		// service state.
		AppAdmin.setStarted(true);
		refreshWidget(appContext);
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
		OptionMenuActivity.updateWheelIcon(modeIcon, this);
		if (statusReceiver == null)
			statusReceiver = new StatusReadReceiver(this);
		// The receiver listens for this status-read broadcast only while the screen is resumed.
		IntentFilter statusFilter = new IntentFilter("se.solbetec.apprite.READ_STATUS");

		registerReceiver(statusReceiver, statusFilter);

		// The back icon exists only in the custom title layout. When it is present, the back area
		// gets a click listener and the setting and overflow buttons are hidden.
		if (backIcon != null) {
			backIcon.setVisibility(View.VISIBLE);
			if (this.backArea != null) {
				backArea.setOnClickListener(new PreferencesBackListener(this));
			}
			settingButton = (Button) findViewById(R.id.id_setting);
			settingButton.setVisibility(View.INVISIBLE);
			overflowButton = (Button) findViewById(R.id.id_overflow);
			overflowButton.setVisibility(View.INVISIBLE);

		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the five condition keys trigger this handler. All other preference changes are
		// ignored here.
		if ("gBtHeadsetKey".equals(key)
				|| "gBtOrientation3Key".equals(key)
				|| "gBtChargingKey".equals(key)
				|| "gBtClosenessKey".equals(key)
				|| "gBtSpeedKey".equals(key)) {

			// No condition left enabled: turn the conditions off and tell the user
			AppAdmin admin =  AppAdmin.getInstance();
			boolean anyEnabled = admin.isAnyEnabled(getApplicationContext());
			// When no condition is left enabled and devices are not yet disabled, the disable flag
			// is set and the user is told once. Because the flag is checked first, later changes
			// do not repeat the toast.
			if (!anyEnabled) {
				if (!PreferenceStore.getBoolean(getApplicationContext(),
						"gBtDisableDevicesKey", DEFAULT_DISABLE_DEVICES)) {
					PreferenceStore.putBoolean(getApplicationContext(),
							"gBtDisableDevicesKey", true);
					Toast.makeText(
							getApplicationContext(),
							R.string.main_activity_conditions_turned_off,
							Toast.LENGTH_LONG).show();
				}
			}
			OptionMenuActivity.updateWheelIcon(modeIcon, this);
			// While conditions remain active and the service runs, the status notification is
			// redrawn to reflect the change.
			if (!PreferenceStore.getBoolean(getApplicationContext(),
					"gBtDisableDevicesKey", DEFAULT_DISABLE_DEVICES)) {
				if (AppService.isServiceRunning(getApplicationContext()))
					NotificationHelper
							.showStatusNotification(getApplicationContext());
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A layout listener is added on each start, so it runs once the container has been laid
		// out.
		container.getViewTreeObserver().addOnGlobalLayoutListener(
				new LayoutReadyListener(this));

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void toggleService(View view) {
		// The layout shows the state after the toggle: a running service gets the off layout and
		// is then stopped, and a stopped one gets the on layout and is started.
		if (AppService.isServiceRunning(appContext)) {
			servicePreference
					.setWidgetLayoutResource(R.layout.app_button_off);
			stopAppService();
		} else {
			servicePreference.setWidgetLayoutResource(R.layout.app_button_on);
			startAppService();
		}
	}

}
