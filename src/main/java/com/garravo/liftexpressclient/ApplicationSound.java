/*
 * Plays short sounds from the app's raw resources for message-type codes, controlled by a SoundOn
 * flag kept in shared preferences under "soundOn". The constructor loads that flag, saves the
 * current music-stream volume in currentVolume and then raises that stream to its maximum.
 * PlaySound maps a type code to a sound resource and hands it to SendSound. SendSound creates a
 * MediaPlayer that releases itself when it finishes.
 */
package com.garravo.liftexpressclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * ApplicationSound class is used to handle all sound functions for the
 * application
 */
public class ApplicationSound {
    /**
     * Loaded by getSettings, where a missing key gives true, and written back by saveSettings;
     * PlaySound does nothing while it is false.
     */
    public boolean SoundOn = true;

    /**
     * SendSound checks this flag first and plays nothing if it is true when called.
     */
    public boolean mediaIsPlaying = false;

    private Context context;
    /**
     * Music-stream volume as it was before the constructor forced the stream to maximum.
     */
    public int currentVolume;
    private AudioManager audioManager;

    /**
     * Constructor for Application Sound
     */
    public ApplicationSound(Context pContext) {
        context = pContext;
        // Runs before the AudioManager is fetched; it needs only context, which is why context is
        // assigned on the line above.
        getSettings();

        // Get AudioManager
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        //Force Volume to Maximum
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Flags of 0 change the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }

    /**
     * Get the saved application settings
     */
    public boolean getSettings() {
        // Starts true; only an exception while reading makes it false, and SoundOn then keeps its
        // previous value.
        boolean retVal = true;
        // GET THE SETTINGS
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.garravo.liftexpressclient", Context.MODE_PRIVATE);
            this.SoundOn = prefs.getBoolean("soundOn", true);
        } catch (Exception ex) {
            retVal = false;
            Log.e("ErrorGetSetting", ex.getMessage());
        }
        return retVal;
    }// end getSettings

    /**
     * Save the application settings
     */
    public boolean saveSettings() {
        boolean retVal = false;
        // SAVE THE SETTINGS
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.garravo.liftexpressclient", Context.MODE_PRIVATE);
            // apply() writes in the background, so true means only that no exception was thrown
            // while queuing the write.
            prefs.edit().putBoolean("soundOn", this.SoundOn).apply();
            retVal = true;
        } catch (Exception ex) {
            Log.e("ErrorSaveSetting", ex.getMessage());
        }
        return retVal;
    }// end saveSettings


    /**
     * Example mapping: "G", ".G" and ".E" play the good sound, while "E" and "W" play the error
     * sound; any other code, including null, plays nothing. pCommand is not used.
     */
    public void PlaySound(String pCommand, String pMessageType) {
        try {
            if (SoundOn) {
                if ("G".equals(pMessageType) || ".G".equals(pMessageType) || ".E".equals(pMessageType)) {
                    SendSound(R.raw.good);
                } else if ("W".equals(pMessageType)) {
                    SendSound(R.raw.error);
                } else if ("E".equals(pMessageType)) {
                    SendSound(R.raw.error);
                } else if ("B".equals(pMessageType)) {
                    SendSound(R.raw.batch);
                // the remaining statuses play no sound
                } else if ("RFID".equals(pMessageType)) {
                } else if ("BARCODE".equals(pMessageType)) {
                } else if ("CONNECT".equals(pMessageType)) {
                } else if ("DISCONNECT".equals(pMessageType)) {
                } else if ("COMMAND".equals(pMessageType)) {
                }
            }
        } catch (Exception e) {
            Log.e("PlaySound", e.getMessage());
        }
    }

    /**
     * If MediaPlayer.create fails and returns null, the listener call throws and PlaySound's catch
     * logs the exception.
     */
    private void SendSound(int soundResource) {
        if (!mediaIsPlaying) {
            mediaIsPlaying = true;

            // Create Media Player
            final MediaPlayer mp = MediaPlayer.create(context, soundResource);  // play file that is in raw
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer pMp) {
                    // The player lives only in the local mp, so releasing it here is what frees
                    // its native resources.
                    pMp.release();
                    mediaIsPlaying = false;
                }
            });

            try {
                // A failure from start is ignored.
                mp.start();
            } catch (Exception ex) {
            }

            mediaIsPlaying = false;
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
