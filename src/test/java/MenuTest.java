/*
 * Boots the game once for the whole class, then checks main-menu behaviour by resetting to a clean
 * main menu in each test, pressing keys and reading the menu's private fields by reflection. The
 * tests cover answering the opening sound question with no, moving the cursor through the items,
 * entering and leaving submenus, starting a new game with FIRE, and toggling each setting.
 */
import java.util.function.BooleanSupplier;
import org.junit.*;
import static org.junit.Assert.*;

public class MenuTest extends GameHarness {
  @BeforeClass public static void up() { boot(); }

  static byte cursor() { return get(m(), "cursor"); }

  @Test public void openingQuestionNo() {
    // Setting lines and menuKind 8 puts the menu back on the opening question, so the right soft
    // key answers it.
    mainMenu();
    set(m(), "lines", new String[] {"?"});
    set(m(), "menuKind", (byte) 8);
    key(RS);
    assertFalse(SoundManager.soundOn || MenuScreen.musicOn);
    assertNull(lines());
    // Both flags are restored because every test shares one static game.
    SoundManager.soundOn = MenuScreen.musicOn = true;
  }

  @Test public void mainMenuItems() {
    mainMenu();
    key(UP);
    assertEquals(0, cursor());
    // Seven presses overshoot the last item, and the cursor stops at 5 rather than wrapping.
    for (int i = 0; i < 7; i++) key(DOWN);
    assertEquals(5, cursor());
    key(UP);
    assertEquals(4, cursor());
    for (int item = 1; item <= 3; item++) {   // Training, Load game, Settings
      mainMenu();
      for (int i = 0; i < item; i++) key(DOWN);
      key(FIRE);
      // Item n opens menu n + 1, and the right soft key returns to menu 0.
      assertEquals(item + 1, menuId());
      key(RS);
      assertEquals(0, menuId());
    }
    mainMenu();
    key(DOWN, DOWN, DOWN, DOWN, FIRE);   // About
    assertNotNull(lines());
    assertEquals(4, menuKind());
    key(FIRE, DOWN, FIRE);   // Exit asks, no returns
    assertEquals(7, menuKind());
    key(RS);
    assertNull(lines());
    assertTrue(g().running);
  }

  @Test public void fireOnNewGameStartsIt() {
    mainMenu();
    key(FIRE);
    assertTrue(get(m(), "gameStarted"));
    assertEquals(1, menuId());
    assertEquals(3, roster());
  }

  @Test public void settingsToggle() {
    mainMenu();
    key(DOWN, DOWN, DOWN, FIRE);
    assertEquals(4, menuId());
    String[] texts = get(m(), "texts");
    BooleanSupplier[] flags = {() -> SoundManager.soundOn, () -> MenuScreen.musicOn, () -> g().statusVisible, () -> g().paused};
    for (int i = 0; i < 4; i++) {
      boolean was = flags[i].getAsBoolean();
      key(LS);
      assertEquals(!was, flags[i].getAsBoolean());
      // The label index depends on the flag's value before the toggle: 27 when it was on and 26
      // when it was off.
      assertTrue(painted().contains(texts[menus()[4][i][0]] + " " + texts[was ? 27 : 26]));
      key(DOWN);
    }
  }
}
