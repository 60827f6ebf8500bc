/*
 * Plays the menu music and the sound effect through javax.microedition.media. Music belongs to
 * the menus only: show starts it for a menu screen while MenuScreen.musicOn is set, and refresh
 * stops it when a battle starts or resumes or when music is turned off. Game is the listener of
 * both players and passes their end, error and stop events to onPlayerEvent.
 */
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
  
  private static Player createPlayer(String path, String contentType)
  {
    try
    {
      Player player = Manager.createPlayer(SoundManager.class.getResourceAsStream(path), contentType);
      player.addPlayerListener(Game.instance);
      player.prefetch();
      return player;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Plays the player loopCount times from its start, at the sound volume, while sound is on.
   */
  public static void playSound(Player player, int loopCount)
  {
    if ((!soundOn) || (player == null)) {
      return;
    }
    try
    {
      player.stop();
      player.setMediaTime(0L);
      player.setLoopCount(loopCount);
      setVolume(player, soundVolume);
      player.start();
    }
    catch (Exception e) {}
  }
  
  /**
   * Starts the music of a screen, looping loopCount times (-1 for ever); music already playing
   * for that screen goes on.
   */
  public static void show(byte screen, int loopCount)
  {
    if ((!MenuScreen.musicOn) || (music == null) || (musicScreen == screen)) {
      return;
    }
    refresh();
    try
    {
      music.setLoopCount(loopCount);
      setVolume(music, musicVolume);
      music.start();
      musicScreen = screen;
    }
    catch (Exception e) {}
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
    catch (Exception e) {}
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
    catch (Exception e) {}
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
  public static void onPlayerEvent(String event)
  {
    if (event.endsWith("error")) {
      musicScreen = -1;
    }
  }
  
  /**
   * The volume of the sound effect (true) or of the music (false) as one byte of the settings.
   */
  public static byte packSetting(boolean forSound)
  {
    return (byte)(forSound ? soundVolume : musicVolume);
  }
  
  public static void applySetting(boolean forSound, byte volume)
  {
    if (forSound) {
      soundVolume = volume;
    } else {
      musicVolume = volume;
    }
  }
  
  private static void setVolume(Player player, int volume)
  {
    VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
    if (control != null) {
      control.setLevel(volume);
    }
  }
}
