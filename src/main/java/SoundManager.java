/*
 * Plays the menu music and the sound effect through javax.microedition.media. Music belongs to
 * the menus only: show starts it for a menu screen while MenuScreen.musicOn is set, and refresh
 * stops it when a battle starts or resumes or when music is turned off. Game is the listener of
 * both players and passes their end, error and stop events to onPlayerEvent.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
  public static final byte SCREEN_MAIN = 0;
  public static final byte SCREEN_MENU = 1;
  public static boolean soundOn = true;
  public static boolean vibrateOn = false;
  /**
   * The sound effect passed to playSound; null when the device cannot play it.
   */
  public static Player sound = null;
  private static Player music = null;
  /**
   * Screen whose music is playing, or -1 when none is.
   */
  private static int musicScreen = -1;
  /**
   * Volume levels 0 to 100 of the sound effect and of the music, kept in the settings record.
   */
  private static int soundVolume = 100;
  private static int musicVolume = 100;
  
  public static void start()
  {
    sound = createPlayer("/sound.wav", "audio/x-wav");
    music = createPlayer("/music.mid", "audio/midi");
  }
  
  private static Player createPlayer(String paramString1, String paramString2)
  {
    try
    {
      InputStream localInputStream = SoundManager.class.getResourceAsStream(paramString1);
      Player localPlayer = Manager.createPlayer(localInputStream, paramString2);
      localPlayer.addPlayerListener(Game.instance);
      localPlayer.prefetch();
      return localPlayer;
    }
    catch (Exception localException)
    {
      return null;
    }
  }
  
  /**
   * Plays the player paramInt times from its start, at the sound volume, while sound is on.
   */
  public static void playSound(Player paramPlayer, int paramInt)
  {
    if ((!soundOn) || (paramPlayer == null)) {
      return;
    }
    try
    {
      paramPlayer.stop();
      paramPlayer.setMediaTime(0L);
      paramPlayer.setLoopCount(paramInt);
      setVolume(paramPlayer, soundVolume);
      paramPlayer.start();
    }
    catch (Exception localException) {}
  }
  
  /**
   * Starts the music of a screen, looping paramInt times (-1 for ever); music already playing
   * for that screen goes on.
   */
  public static void show(byte paramByte, int paramInt)
  {
    if ((!MenuScreen.musicOn) || (music == null) || (musicScreen == paramByte)) {
      return;
    }
    refresh();
    try
    {
      music.setLoopCount(paramInt);
      setVolume(music, musicVolume);
      music.start();
      musicScreen = paramByte;
    }
    catch (Exception localException) {}
  }
  
  /**
   * Stops the music.
   */
  public static void refresh()
  {
    musicScreen = -1;
    try
    {
      if (music != null)
      {
        music.stop();
        music.setMediaTime(0L);
      }
    }
    catch (Exception localException) {}
  }
  
  /**
   * Called when the canvas is shown again: music that was playing goes on.
   */
  public static void resume()
  {
    try
    {
      if ((music != null) && (musicScreen != -1)) {
        music.start();
      }
    }
    catch (Exception localException) {}
  }
  
  public static void stop()
  {
    refresh();
    if (music != null) {
      music.close();
    }
    if (sound != null) {
      sound.close();
    }
    music = null;
    sound = null;
  }
  
  /**
   * The events do not name their player, so only an error counts: the music is taken as stopped
   * and the next show starts it again.
   */
  public static void onPlayerEvent(String paramString)
  {
    if (paramString.endsWith("error")) {
      musicScreen = -1;
    }
  }
  
  /**
   * The volume of the sound effect (true) or of the music (false) as one byte of the settings.
   */
  public static byte packSetting(boolean paramBoolean)
  {
    return (byte)(paramBoolean ? soundVolume : musicVolume);
  }
  
  public static void applySetting(boolean paramBoolean, byte paramByte)
  {
    if (paramBoolean) {
      soundVolume = paramByte;
    } else {
      musicVolume = paramByte;
    }
  }
  
  private static void setVolume(Player paramPlayer, int paramInt)
  {
    VolumeControl localVolumeControl = (VolumeControl)paramPlayer.getControl("VolumeControl");
    if (localVolumeControl != null) {
      localVolumeControl.setLevel(paramInt);
    }
  }
}
