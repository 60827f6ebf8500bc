/*
 * Steps the short animations that units start: shots, hits and explosions. Game keeps two and
 * steps them from its run loop at different rates; getAnimator(true) hands out the one for
 * effects. Each unit added here is asked to advance its animation on every step until it reports
 * that it has finished.
 */
import java.util.Vector;

public final class Animator
{
  private Vector units = new Vector();
  
  /**
   * Drops every running animation, as a new level starts.
   */
  public final void reset()
  {
    units.removeAllElements();
  }
  
  public final void add(Unit unit)
  {
    if (!units.contains(unit)) {
      units.addElement(unit);
    }
  }
  
  /**
   * Advances every animation by one frame. Returns false when there was nothing to animate.
   */
  public final boolean step()
  {
    if (units.size() == 0) {
      return false;
    }
    boolean effects = this == Game.instance.getAnimator(true);
    for (int i = units.size() - 1; i >= 0; i--) {
      if (!((Unit)units.elementAt(i)).animate(effects)) {
        units.removeElementAt(i);
      }
    }
    return true;
  }
}
