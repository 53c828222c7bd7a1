package com.player.zaltv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences: the playing position and group, the favorites and the
 * values of the settings screen (res/xml/preferences.xml uses the same keys and defaults).
 */
public class AppPreferences {
    static final String KEY_FAVORITES = "serialized_favorites_names";
    static final String KEY_CHANNEL_POSITION = "last_channel_position";
    static final String KEY_GROUP = "current_group";
    static final String KEY_ACTIVATION_CODE = "activation_code";
    static final String KEY_HDMI_AUDIO_CHECK = "hdmi_audio_check";
    static final String KEY_TIME_SHIFT = "epg_time_shift";
    static final String KEY_RESIZE_MODE = "resize_mode";
    static final String KEY_BUFFER_FOR_PLAYBACK = "buffer_for_playback_ms";
    static final String KEY_USER_AGENT = "user_agent";

    /**
     * Set by the constructor, so the static getUserAgent can read the same preferences.
     */
    private static SharedPreferences appPreferences;

    public SharedPreferences sharedPreferences;

    public AppPreferences(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        appPreferences = sharedPreferences;
    }

    public Editor edit() {
        return new Editor(sharedPreferences.edit());
    }

    public int getLastChannelPosition() {
        return sharedPreferences.getInt(KEY_CHANNEL_POSITION, 0);
    }

    public boolean isHdmiAudioCheckEnabled() {
        return sharedPreferences.getBoolean(KEY_HDMI_AUDIO_CHECK, false);
    }

    /**
     * TV guide time shift in hours.
     */
    public int getTimeShift() {
        return getInt(KEY_TIME_SHIFT, 0);
    }

    /**
     * 1 is fit, 0 is zoom.
     */
    public int getResizeMode() {
        return getInt(KEY_RESIZE_MODE, 1);
    }

    public int getBufferForPlaybackMs() {
        return getInt(KEY_BUFFER_FOR_PLAYBACK, 2500);
    }

    public String getActivationCode() {
        return sharedPreferences.getString(KEY_ACTIVATION_CODE, null);
    }

    /**
     * Null before any AppPreferences exists or while the setting is unset.
     */
    public static String getUserAgent() {
        return appPreferences == null ? null : appPreferences.getString(KEY_USER_AGENT, null);
    }

    /**
     * List and text preferences store strings; an unreadable value gives the default.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(sharedPreferences.getString(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static final class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /**
         * With commitNow the pending changes are written at once, without a later apply().
         */
        public Editor putFavorites(String json, boolean commitNow) {
            return putValue(KEY_FAVORITES, json, commitNow);
        }

        /**
         * A null value removes the key.
         */
        public Editor putValue(String key, String value, boolean commitNow) {
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }
            if (commitNow) {
                editor.commit();
            }
            return this;
        }

        public Editor putChannelPosition(int position) {
            editor.putInt(KEY_CHANNEL_POSITION, position);
            return this;
        }

        public Editor putGroup(String group) {
            editor.putString(KEY_GROUP, group);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
