/*
 * Starts the MIDlet without booting and checks that one FIRE drops the logo and shows the opening
 * question (menuKind 8), and that LS turns sound and music on and reaches menu 0.
 */
import org.junit.*;
import static org.junit.Assert.*;

public class StartTest extends GameHarness {
  @BeforeClass public static void up() { start(); }

  @Test public void keySkipsLogoThenOpeningQuestionYes() {
    assertNotNull(get(Game.class, "logoImage"));
    assertNull(m());
    SoundManager.soundOn = MenuScreen.musicOn = false;
    key(FIRE);
    assertNull(get(Game.class, "logoImage"));
    assertNotNull(m());
    assertEquals(1, Game.state);
    assertNotNull(lines());
    assertEquals(8, menuKind());
    key(LS);
    assertTrue(SoundManager.soundOn && MenuScreen.musicOn);
    assertNull(lines());
    assertEquals(0, menuId());
  }
}
