/*
 * The MIDlet that the host starts. The first startApp creates the one Game canvas, makes it
 * current on the Display and starts the application; later calls, after a pause, only show the
 * canvas again. Game.run calls destroyApp once the exit question is answered yes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class UfoMIDlet
  extends MIDlet
{
  /**
   * Set by the constructor so that Game can end the MIDlet.
   */
  public static UfoMIDlet instance = null;
  private Game game = null;
  
  public UfoMIDlet()
  {
    instance = this;
  }
  
  protected void startApp()
  {
    if (game == null)
    {
      // Training battles may run before any new game, and removeUnit reads the roster.
      Game.createUnitRoster();
      game = new Game();
      Display.getDisplay(this).setCurrent(game);
      game.startApplication();
    }
    else
    {
      Display.getDisplay(this).setCurrent(game);
    }
  }
  
  protected void pauseApp() {}
  
  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}
