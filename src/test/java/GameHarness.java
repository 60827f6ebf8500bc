import java.lang.reflect.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import static org.junit.Assert.*;

/** Runs the MIDlet headless in this JVM and drives it: keys, polling, reflection, battle set-ups. */
public abstract class GameHarness {
  static final int LS = -6, RS = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

  static Game g() { return Game.instance; }
  static SmallMenu m() { return Game.instance.menu; }

  static void start() {
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--quiet", "UfoMIDlet"});
    assertNotNull(UfoMIDlet.instance);
    assertNotNull(Game.instance);
    waitFor(() -> g().isShown(), 5000);
  }

  /** Presses and releases each key (a held direction would auto-repeat). */
  static void key(int... codes) {
    for (int c : codes) { g().keyPressed(c); g().keyReleased(c); }
  }

  static boolean poll(BooleanSupplier c, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!c.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
    }
    return true;
  }

  static void waitFor(BooleanSupplier c, long ms) { assertTrue("timed out", poll(c, ms)); }

  static Field field(Object o, String name) {
    for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
      try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { }
    throw new AssertionError("no field " + name);
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object o, String name) {
    try { return (T) field(o, name).get(o instanceof Class ? null : o); } catch (IllegalAccessException e) { throw new AssertionError(e); }
  }

  static void set(Object o, String name, Object v) {
    try { field(o, name).set(o instanceof Class ? null : o, v); } catch (IllegalAccessException e) { throw new AssertionError(e); }
  }

  /** Calls a declared method by name and argument count (static when o is a Class). */
  @SuppressWarnings("unchecked")
  static <T> T call(Object o, String name, Object... args) {
    Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
    for (Method mt : c.getDeclaredMethods())
      if (mt.getName().equals(name) && mt.getParameterCount() == args.length)
        try { mt.setAccessible(true); return (T) mt.invoke(o instanceof Class ? null : o, args); }
        catch (InvocationTargetException e) { throw new RuntimeException(e.getCause()); }
        catch (IllegalAccessException e) { throw new AssertionError(e); }
    throw new AssertionError("no method " + name);
  }

  static byte menuId() { return get(m(), "menuId"); }
  static byte menuKind() { return get(m(), "menuKind"); }
  static Object lines() { return get(m(), "lines"); }
  static byte[][][] menus() { return get(m(), "menus"); }
  static long roster() { return Arrays.stream(Game.unitRoster).filter(Objects::nonNull).count(); }

  /** The strings that one paint of the canvas draws. */
  static List<String> painted() {
    List<String> out = new ArrayList<>();
    g().paint(new Graphics() {
      public void drawString(String s, int x, int y, int a) { out.add(s); }
      public void drawImage(Image i, int x, int y, int a) { }
      public void drawLine(int a, int b, int c, int d) { }
      public void drawRect(int a, int b, int c, int d) { }
      public void fillRect(int a, int b, int c, int d) { }
      public void setClip(int a, int b, int c, int d) { }
      public void fillArc(int a, int b, int c, int d, int e, int f) { }
      public void setColor(int c) { }
      public void setFont(Font f) { }
      public Font getFont() { return Font.getDefaultFont(); }
    });
    return out;
  }

  /** Past the logo and the opening question (yes) to the main menu. */
  static void boot() {
    start();
    key(FIRE);
    waitFor(() -> m() != null && lines() != null, 5000);
    key(LS);
  }

  /** Back to a clean main menu from any state: fresh menus, no events, hour time step. */
  static void mainMenu() {
    Game.state = 1;
    g().clearLevel();
    m().busy = false;
    call(m(), "initMenus");
    for (String f : new String[] {"lines", "pendingTexts", "pendingKinds", "eventTimes"}) set(m(), f, null);
    for (String f : new String[] {"menuKind", "missionId"}) set(m(), f, (byte) -1);
    set(m(), "menuStackSize", (byte) 0);
    set(m(), "timeStepIndex", (byte) 1);
    set(m(), "gameStarted", false);
  }

  /** New game from the main menu with its briefing dismissed: the game menu. */
  static void newGame() {
    mainMenu();
    key(LS);
    assertEquals(1, menuId());
    set(m(), "lines", null);
    set(m(), "menuKind", (byte) -1);
  }

  /** New game, briefing dismissed with the right soft key: the first battle. */
  static void firstBattle() {
    mainMenu();
    key(LS, RS);
    assertEquals(3, Game.state);
  }

  static Unit[] squad() { return g().unitsByKind[1]; }

  static Unit at(Unit u, int col, int row) {
    u.posX = col * 8 + 4;
    u.posY = row * 8 + 4;
    return u;
  }

  static Unit enemy(int kind, int col, int row) {
    Unit e = at(new Unit((byte) kind, 0, 0), col, row);
    g().addUnit(e, 2);
    return e;
  }

  /**
   * First battle with no enemies and a goal that never ends (type 1, no target); the squad at
   * tiles (2,2), (4,2), (6,2) of the open room of map 0 and the cursor held by the player.
   */
  static void isolate() {
    firstBattle();
    g().missionType = 1;
    g().missionTarget = null;
    g().unitsByKind[2] = null;
    for (int i = 0; i < 3; i++) at(squad()[i], 2 + 2 * i, 2);
    g().inputMode = 3;
  }

  /** Fire on the soldier: the order bar opens with it selected, choosing a target. */
  static void select(Unit u) {
    g().moveCursorTo(u.posX / 8, u.posY / 8);
    key(FIRE);
    assertTrue(g().inActionMode && g().hasTarget && u.selected);
  }
}
