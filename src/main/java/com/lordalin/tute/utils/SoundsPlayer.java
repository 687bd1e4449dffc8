/*
 * Plays sound effects and music through libGDX, gated by a three-way setting (ON, FX, OFF) kept
 * under the "sounds_state" key of the "PREFS_TUTE" preferences. Every play call reads the setting
 * fresh. Effects play unless it is OFF, or when ignoreState is set. The playMusic variants play
 * only when the setting equals the state passed in, which callers here always give as ON, so FX
 * means effects without music. Gameplay music runs from an index playlist: initGameplayMusic must
 * run before playGameplayMusic. Each track's completion listener advances the index and loads the
 * next one.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Array;

public class SoundsPlayer {
    private static SoundsPlayer instance = null;
    private static String PREF_STATE = "sounds_state";

    private Music mGameplayMusic;
    private Array<Integer> mPlaylist;
    private int mIndex;

    private SoundsPlayer() { }

    public static SoundsPlayer getInstance() {
        if (instance == null) instance = new SoundsPlayer();
        return instance;
    }

    public enum SoundsState {
        ON, FX, OFF
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not one of the three
     * constant names.
     */
    public SoundsState getState() {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
        String strState = prefs.getString(PREF_STATE, SoundsState.ON.toString());

        return SoundsState.valueOf(strState);
    }

    /**
     * Folds FX into ON, so gameplay callers see only ON or OFF.
     */
    public SoundsState getStateGameplay() {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
        String strState = prefs.getString(PREF_STATE, SoundsState.ON.toString());

        return (SoundsState.FX.toString().equals(strState) ? SoundsState.ON : SoundsState.valueOf(strState));
    }

    public void saveState(SoundsState pSoundsState) {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
        prefs.putString(PREF_STATE, pSoundsState.toString());

        prefs.flush();
    }

    /**
     * Cycles ON to FX, FX to OFF and OFF back to ON, then flushes so the new value persists. The
     * new state is returned.
     */
    public SoundsState saveNextState() {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
        String strState = prefs.getString(PREF_STATE, SoundsState.ON.toString());
        SoundsState soundsState = SoundsState.valueOf(strState);

        if (soundsState == SoundsState.ON) {
            soundsState = SoundsState.FX;
        } else if (soundsState == SoundsState.FX) {
            soundsState = SoundsState.OFF;
        } else if (soundsState == SoundsState.OFF) {
            soundsState = SoundsState.ON;
        }

        prefs.putString(PREF_STATE, soundsState.toString());
        prefs.flush();

        return soundsState;
    }

    /**
     * Two-way toggle for gameplay: ON and FX both become OFF, and OFF becomes ON.
     */
    public SoundsState saveNextGameplayState() {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
        String strState = prefs.getString(PREF_STATE, SoundsState.ON.toString());
        SoundsState soundsState = SoundsState.valueOf(strState);

        if (soundsState == SoundsState.ON || soundsState == SoundsState.FX) {
            soundsState = SoundsState.OFF;
        } else if (soundsState == SoundsState.OFF) {
            soundsState = SoundsState.ON;
        }

        prefs.putString(PREF_STATE, soundsState.toString());
        prefs.flush();

        return soundsState;
    }

    /**
     * Looks up "sfx/<name>.mp3" in the shared asset manager, which must already have loaded it.
     */
    public void playSound(String name){
        playSound(AssetsHandler.getInstance().assetManager.get("sfx/" + name + ".mp3", Sound.class));
    }

    public void playSound(String name, float volume, boolean loop){
        playSound(AssetsHandler.getInstance().assetManager.get("sfx/" + name + ".mp3", Sound.class),volume,loop);
    }

    public void stopSound(String name){
        stopSound(AssetsHandler.getInstance().assetManager.get("sfx/" + name + ".mp3", Sound.class));
    }

    public void stopSound(Sound pSound) {
        stopSound(pSound, SoundsState.ON);
    }

    public void playPitchedSound(Sound pSound) {
        playPitchedSound(pSound, SoundsState.ON, false);
    }

    public void playPitchedSound(Sound pSound, boolean ignoreState) {
        playPitchedSound(pSound, SoundsState.ON, ignoreState);
    }

    /**
     * Plays at full volume, pitch 1.1 and centre pan. Failures from the platform player are
     * swallowed, so a missing or disposed sound plays nothing.
     */
    public void playPitchedSound(Sound pSound, SoundsState pSoundsState, boolean ignoreState) {
        if (getState() != SoundsState.OFF || ignoreState) {
            try {
                pSound.play(1f, 1.1f, 0f);
            } catch (Exception e) { }
        }
    }

    public void playSound(Sound pSound, boolean ignoreState) {
        playSound(pSound, SoundsState.ON, ignoreState);
    }

    public void playSound(Sound pSound) {
        playSound(pSound, SoundsState.ON, false);
    }

    public void playSound(Sound pSound, SoundsState pSoundsState) {
        playSound(pSound, pSoundsState, false);
    }

    public void playSound(Sound pSound, SoundsState pSoundsState, boolean ignoreState) {
        if (getState() != SoundsState.OFF || ignoreState) {
            try {
                pSound.play();
            } catch (Exception e) { }
        }
    }

    /**
     * Unlike the other playSound overloads, this one has no try/catch and no ignoreState. Looping
     * is set on the instance id that play returned, so only that instance repeats.
     */
    public void playSound(Sound pSound, float volume, boolean loop) {
        if (getState() != SoundsState.OFF) {
            long id = pSound.play(volume);
            if(loop)
                pSound.setLooping(id,loop);
        }
    }

    /**
     * Sound.stop stops every playing instance of this sound.
     */
    public void stopSound(Sound pSound, SoundsState pSoundsState) {
        try {
            pSound.stop();
        } catch (Exception e) { }
    }

    public void playMusic(Music pMusic) {
        playMusic(pMusic, SoundsState.ON);
    }

    public void playMenuMusic() {
        playMusic(AssetsHandler.getInstance().assetManager.get("mfx/menu_theme.mp3", Music.class));
    }
    public void playMenuMusicIn() {
        playMusic(AssetsHandler.getInstance().assetManager.get("mfx/menu_theme.mp3", Music.class));
    }

    public void playMusic(Music pMusic, SoundsState pSoundsState) {
        // Skips music that is already playing, so calling this again does not restart the track.
        if (pSoundsState == getState() && pMusic != null && !pMusic.isPlaying()) {
            pMusic.setLooping(true);
            pMusic.play();
        }
    }

    public void playMusicNonLoopable(Music pMusic, SoundsState pSoundsState) {
        // Looping is turned off so the completion listener set in playGameplayMusic can fire and
        // chain the next track.
        if (pSoundsState == getState() && pMusic != null && !pMusic.isPlaying()) {
            LogUtil.i("Playing non loopable...");
            pMusic.setLooping(false);
            pMusic.play();
        }
    }

    public void stopMusic(Music pMusic) {
        try {
            if (pMusic != null && pMusic.isPlaying()) {
                pMusic.stop();
            }
        } catch (Exception e) { }
    }

    public void pauseMenuMusic() {
        // On iOS the menu theme is stopped rather than paused, so playing it again starts from the
        // beginning.
        if (Tools.isIOS()) stopMusic(AssetsHandler.getInstance().assetManager.get("mfx/menu_theme.mp3", Music.class));
        else pauseMusic(AssetsHandler.getInstance().assetManager.get("mfx/menu_theme.mp3", Music.class));
    }
    public void stopMenuMusic() {
        stopMusic(AssetsHandler.getInstance().assetManager.get("mfx/menu_theme.mp3", Music.class));
    }

    public void pauseMusic(Music pMusic) {
        if (pMusic != null && pMusic.isPlaying()) {

            // On HTML5, stop replaces pause, so a later play starts the track from the start.
            if (Tools.isHtml5()) {
                pMusic.stop();
            } else {
                pMusic.pause();
            }
        }
    }

    /**
     * The playlist holds track numbers that fill the file-name suffix, so the single entry 0 gives
     * "mfx/gameplay_theme_0.mp3". Shuffling orders the tracks, and the index restarts at the first
     * entry.
     */
    public void initGameplayMusic() {
        mPlaylist = new Array<Integer>();
        mPlaylist.add(0);
        mPlaylist.shuffle();
        mIndex = 0;
        LogUtil.i("Playlist is: "+mPlaylist);
    }

    public void playGameplayMusic() {
        try {
            // The previous track is stopped and disposed before a new Music is created, so only
            // one gameplay track is held at a time.
            if (mGameplayMusic != null) {
                stopGameplayMusic();
                mGameplayMusic.dispose();
            }

            String name = "mfx/gameplay_theme_" + mPlaylist.get(mIndex) + ".mp3";
            LogUtil.i("Playing: "+name);
            mGameplayMusic = Gdx.audio.newMusic(Gdx.files.internal(name));
            // On completion the index advances and this method runs again, so the playlist repeats
            // without end. With one entry, the same track is reloaded each time.
            mGameplayMusic.setOnCompletionListener(new Music.OnCompletionListener() {
                @Override
                public void onCompletion(Music music) {
                    LogUtil.i("GOT TO END OF MUSIC");
                    nextIndex();
                    playGameplayMusic();
                }
            });

            playMusicNonLoopable(mGameplayMusic, SoundsState.ON);
        } catch(Exception e) { }
    }

    protected void nextIndex() {
        mIndex++;
        // Wraps to 0 after the last entry, so a one-entry playlist always stays at index 0.
        if (mIndex == mPlaylist.size) mIndex = 0;
        LogUtil.i("Index is: "+mIndex);
    }

    public void playNextGameplayMusic() {
        nextIndex();
        playGameplayMusic();
    }

    public void playGameplayMusicIn() {
        // Resumes the current gameplay track without reloading it. Nothing plays if no track has
        // been created yet.
        playMusicNonLoopable(mGameplayMusic, SoundsState.ON);
    }

    public void pauseGameplayMusic() {
        pauseMusic(mGameplayMusic);
    }

    public void stopGameplayMusic() {
        stopMusic(mGameplayMusic);
    }
}
