/*
 * Static helpers that drive the platform AudioManager and RingtoneManager: they set ringer mode,
 * stream volumes and mutes, play and stop ringtones by cursor position, and list ringtone titles.
 * saveRingVolume and saveMusicVolume store the current level as a string in PreferenceStore, and
 * the restore methods apply it once and clear the key. resetRingSignal writes a ringtone index
 * saved under "gSaveRingtoneSoundfileKey" back as the default ringtone, with 999 meaning nothing
 * is saved. The AudioManager is looked up on every call, while one RingtoneManager is created on
 * first use and shared by all ringtone methods.
 */
package se.solbetec.util;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class AudioHelper {
	private static final String TAG = AudioHelper.class.getSimpleName();

	/**
	 * Reassigned by each getAudioManager call, so it only holds the most recently fetched manager.
	 */
	static AudioManager audioManager = null;
	/**
	 * Created lazily with the first Context passed in and reused afterwards, so playRingTone,
	 * stopRingTone, getRingtoneTitles and resetRingSignal all work on one manager.
	 */
	static RingtoneManager ringtoneManager = null;
	/**
	 * Sentinel kept under "gSaveRingtoneSoundfileKey" when no ringtone index is saved;
	 * resetRingSignal does nothing when it reads this value.
	 */
	private static final Integer defaultRingtoneIndex = Integer.valueOf(999);

	private AudioHelper() {
	}

	/**
	 * Turns on the speakerphone.
	 * 
	 * @param context
	 */
	public static final void setSpeakerOn(Context context) {
		AudioManager am = getAudioManager(context);

		am.setSpeakerphoneOn(true);
	}

	/**
	 * Set the music volume to a part of its maximum.
	 * 
	 * @param context
	 */
	public final static void setMusicVolume(Context context, float volumePercent) {
		AudioManager am = getAudioManager(context);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// volumePercent acts as a fraction of the maximum and the cast truncates: a maximum of 15
		// and 0.5 give 7.5, which is set as 7.
		int setTo = (int) (maxVolume * volumePercent);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, setTo, 0 /* no flags, do not show UI */
		);
	}

	public final static void startRingtoneSignal(Context context, int position) {
		AudioManager am = getAudioManager(context);
		// Passing through silent and then normal leaves the ringer in normal mode whatever mode it
		// was in before.
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		ringtoneManager = getRingtoneManager(context);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		int index = ringtoneManager.getRingtonePosition(uri);

		// Plays the tone at the given cursor position, which need not be the default ringtone.
		playRingTone(context, position);
	}

	public final static void setCallVolume(Context context, String setTo) {
		if (setTo != null && ( setTo.equals("") == false ) ) {
			// Only null and empty strings are filtered out, so text that is not a number makes
			// parseInt throw NumberFormatException.
			int volumePercent = Integer.parseInt(setTo);
			// Values outside 0 to 100 are ignored and the volume stays unchanged.
			if (volumePercent >= 0 && volumePercent <= 100) {
				// [0 101]
				float volumeFraction = volumePercent / 100f;
				AudioManager am = getAudioManager(context);
				int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
				// Truncates toward zero: 50 percent of a maximum of 7 is 3.5, which is set as 3.
				int newVolume = (int) (maxVolume * volumeFraction);

				am.setStreamVolume(AudioManager.STREAM_RING, // Which
																	// stream
																	// type to
																	// modify
						newVolume, // Absolute volume from 0 to maximum
									// volume
									// for stream
						0 /* no flags, do not show UI */
						);
			}
		}
	}

	/**
	 * Builds the labels "0" to "N-1"; N = 3 gives {"0", "1", "2"} and N = 0 gives an empty array.
	 */
	public static final CharSequence[] createIndexLabels(int N) {
		CharSequence[] labels = new CharSequence[N];
		for (int i = 0; i < N; i++) {
			labels[i] = Integer.toString(i);
		}
		return labels;
	}

	public static final void setSilentMode(Context context) {
		AudioManager m = getAudioManager(context);
		 // The ringer stays in normal mode; the silence comes from muting the ring stream below,
		 // which setNormalMode undoes.
		 m.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		// Vibrate settings are changed only below API 16.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			m.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
			m.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
		}
		m.setStreamMute(AudioManager.STREAM_RING, true);
	}
	
	public static final void playRingTone(Context context, int position) {
		ringtoneManager = getRingtoneManager(context);

		// position indexes the ringtone manager's cursor; a position with no ringtone yields null,
		// which is logged instead of played.
		Ringtone r = ringtoneManager.getRingtone(position);

		if (r != null) {
			r.play();
		} else {
			Logger.error(TAG, "250059::playRingTone()Failed:index=" + position);
		}
	}

	public static final CharSequence[] getRingtoneTitles(Context context, String ringtonePosition) {
		CharSequence[] titles;
		List<CharSequence> list = new ArrayList<CharSequence>();
		
		// A non-empty ringtonePosition is itself put first as a title, which shifts the list by
		// one: "3" with two ringtones gives {"3", title0, title1}.
		if ( (ringtonePosition!= null ) && ( "".equals(ringtonePosition) == false ) ) {
			list.add(ringtonePosition);
		}
			
		ringtoneManager = getRingtoneManager(context);
		Cursor cursor = ringtoneManager.getCursor();
		// title displayed in ringtone picker.
		int i = 0;
		// The row counter i doubles as the position passed to getRingtone, so titles follow cursor
		// order.
		while ( cursor.moveToNext() ) {
			Ringtone ringtone = ringtoneManager.getRingtone(i);
			CharSequence title = ringtone.getTitle(context);
			list.add(title);
			i++;
		}
		
		titles = new CharSequence[list.size()];
		list.toArray(titles);
		
		return titles;
	}

	/**
	 * Turns vibration back on (before API 16) and unmutes the ring stream.
	 * 
	 * @param context
	 */
	public static final void setNormalMode(Context context) {
		// This local shadows the static field of the same name; getAudioManager has already stored
		// the same object there.
		AudioManager audioManager = getAudioManager(context);

		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
		}
		audioManager.setStreamMute(AudioManager.STREAM_RING, false);
	}

	public static final void stopRingTone(Context context, int index) {
		ringtoneManager = getRingtoneManager(context);
		Ringtone r = ringtoneManager.getRingtone(index);
		if (r != null) {
			r.stop();
			// After r is stopped, stopPreviousRingtone also stops the ringtone that the shared
			// manager last handed out.
			ringtoneManager.stopPreviousRingtone();
		} else {
			Logger.error(TAG, "250059::stopRingTone()Failed:index=" + index);
		}
	}
	
	public static final int saveMusicVolume(Context context) {
		int currentVolume = 0;
		AudioManager am = getAudioManager(context);
		currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// A level of 0 is saved as an empty string, which restoreMusicVolume treats as nothing to
		// restore, so a silent stream is never restored to 0.
		if ( currentVolume > 0 ) {
			PreferenceStore.set(context, "gSaveCallMusicVolumeKey", String.valueOf(currentVolume));
		} else {
			PreferenceStore.set(context, "gSaveCallMusicVolumeKey", "");
		}
		return currentVolume;
	}

	public static final int saveRingVolume(Context context) {
		int currentVolume = 0;
		AudioManager am = getAudioManager(context);
		currentVolume = am.getStreamVolume(AudioManager.STREAM_RING);
		
		// As in saveMusicVolume, 0 is stored as empty and is later skipped by restoreRingVolume.
		if ( currentVolume > 0 ) {
			PreferenceStore.set(context, "gSaveCallRingVolumeKey", String.valueOf(currentVolume));
		} else {
			PreferenceStore.set(context, "gSaveCallRingVolumeKey", "");
		}
		return currentVolume;
	}
	
	/**
	 * Synchronized to avoid double restore.
	 * 
	 * @param context
	 */
	public static final synchronized void restoreRingVolume(Context context) {
		// Static synchronized methods share the class lock, so this restore cannot interleave with
		// restoreMusicVolume or resetRingSignal.
		String ringVolume = PreferenceStore.get(context, "gSaveCallRingVolumeKey", "");

		if (ringVolume != null && ( ringVolume.equals("") == false ) ) {
			// The key is cleared before parsing and applying, so a second caller finds it empty;
			// if parseInt throws, the saved value is already gone.
			PreferenceStore.set(context, "gSaveCallRingVolumeKey", "");
			int volumeLevel = Integer.parseInt(ringVolume);
			// The saved value came from getStreamVolume and is applied as an absolute level, not
			// as a percentage.
			if (volumeLevel >= 0 && volumeLevel <= 100) {
				AudioManager am = getAudioManager(context);
				am.setStreamVolume(AudioManager.STREAM_RING, // Which stream
																// type to
																// modify
						volumeLevel, // Absolute volume from 0 to maximum
										// volume for stream
						0 /* no flags, do not show UI */
				);
			}
		}
	}

	/**
	 * Synchronized to avoid double restore.
	 * 
	 * @param context
	 */
	public static final synchronized void restoreMusicVolume(Context context) {
		String musicVolume = PreferenceStore.get(context, "gSaveCallMusicVolumeKey", "");

		if (musicVolume != null && ( musicVolume.equals("") == false ) ) {
			// Same one-shot pattern as restoreRingVolume: clear the key first, then parse and
			// apply the saved music level.
			PreferenceStore.set(context, "gSaveCallMusicVolumeKey", "");
			int volumeLevel = Integer.parseInt(musicVolume);
			if (volumeLevel >= 0 && volumeLevel <= 100) {
				AudioManager am = getAudioManager(context);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, // Which stream
																// type to
																// modify
						volumeLevel, // Absolute volume from 0 to maximum
										// volume for stream
						0 /* no flags, do not show UI */
				);
			}
		}
	}

	public static final boolean isWiredHeadsetOn(Context context) {
		AudioManager am = getAudioManager(context);
		return am.isWiredHeadsetOn();
	}

	public static final synchronized void resetRingSignal(Context context) {
		// Reads the int preference with the sentinel as its default, so a missing key skips the
		// reset.
		int savedIndex = PreferenceStore.get(context, "gSaveRingtoneSoundfileKey", defaultRingtoneIndex.intValue());
		if ( savedIndex != defaultRingtoneIndex.intValue() ) {
			ringtoneManager = getRingtoneManager(context);
			int type = RingtoneManager.TYPE_RINGTONE;
			
			// savedIndex is a cursor position; the manager maps it back to a ringtone URI.
			Uri oldUri = ringtoneManager.getRingtoneUri(savedIndex);
			if ( oldUri != null ) {
				RingtoneManager.setActualDefaultRingtoneUri(context, type, oldUri);
				// Writing the sentinel back turns later calls into no-ops; when the URI is null
				// the index stays saved and a later call tries again.
				PreferenceStore.set(context, "gSaveRingtoneSoundfileKey", defaultRingtoneIndex.intValue());
			} else {
				Logger.error(TAG, "resetRingSignal()Failed oldUri=null:savedIndex=" + savedIndex);
			}
		}
	}

	private static AudioManager getAudioManager(Context context) {
		// Looked up afresh on each call; a null result is logged and still returned to the caller.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		if ( audioManager == null ) {
			Logger.error(TAG, "250055::getAudioManager()Audiomanager no available");
		}
		return audioManager;
	}

	private static RingtoneManager getRingtoneManager(Context context) {
		// Once the manager exists, later contexts are ignored.
		if ( ringtoneManager == null ) {
			ringtoneManager = new RingtoneManager(context);
		}
		
		if ( ringtoneManager == null ) {
			Logger.error(TAG, "250055::getRingtoneManager()Ringtone Manager no available");
		}
		return ringtoneManager;
	}
}
