/*
 * The engine's sound: one background music track on a MediaPlayer and short effects on a
 * SoundPool. Sounds are named by file path; a path that is no file is looked up in the assets.
 * Effects load asynchronously: playEffect on an effect still loading plays it once loaded (and
 * returns 0), otherwise it returns the stream id that pauseEffect, resumeEffect and stopEffect
 * take. Volumes run from 0 to 1.
 */
package com.lanveria.engine.made;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppSound {
    private static final String TAG = "AppSound";
    /**
     * The one music player; sMusicPath names the track it holds, so a repeated request for the
     * same path reuses it instead of loading again.
     */
    private static MediaPlayer sMusic;
    private static String sMusicPath;
    /**
     * True only after pauseMusic paused a playing track, so resumeMusic restarts a paused track
     * but leaves a stopped or never-started one alone.
     */
    private static boolean sMusicPaused = false;
    private static float sMusicVolume = 1f;
    private static float sEffectVolume = 1f;
    private static SoundPool sPool;
    /**
     * Maps each effect path to its SoundPool sound id; only ids above 0 are stored, so a path that
     * failed to load is tried again on the next call.
     */
    private static final Map<String, Integer> sSoundIds = new HashMap<String, Integer>();
    /**
     * Sound ids whose asynchronous load finished with status 0; playEffect plays at once only for
     * these.
     */
    private static final Set<Integer> sLoaded = new HashSet<Integer>();
    /**
     * Sound id to the loop flag of a playEffect call made while that sound was still loading; a
     * second call before the load ends overwrites the flag, so the sound still plays just once.
     */
    private static final Map<Integer, Boolean> sPending = new HashMap<Integer, Boolean>();
    /**
     * Stream ids handed out by play, used by setEffectVolume and stopAllEffect to reach every
     * effect started.
     */
    private static final List<Integer> sStreams = new ArrayList<Integer>();

    /**
     * Any failure, including no running activity, gives null, which callers treat as no such
     * sound.
     */
    private static AssetFileDescriptor asset(String path) {
        try {
            return AppActivity.getInstance().getAssets().openFd(path);
        } catch (Exception e) {
            Log.w(TAG, "no sound " + path);
            return null;
        }
    }

    // ---- music ----

    private static boolean loadMusic(String path) {
        // Same path and a player already loaded: nothing to do, the track keeps its position and
        // state.
        if (sMusic != null && path.equals(sMusicPath)) {
            return true;
        }
        // The old track is freed before the new one loads, so a failed load leaves no music at
        // all.
        releaseMusic();
        MediaPlayer player = new MediaPlayer();
        try {
            if (new File(path).isFile()) {
                player.setDataSource(path);
            } else {
                AssetFileDescriptor afd = asset(path);
                if (afd == null) {
                    player.release();
                    return false;
                }
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            player.prepare();
            // A new player starts at full volume, so the stored volume is applied here for every
            // freshly loaded track.
            player.setVolume(sMusicVolume, sMusicVolume);
        } catch (Exception e) {
            Log.e(TAG, "music " + path + " " + e);
            player.release();
            return false;
        }
        sMusic = player;
        sMusicPath = path;
        return true;
    }

    private static void releaseMusic() {
        if (sMusic != null) {
            sMusic.release();
        }
        sMusic = null;
        sMusicPath = null;
        sMusicPaused = false;
    }

    public static synchronized void preloadMusic(String path) {
        loadMusic(path);
    }

    public static synchronized void playMusic(String path, boolean loop) {
        if (loadMusic(path)) {
            sMusic.setLooping(loop);
            // Rewinding makes a repeated play of the same loaded track start from the beginning
            // rather than resume where it was.
            sMusic.seekTo(0);
            sMusic.start();
            sMusicPaused = false;
        }
    }

    /**
     * releaseData frees the track; otherwise it stays loaded and prepared for the next play.
     */
    public static synchronized void stopMusic(boolean releaseData) {
        if (sMusic == null) {
            return;
        }
        if (releaseData) {
            releaseMusic();
            return;
        }
        try {
            sMusic.stop();
            // A stopped MediaPlayer must be prepared again before start, which is what keeps the
            // track ready for the next playMusic or rewindMusic.
            sMusic.prepare();
        } catch (Exception e) {
            // If it cannot be prepared again the track is dropped, so the next play loads it from
            // scratch.
            releaseMusic();
        }
        sMusicPaused = false;
    }

    public static synchronized void pauseMusic() {
        if (sMusic != null && sMusic.isPlaying()) {
            sMusic.pause();
            sMusicPaused = true;
        }
    }

    public static synchronized void resumeMusic() {
        if (sMusic != null && sMusicPaused) {
            sMusic.start();
            sMusicPaused = false;
        }
    }

    public static synchronized void rewindMusic() {
        if (sMusic != null) {
            sMusic.seekTo(0);
            sMusic.start();
            sMusicPaused = false;
        }
    }

    public static synchronized boolean isMusicPlaying() {
        return sMusic != null && sMusic.isPlaying();
    }

    public static synchronized float getMusicVolume() {
        return sMusicVolume;
    }

    public static synchronized void setMusicVolume(float volume) {
        // Clamped to 0..1: 1.5 becomes 1, -0.2 becomes 0.
        sMusicVolume = Math.max(0f, Math.min(1f, volume));
        if (sMusic != null) {
            sMusic.setVolume(sMusicVolume, sMusicVolume);
        }
    }

    // ---- effects ----

    private static SoundPool pool() {
        if (sPool == null) {
            // Created on first use; at most 8 effects sound together.
            sPool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            sPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
                    // The pool calls back on its own thread; loaded is synchronized so it sees and
                    // changes the maps under the same lock as the public methods.
                    loaded(soundPool, soundId, status);
                }
            });
        }
        return sPool;
    }

    private static synchronized void loaded(SoundPool soundPool, int soundId, int status) {
        // A callback from a pool that end has already released is ignored, so its ids cannot reach
        // the fresh maps.
        if (soundPool != sPool) {
            return;
        }
        // Removed before the status check, so a failed load also drops the waiting play request.
        Boolean loop = sPending.remove(soundId);
        if (status != 0) {
            Log.w(TAG, "effect " + soundId + " failed to load");
            return;
        }
        sLoaded.add(soundId);
        // Only a playEffect made during loading leaves a flag; a preloadEffect just marks the
        // sound loaded.
        if (loop != null) {
            play(soundId, loop);
        }
    }

    private static int soundId(String path) {
        Integer id = sSoundIds.get(path);
        if (id != null) {
            return id;
        }
        int newId = 0;
        if (new File(path).isFile()) {
            newId = pool().load(path, 1);
        } else {
            AssetFileDescriptor afd = asset(path);
            if (afd != null) {
                newId = pool().load(afd, 1);
            }
        }
        if (newId > 0) {
            sSoundIds.put(path, newId);
        }
        return newId;
    }

    private static int play(int soundId, boolean loop) {
        // Loop -1 repeats the effect until stopped, 0 plays it once; both channels take the effect
        // volume, priority 1, normal rate.
        int stream = sPool.play(soundId, sEffectVolume, sEffectVolume, 1, loop ? -1 : 0, 1f);
        if (stream > 0) {
            sStreams.add(stream);
        }
        return stream;
    }

    public static synchronized void preloadEffect(String path) {
        soundId(path);
    }

    public static synchronized int playEffect(String path, boolean loop) {
        int soundId = soundId(path);
        if (soundId <= 0) {
            return 0;
        }
        if (!sLoaded.contains(soundId)) {
            // Returns 0 here, so the caller gets no stream id for an effect that starts later from
            // loaded.
            sPending.put(soundId, loop);
            return 0;
        }
        return play(soundId, loop);
    }

    public static synchronized void unloadEffect(String path) {
        Integer id = sSoundIds.remove(path);
        if (id != null && sPool != null) {
            sPool.unload(id);
            // Clearing the sets too keeps a later load of the same path from inheriting a stale
            // loaded mark or waiting play.
            sLoaded.remove(id);
            sPending.remove(id);
        }
    }

    public static synchronized void pauseEffect(int streamId) {
        if (sPool != null) {
            sPool.pause(streamId);
        }
    }

    public static synchronized void resumeEffect(int streamId) {
        if (sPool != null) {
            sPool.resume(streamId);
        }
    }

    public static synchronized void stopEffect(int streamId) {
        if (sPool != null) {
            sPool.stop(streamId);
            // Integer.valueOf makes this remove the stream id itself, not the element at that
            // index.
            sStreams.remove(Integer.valueOf(streamId));
        }
    }

    public static synchronized void pauseAllEffects() {
        if (sPool != null) {
            // autoPause pauses every active stream of the pool, not just those in sStreams.
            sPool.autoPause();
        }
    }

    public static synchronized void resumeAllEffects() {
        if (sPool != null) {
            sPool.autoResume();
        }
    }

    public static synchronized void stopAllEffect() {
        if (sPool != null) {
            for (int stream : sStreams) {
                sPool.stop(stream);
            }
        }
        sStreams.clear();
        // Clearing the waiting requests keeps effects still loading from starting after everything
        // was stopped.
        sPending.clear();
    }

    public static synchronized float getEffectVolume() {
        return sEffectVolume;
    }

    public static synchronized void setEffectVolume(float volume) {
        sEffectVolume = Math.max(0f, Math.min(1f, volume));
        if (sPool != null) {
            for (int stream : sStreams) {
                // Streams started later take the new volume in play.
                sPool.setVolume(stream, sEffectVolume, sEffectVolume);
            }
        }
    }

    /**
     * Frees the music and every effect; the next call starts afresh.
     */
    public static synchronized void end() {
        releaseMusic();
        if (sPool != null) {
            // Releasing the pool ends all its sounds and streams, which is why every id map is
            // cleared next.
            sPool.release();
            sPool = null;
        }
        sSoundIds.clear();
        sLoaded.clear();
        sPending.clear();
        sStreams.clear();
    }
}
