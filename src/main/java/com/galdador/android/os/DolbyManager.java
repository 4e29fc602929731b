/*
 * Client-side facade over the audio system service for sound-effect control. Each instance method
 * gets the shared binder proxy from getService, forwards its arguments unchanged in one remote
 * call, and turns a RemoteException into a log line plus a fallback. The int constants are the
 * codes those calls exchange: capability bits, EQ types and presets, mode values and item numbers.
 * On failure the getters fall back to zero-valued constants, and the setters return nothing. A
 * caller therefore cannot tell a failed call from a real zero or from a successful write. Calls
 * may come in any order; the only state they share is the proxy cached by getService.
 */
package com.galdador.android.os;

import android.media.IAudioService;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * This class provides access to the system dolby service.
 */


public class DolbyManager {
	private static String TAG = "DolbyManager";
	private static boolean DEBUG = false;
	private static boolean localLOGV = DEBUG;

	/**
	 * Each capability value after CAP_NOT_SUPPORT is a distinct power of two. A set of
	 * capabilities is their OR, e.g. CAP_NATURAL_BASS | CAP_GRAPHIC_EQ = 0x0022, and one
	 * capability is tested with AND.
	 */
	public static final int CAP_NOT_SUPPORT            = 0x0000;
    public static final int CAP_HIGH_FREQUENCY_ENHANCER= 0x0001;
    public static final int CAP_NATURAL_BASS           = 0x0002;
    public static final int CAP_SOUND_SPACE_EXPANDER   = 0x0004;
    public static final int CAP_SOUND_SPACE_FOR_HEADSET= 0x0008;
    public static final int CAP_MOBILE_SURROUND        = 0x0010;
    public static final int CAP_GRAPHIC_EQ             = 0x0020;
    public static final int CAP_MONO_TO_STEREO         = 0x0040;
    public static final int CAP_SOUND_LEVEL_CONTROL    = 0x0080;
    public static final int CAP_VOLUME                 = 0x0100;
    public static final int CAP_SPEAKER_EQ             = 0x0200;

    /**
     * Readable names for true and false in the boolean arguments of the setXxxOn methods. Every
     * ENABLE is true and every DISABLE is false, so the constants carry no other meaning.
     */
    public static final boolean FEATURE_DOLBY_ENABLE                      = true;
    public static final boolean FEATURE_DOLBY_DISABLE                     = false;
    public static final boolean FEATURE_HIGH_FREQUENCY_ENHANCER_ENABLE    = true;
    public static final boolean FEATURE_HIGH_FREQUENCY_ENHANCER_DISABLE   = false;
    public static final boolean FEATURE_NATURAL_BASS_ENABLE               = true;
    public static final boolean FEATURE_NATURAL_BASS_DISABLE              = false;
    public static final boolean FEATURE_SOUND_SPACE_EXPANDER_ENABLE       = true;
    public static final boolean FEATURE_SOUND_SPACE_EXPANDER_DISABLE      = false;
    public static final boolean FEATURE_SOUND_SPACE_FOR_HEADSET_ENABLE    = true;
    public static final boolean FEATURE_SOUND_SPACE_FOR_HEADSET_DISABLE   = false;
    public static final boolean FEATURE_MOBILE_SURROUND_ENABLE            = true;
    public static final boolean FEATURE_MOBILE_SURROUND_DISABLE           = false;
    public static final boolean FEATURE_MONO_TO_STEREO_DISABLE            = false;
    public static final boolean FEATURE_MONO_TO_STEREO_ENABLE             = true;
    public static final boolean FEATURE_SOUND_LEVEL_CONTROLLER_DISABLE    = false;
    public static final boolean FEATURE_SOUND_LEVEL_CONTROLLER_ENABLE     = true;
    public static final boolean FEATURE_VOLUME_DISABLE                    = false;
    public static final boolean FEATURE_VOLUME_ENABLE                     = true;
    public static final boolean FEATURE_SPEAKER_EQ_DISABLE                = false;
    public static final boolean FEATURE_SPEAKER_EQ_ENABLE                 = true;

    /**
     * EQ_TYPE_* and MEDIA_TYPE_* use the same values 0, 1 and 2. Both NONE values are 0, and the
     * getters below return them on failure.
     */
    public static final int EQ_TYPE_NONE               = 0x0000;
    public static final int EQ_TYPE_MUSIC              = 0x0001;
    public static final int EQ_TYPE_VIDEO              = 0x0002;

    public static final int MEDIA_TYPE_NONE            = 0x0000;
    public static final int MEDIA_TYPE_MUSIC           = 0x0001;
    public static final int MEDIA_TYPE_VIDEO           = 0x0002;

    /**
     * Audio presets run from 0 (off) to 0x11. EQ_AUDIO_AUTO, 0x11 = 17, is the value getEqAutoMode
     * checks for.
     */
    public static final int EQ_AUDIO_OFF               = 0x0000;
    public static final int EQ_AUDIO_ROCK              = 0x0001;
    public static final int EQ_AUDIO_JAZZ              = 0x0002;
    public static final int EQ_AUDIO_POP               = 0x0003;
    public static final int EQ_AUDIO_CLASSICAL         = 0x0004;
    public static final int EQ_AUDIO_RB                = 0x0005;
    public static final int EQ_AUDIO_HIPHOP            = 0x0006;
    public static final int EQ_AUDIO_BLUES             = 0x0007;
    public static final int EQ_AUDIO_ELECTRONIC        = 0x0008;
    public static final int EQ_AUDIO_COUNTRY           = 0x0009;
    public static final int EQ_AUDIO_URBAN             = 0x000A;
    public static final int EQ_AUDIO_PODCAST           = 0x000B;
    public static final int EQ_AUDIO_DANCE             = 0x000C;
    public static final int EQ_AUDIO_LATIN             = 0x000D;
    public static final int EQ_AUDIO_JUNGLE            = 0x000E;
    public static final int EQ_AUDIO_METAL             = 0x000F;
    public static final int EQ_AUDIO_FLAT              = 0x0010;
    public static final int EQ_AUDIO_AUTO              = 0x0011;

    /**
     * Video presets reuse 0 through 0x0A, so a preset number means nothing unless you know whether
     * audio or video EQ is meant.
     */
    public static final int EQ_VIDEO_OFF               = 0x0000;
    public static final int EQ_VIDEO_MOVIE             = 0x0001;
    public static final int EQ_VIDEO_DRAMA             = 0x0002;
    public static final int EQ_VIDEO_MUSIC_VIDEO       = 0x0003;
    public static final int EQ_VIDEO_COMEDY            = 0x0004;
    public static final int EQ_VIDEO_ACTION            = 0x0005;
    public static final int EQ_VIDEO_SPORTS            = 0x0006;
    public static final int EQ_VIDEO_NEWS              = 0x0007;
    public static final int EQ_VIDEO_MUSICAL           = 0x0008;
    public static final int EQ_VIDEO_ANIMATED          = 0x0009;
    public static final int EQ_VIDEO_VARIETY_SHOW      = 0x000A;

    /**
     * Several groups reuse 0, 1 and 2 with different meanings. The int arguments carry no type, so
     * a value from the wrong group is forwarded just the same.
     */
    public static final int SOUND_SPACE_EXPANDER_WIDTH_HALF              = 0x0000;
    public static final int SOUND_SPACE_EXPANDER_WIDTH_FULL              = 0x0001;
    public static final int SOUND_SPACE_EXPANDER_SPEAKER_MODE_NORMAL     = 0x0000;
    public static final int SOUND_SPACE_EXPANDER_SPEAKER_MODE_NARROW     = 0x0001;
    public static final int SOUND_SPACE_EXPANDER_SPEAKER_MODE_BINATURAL  = 0x0002;

    public static final int MOBILE_SURROUND_ZOOM_SIZE_SMALL           = 0x0000;
    public static final int MOBILE_SURROUND_ZOOM_SIZE_MEDIUM          = 0x0001;
    public static final int MOBILE_SURROUND_ZOOM_SIZE_LARGEST         = 0x0002;
    public static final int MOBILE_SURROUND_BRIGHTNESS_WARM           = 0x0000;
    public static final int MOBILE_SURROUND_BRIGHTNESS_NEUTRAL        = 0x0001;
    public static final int MOBILE_SURROUND_BRIGHTNESS_BRIGHT         = 0x0002;

    public static final int VOLUME_MUTE_TYPE_UNMUTE                   = 0x0000;
    public static final int VOLUME_MUTE_TYPE_MUTE                     = 0x0001;

    public static final int VOLUME_GAIN_TYPE_LINEAR                   = 0x0000;
    public static final int VOLUME_GAIN_TYPE_LOGARITHMIC              = 0x0001;

    /**
     * Item numbers run from 1 to 0x14 (20), and 0 is reserved as ITEM_NOT_SUPPORT.
     */
    public static final int ITEM_NOT_SUPPORT                          = 0x0000;
    public static final int ITEM_HIGH_FREQUENCY_ENHANCER_DEPTH        = 0x0001;
    public static final int ITEM_NATURAL_BASS_DEPTH                   = 0x0002;
    public static final int ITEM_NATURAL_BASS_FREQUENCY               = 0x0003;
    public static final int ITEM_NATURAL_BASS_OUTPUT                  = 0x0004;
    public static final int ITEM_SOUND_SPACE_EXPANDER_DEPTH           = 0x0005;
    public static final int ITEM_SOUND_SPACE_EXPANDER_SPEAKER_MODE    = 0x0006;
    public static final int ITEM_SOUND_SPACE_FOR_HEADSET_DEPTH        = 0x0007;
    public static final int ITEM_MOBILE_SURROUND_ROOM_SIZE            = 0x0008;
    public static final int ITEM_MOBILE_SURROUND_BRIGHTNESS           = 0x0009;
    public static final int ITEM_GRIPHIC_EQ_AUDIO                     = 0x000A;
    public static final int ITEM_GRIPHIC_EQ_VIDEO                     = 0x000B;
    public static final int ITEM_SOUND_LEVEL_CONTROLLER_INPUT_LEVEL   = 0x000C;
    public static final int ITEM_SOUND_LEVEL_CONTROLLER_DEPTH         = 0x000D;
    public static final int ITEM_VOLUME_GAIN_TYPE                     = 0x000E;
    public static final int ITEM_VOLUME_MUTE                          = 0x000F;
    public static final int ITEM_VOLUME_INTERNAL_GAIN                 = 0x0010;
    public static final int ITEM_VOLUME_EXTERNAL_GAIN                 = 0x0011;
    public static final int ITEM_VOLUME_BALANCE                       = 0x0012;
    public static final int ITEM_SPEAKER_EQ_LEFT_CHANNEL_GAIN         = 0x0013;
    public static final int ITEM_SPEAKER_EQ_RIGHT_CHANNEL_GAIN        = 0x0014;


	/**
	 * Binder proxy shared by every instance and every thread; it stays null until getService
	 * obtains one.
	 */
	private static IAudioService sService;
	/**
	 * The class has no per-instance state, so all instances reach the service through the one
	 * static proxy.
	 */
	public DolbyManager()
	{

	}

	/**
	 * Looks up the service registered as "audio" and wraps its binder in an IAudioService proxy.
	 * Once a non-null proxy is stored, later calls return it without a lookup; while it is null,
	 * every call repeats the lookup.
	 */
	private static IAudioService getService()
	{
		if (sService != null) {
			return sService;
		}
		IBinder b = ServiceManager.getService("audio");
		sService = IAudioService.Stub.asInterface(b);
		return sService;
	}

    /**
     * Returns the service's capability bits. A failed remote call returns CAP_NOT_SUPPORT (0), so
     * a test such as (getCapability() & CAP_VOLUME) != 0 comes out false rather than throwing.
     */
    public int getCapability(){
		IAudioService service = getService();
		try {
			return service.getCapability();
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in getCapability"+e);
			return CAP_NOT_SUPPORT;
		}
    }
    /**
     * Forwards the capability and item pair as given and returns the service's answer, or 0 if the
     * remote call fails.
     */
    public int queryCapability(int capability, int item)
    {
		IAudioService service = getService();
		try {
			return service.queryCapability(capability, item);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in queryCapability"+e);
			return 0;
		}

    }
    /**
     * Gives EQ_TYPE_NONE (0) when the remote call fails.
     */
    public int getCurrentEqType()
    {
		IAudioService service = getService();
		try {
			return service.getCurrentEqType();
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in getCurrentEqType"+e);
			return EQ_TYPE_NONE;
		}
    }
    /**
     * The fallback EQ_TYPE_NONE is 0, the same value as EQ_AUDIO_OFF and EQ_VIDEO_OFF. A failure
     * therefore reads the same as "EQ off".
     */
    public int getCurrentEqMode()
    {
		IAudioService service = getService();
		try {
			return service.getCurrentEqMode();
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in getCurrentEqMode"+e);
			return EQ_TYPE_NONE;
		}
    }
    /**
     * Gives MEDIA_TYPE_NONE (0) when the remote call fails.
     */
    public int getCurrentMediaType()
    {
		IAudioService service = getService();
		try {
			return service.getCurrentMediaType();
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in getCurrentMediaType"+e);
			return MEDIA_TYPE_NONE;
		}
    }
    /**
     * Forwards the mode without checking it against the MEDIA_TYPE_* values; a failure is only
     * logged.
     */
    public void setCurrentMediaType(int mode){
		IAudioService service = getService();
		try {
			service.setCurrentMediaType(mode);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in setCurrentMediaType"+e);
		}
    }

    public boolean isDolbyMobileEnable() {
		IAudioService service = getService();
		try {
			// Only a status of exactly 1 counts as enabled. A status of 0, 2 or any other value
			// gives false, and so does a failed remote call.
			if (service.getDolbyMobileStatus()==1)
				return true;
			else
				return false;
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in isDolbyMobileEnable"+e);
			return false;
		}
	}

    public void setDolbyMobileOn(boolean On) {
		IAudioService service = getService();
		// Writes an info log line on every call before the remote call, so the line appears even
		// when the call then fails.
		Log.i(TAG, "SetDolbyMobileOn");
		try {
			service.setDolbyMobileOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetDolbyMobileOn"+e);
		}
	}

    /**
     * Like every setter below, forwards its one argument unchanged in a single remote call. A
     * RemoteException is logged and swallowed, so the caller gets no sign of failure.
     */
    public void setHighFreqEnhancerOn(boolean On) {
		IAudioService service = getService();
		try {
			service.setHighFreqEnhancerOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetHighFreqEnhancerOn"+e);
		}
	}

    /**
     * The depth is forwarded as given; no range check is done here.
     */
    public void setHighFreqEnhancerDepth(int depth) {
		IAudioService service = getService();
		try {
			service.setHighFreqEnhancerDepth(depth);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetHighFreqEnhancerDepth"+e);
		}
	}

	public void setNaturalBassOn(boolean On){
		IAudioService service = getService();
		try {
			service.setNaturalBassOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetNaturalBassOn"+e);
		}
	}

	/**
	 * Each bass parameter goes in its own remote call. Updating depth, frequency and output takes
	 * three calls, and any one of them can fail without the caller being told.
	 */
	public void setNaturalBassDepth(int depth) {
		IAudioService service = getService();
		try {
			service.setNaturalBassDepth(depth);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetNaturalBassDepth"+e);
		}
	}

	public void setNaturalBassFrequency(int frequency) {
		IAudioService service = getService();
		try {
			service.setNaturalBassFrequency(frequency);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetNaturalBassFrequency"+e);
		}
	}
	public void setNaturalBassOutput(int output) {
		IAudioService service = getService();
		try {
			service.setNaturalBassOutput(output);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetNaturalBassOutput"+e);
		}
	}
	public void setSoundSpaceOn(boolean On) {
		IAudioService service = getService();
		try {
			service.setSoundSpaceOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSoundSpaceOn"+e);
		}
	}
	/**
	 * The level and the speaker mode are separate calls. For the speaker mode, the
	 * SOUND_SPACE_EXPANDER_SPEAKER_MODE_* codes are 0, 1 and 2, and other ints are forwarded just
	 * the same.
	 */
	public void setSoundSpaceLevel(int level) {
		IAudioService service = getService();
		try {
			service.setSoundSpaceLevel(level);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSoundSpaceLevel"+e);
		}
	}
	public void setSoundSpaceSpeakerMode(int speakerMode) {
		IAudioService service = getService();
		try {
			service.setSoundSpaceSpeakerMode(speakerMode);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSoundSpaceSpeakerMode"+e);
		}
	}
	public void setSSHOn(boolean On) {
		IAudioService service = getService();
		try {
			service.setSSHOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSSHOn"+e);
		}
	}
	/**
	 * The level is forwarded unchanged, with no check against any constant group.
	 */
	public void setSSHDepth(int level) {
		IAudioService service = getService();
		try {
			service.setSSHDepth(level);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSSHDepth"+e);
		}
	}
	public void setMobileSurroundOn(boolean On) {
		IAudioService service = getService();
		try {
			service.setMobileSurroundOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetMobileSurroundOn"+e);
		}
    }

	/**
	 * The size is passed as given; it is not checked against the MOBILE_SURROUND_* codes here.
	 */
	public void setMobileSurroundRoomSize(int size) {
		IAudioService service = getService();
		try {
			service.setMobileSurroundRoomSize(size);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetMobileSurroundRoomSize"+e);
		}
	}

	/**
	 * The degree is forwarded unchanged. The MOBILE_SURROUND_BRIGHTNESS_* codes 0, 1 and 2 share
	 * their numbers with the zoom-size codes.
	 */
	public void setMobileSurroundBrightness(int degree) {
		IAudioService service = getService();
		try {
			service.setMobileSurroundBrightness(degree);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetMobileSurroundBrightness"+e);
		}
	}
	/**
	 * Sends a preset number, e.g. EQ_AUDIO_JAZZ as 2. The same 2 sent through setEqVideo would
	 * mean EQ_VIDEO_DRAMA, so the setter you choose decides the meaning.
	 */
	public void setEqAudio(int preset) {
		IAudioService service = getService();
		try {
			service.setEqAudio(preset);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetEqAudio"+e);
		}
	}
	public void setEqVideo(int preset) {
		IAudioService service = getService();
		try {
			service.setEqVideo(preset);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetEqVideo"+e);
		}
	}
	/**
	 * Makes two separate remote calls, one for the EQ type and one for the mode. Auto counts only
	 * when the type is EQ_TYPE_MUSIC (1) and the mode is EQ_AUDIO_AUTO (17). Type 2 with mode 17
	 * gives false, and so does type 1 with mode 0x10 (EQ_AUDIO_FLAT). Because the calls are
	 * separate, the pair can straddle a change made between them.
	 */
	public boolean getEqAutoMode() {
		int type = getCurrentEqType();
		int mode = getCurrentEqMode();
		// A failure in either call returns 0, which gives false.
		if (type == EQ_TYPE_MUSIC && mode == EQ_AUDIO_AUTO)
			return true;
		else
			return false;
	}
	public void setMonoToStereoOn(boolean On) {
		IAudioService service = getService();
		try {
			service.setMonoToStereoOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetMonoToStereoOn"+e);
		}
	}
	public void setSoundLevelControllerOn(boolean On) {
		IAudioService service = getService();
		try {
			service.setSoundLevelControllerOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSoundLevelControllerOn"+e);
		}
	}
	/**
	 * Input level and depth are separate parameters, each forwarded in its own remote call without
	 * range checks.
	 */
	public void setSoundLevelControllerInputLevel(int level) {
		IAudioService service = getService();
		try {
			service.setSoundLevelControllerInputLevel(level);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSoundLevelControllerInputLevel"+e);
		}
	}
	public void setSoundLevelControllerDepth(int depth) {
		IAudioService service = getService();
		try {
			service.setSoundLevelControllerDepth(depth);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSoundLevelControllerDepth"+e);
		}
	}
	public void setVolumeOn(boolean On) {
		IAudioService service = getService();
		try {
			service.setVolumeOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetVolumeOn"+e);
		}
	}
	/**
	 * VOLUME_GAIN_TYPE_LINEAR arrives as 0 and VOLUME_GAIN_TYPE_LOGARITHMIC as 1; other ints are
	 * forwarded just the same.
	 */
	public void setVolumeGainType(int type){
		IAudioService service = getService();
		try {
			service.setVolumeGainType(type);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetVolumeGainType"+e);
		}
	}
	/**
	 * Mute is set by an int code rather than a boolean: 0 for VOLUME_MUTE_TYPE_UNMUTE, 1 for
	 * VOLUME_MUTE_TYPE_MUTE.
	 */
	public void setVolumeMuteType(int Type){
		IAudioService service = getService();
		try {
			service.setVolumeMuteType(Type);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetVolumeMuteType"+e);
		}
	}
	/**
	 * Internal and external gain have separate methods and remote calls, and both values are
	 * forwarded as given.
	 */
	public void setVolumeInternalGain(int gain){
		IAudioService service = getService();
		try {
			service.setVolumeInternalGain(gain);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetVolumeInternalGain"+e);
		}
	}
	public void setVolumeExternalGain(int gain){
		IAudioService service = getService();
		try {
			service.setVolumeExternalGain(gain);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetVolumeExternalGain"+e);
		}
	}
	/**
	 * The balance value is forwarded unchanged; its range and sign are not checked here.
	 */
	public void setVolumeBalance(int balance){
		IAudioService service = getService();
		try {
			service.setVolumeBalance(balance);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetVolumeBalance"+e);
		}
	}
	public void setSpeakerEqOn(boolean On){
		IAudioService service = getService();
		try {
			service.setSpeakerEqOn(On);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSpeakerEqOn"+e);
		}
	}
	/**
	 * Speaker EQ gain is set one channel per call, so changing left and right takes two calls that
	 * can fail independently.
	 */
	public void setSpeakerEqLeftChannel(int gain) {
		IAudioService service = getService();
		try {
			service.setSpeakerEqLeftChannel(gain);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSpeakerEqLeftChannel"+e);
		}
	}
	public void setSpeakerEqRightChannel(int gain) {
		IAudioService service = getService();
		try {
			service.setSpeakerEqRightChannel(gain);
		} catch (RemoteException e) {
			Log.e(TAG, "Dead object in SetSpeakerEqRightChannel"+e);
		}
	}
}
