/*
 * Tests the campaign layer run by the menu object from m(): the game clock and its step sizes,
 * squad editing, healing, recruits, events, region phases, skill rules, and saving and loading.
 * The menu's private fields are read and written by name. idle() stops the game loop and pushes
 * the event and day timers to Long.MAX_VALUE, so only tick() advances update(). skillBits is a
 * static table that the tests change, so it is copied once after boot and restored before each
 * test.
 */
import java.util.*;
import org.junit.*;
import static org.junit.Assert.*;

public class CampaignTest extends GameHarness {
  /**
   * An unchanged copy of the static skillBits table, taken once after boot.
   */
  static byte[][] bits0;

  @BeforeClass public static void up() { boot(); bits0 = copy(get(SmallMenu.class, "skillBits")); }

  /**
   * clone() of a 2D array copies only the outer array, so each row is cloned as well; otherwise
   * the restored table would share rows with the one the tests change.
   */
  static byte[][] copy(byte[][] a) {
    byte[][] c = a.clone();
    for (int i = 0; i < c.length; i++) c[i] = a[i].clone();
    return c;
  }

  @Before public void freshSkills() { set(SmallMenu.class, "skillBits", copy(bits0)); }

  static Calendar cal() { return get(m(), "calendar"); }
  static long now() { return cal().getTimeInMillis(); }
  static byte[] slots() { return get(m(), "slotStates"); }
  static long[] units() { return get(m(), "timeUnits"); }

  /** Game menu with the loop idle (state 0) and no random events: tick() drives update. */
  static void idle() {
    newGame();
    Game.state = 0;
    set(m(), "nextEventTime", Long.MAX_VALUE);
    set(m(), "nextDayTime", Long.MAX_VALUE);
  }

  /**
   * Setting nextTickTime to 0 makes the next update() call find a tick due.
   */
  static void tick() {
    set(m(), "nextTickTime", 0L);
    m().update();
  }

  /**
   * Calls the private isSkillAllowed with false as its second argument. Column 0 holds skill ids
   * below 32, column 1 holds ids from 32 (as id - 32), and column 2 holds weapons.
   */
  static boolean allowed(Unit u, int col, int id) { return call(SmallMenu.class, "isSkillAllowed", u, false, col, id); }

  @Test public void clockRunsByStep() {
    newGame();
    set(m(), "nextEventTime", Long.MAX_VALUE);
    long t0 = now();
    // Waits for two clock changes. The second must come more than 900 ms of real time after the
    // first, and its jump must equal timeUnits[1].
    waitFor(() -> now() != t0, 2000);
    long t1 = now(), real = System.currentTimeMillis();
    waitFor(() -> now() != t1, 2000);
    assertTrue(System.currentTimeMillis() - real > 900);
    assertEquals(units()[1], now() - t1);
    // Each STAR press moves timeStepIndex on from its starting value, through 2, then 0, then 1.
    for (int step : new int[] {2, 0, 1}) {
      key(STAR);
      assertEquals(step, (byte) get(m(), "timeStepIndex"));
    }
    key(STAR, DOWN, LS);   // day step, then the Attack selection (menu 6)
    assertEquals(6, menuId());
    long t2 = now();
    waitFor(() -> now() != t2, 2000);
    // While the Attack selection is open, the clock advances by timeUnits[0].
    assertEquals(units()[0], now() - t2);
  }

  @Test public void squadSkillsAndWeapon() {
    newGame();
    key(LS);
    assertEquals(5, menuId());
    assertEquals(roster(), menus()[5].length);
    key(LS);
    assertEquals(8, menuId());
    Unit u = Game.unitRoster[0];
    key(DOWN);
    int id = u.attribute(1);
    // Predicts the skill that LS picks next: ids run from 18 to 20, jump to 32, go up to 38 and
    // wrap to 18, skipping any id that is not allowed. From 20 the next candidate is 32, which is
    // entry 0 of column 1.
    do id = id >= 38 ? 18 : id == 20 ? 32 : id + 1; while (!allowed(u, id >= 32 ? 1 : 0, id >= 32 ? id - 32 : id));
    key(LS);
    assertEquals(id, u.attribute(1));
    key(DOWN);
    for (int i = 0; i < 2; i++) {
      int w = u.weapon;
      // Weapons cycle modulo 4 through those allowed in column 2; two presses check the
      // wrap-around.
      do w = (w + 1) % 4; while (!allowed(u, 2, w));
      key(LS);
      assertEquals(w, u.weapon);
    }
  }

  @Test public void healingAndRecruits() {
    idle();
    Unit u = Game.unitRoster[0];
    u.health = (short) (u.maxHealth - 10);
    tick();
    // One tick heals maxHealth / 1080 by integer division; after two more ticks health has reached
    // maxHealth and goes no higher.
    assertEquals(u.maxHealth - 10 + u.maxHealth / 1080, u.health);
    tick();
    tick();
    assertEquals(u.maxHealth, u.health);
    // Runs the month rollover twice: with room in the roster a recruit is added, and with the
    // roster filled to 15 its size stays at 15.
    for (int full = 0; full < 2; full++) {
      if (full == 1) for (int i = 4; i < 15; i++) Game.unitRoster[i] = new Unit((byte) 15, -1, -1);
      long before = roster();
      // Half an hour before the month ends; with nextDayTime forced to 0, the tick runs the day
      // change, which must land on the 1st.
      cal().set(2055, Calendar.MARCH, 31, 23, 30);
      set(m(), "nextDayTime", 0L);
      set(m(), "lines", null);
      tick();
      assertEquals(1, cal().get(Calendar.DAY_OF_MONTH));
      assertEquals(full == 0 ? before + 1 : 15, roster());
    }
  }

  @Test public void attackEventExpiresAfter30Days() {
    idle();
    byte[] s = slots();
    // Every slot is set to 3 except slots 4 and 7, which are set to 1. Adding an event with
    // argument 6 then puts a row starting with 21 at index 2 of menu 1.
    Arrays.fill(s, (byte) 3);
    s[4] = s[7] = 1;
    call(m(), "addEvent", (byte) 6);
    assertEquals(21, menus()[1][2][0]);
    // The event is due 30 * timeUnits[2] after it is added. One timeUnits[1] step earlier it is
    // still listed; 1 ms after it, menu 10 becomes null, the row starting with 21 leaves menu 1,
    // and slots 4 and 7 read 3 and 1.
    long due = now() + 30 * units()[2];
    cal().setTimeInMillis(due - units()[1]);
    tick();
    assertEquals(1, menus()[10].length);
    cal().setTimeInMillis(due + 1);
    tick();
    assertNull(menus()[10]);
    assertEquals(3, s[4]);
    assertEquals(1, s[7]);
    assertTrue(Arrays.stream(menus()[1]).noneMatch(r -> r[0] == 21));
  }

  @Test public void tenOwnedRegionsStartPhaseTwo() {
    idle();
    byte[] s = slots();
    Arrays.fill(s, (byte) 3);
    // Nine slots are set to 1 in phase 1. Handling the action for mission 12 sets slot 12 to 1,
    // the tenth such slot, which moves phase to 2 and queues message 14.
    Arrays.fill(s, 0, 9, (byte) 1);
    set(m(), "phase", 1);
    set(m(), "missionId", (byte) 12);
    m().handleAction(false, (byte) 1);
    assertEquals(1, s[12]);
    assertEquals(2, (int) get(m(), "phase"));
    String[] messages = get(m(), "messages");
    assertTrue(Arrays.asList((String[]) get(m(), "pendingTexts")).contains(messages[14]));
  }

  @Test public void newSkillsAnnouncedOnce() {
    idle();
    byte[] s = slots();
    Arrays.fill(s, (byte) 3);
    s[0] = 1;
    // pendingTexts is cleared before each win, so only texts from that win are seen; the skill 38
    // announcement must follow the first win and not the second.
    for (int win = 1; win <= 2; win++) {
      set(m(), "lines", null);
      set(m(), "pendingTexts", null);
      set(m(), "missionId", (byte) win);
      m().handleAction(false, (byte) 1);
      String[] queued = get(m(), "pendingTexts");
      boolean told = queued != null && Arrays.stream(queued).anyMatch(t -> t.contains(Unit.skillName(38)));
      assertEquals(win == 1, told);   // unlocked at 2 owned regions
    }
  }

  /**
   * Joins a soldier's saved fields into one string, so a unit before saving and after loading can
   * be compared with assertEquals.
   */
  static String desc(Unit u) {
    return u.kind + "," + u.nameCode + "," + u.level + "," + u.health + "," + u.maxHealth + "," + u.attribute(0) + ","
        + u.attribute(1) + "," + get(u, "charges") + "," + u.weapon + "," + get(u, "kills");
  }

  @Test public void saveAndLoad() {
    newGame();
    set(m(), "nextEventTime", Long.MAX_VALUE);
    call(m(), "addEvent", (byte) 6);
    Unit u = Game.unitRoster[0];
    u.level = 3;
    u.health = 1234;
    u.weapon = 2;
    u.addSkill((byte) 5, (byte) 0, (byte) 0);
    u.addSkill((byte) 34, (byte) 1, (byte) 2);
    byte[] s = slots();
    Arrays.fill(s, (byte) 3);
    s[1] = s[2] = 1;
    s[3] = 2;
    // Copied before play continues, because s is the live array that the later changes overwrite.
    byte[] savedSlots = s.clone();
    key(DOWN, DOWN, DOWN, LS);   // Squad, Attack, Events, Save game: the clock stops here
    assertEquals(7, menuId());
    cal().set(2054, Calendar.FEBRUARY, 3, 4, 5);
    long saved = now();
    List<String> team = new ArrayList<>();
    for (int i = 0; i < 3; i++) team.add(desc(Game.unitRoster[i]));
    key(FIRE);
    String[][] slot = get(m(), "saveSlots");
    // The slot label shows the date as 3.2. 2054 / 04:05: day and month without padding, hours and
    // minutes padded to two digits.
    assertEquals("3.2. 2054 / 04:05", slot[0][0]);
    assertEquals("2, 1, 21", slot[0][1]);
    key(RS);   // play on: later date, other squad and regions, one more event, then quit
    cal().setTimeInMillis(saved + 5 * units()[2]);
    u.health = 99;
    u.level = 0;
    Game.unitRoster[3] = new Unit((byte) 16, -1, -1);
    s[1] = 3;
    call(m(), "addEvent", (byte) 6);
    key(DOWN, DOWN, LS, LS);
    assertEquals(0, menuId());
    set(m(), "nextTickTime", Long.MAX_VALUE);
    long later = now();
    assertFalse((boolean) call(m(), "loadGame", 2));   // an empty slot changes nothing
    assertEquals(later, now());
    key(DOWN, DOWN, FIRE, FIRE);   // Load game, slot 1
    assertEquals(1, menuId());
    // Loading must restore the time, the slots, the three-soldier roster with its fields, and the
    // one event saved, dropping the event added after the save.
    assertEquals(saved, now());
    assertArrayEquals(savedSlots, slots());
    assertEquals(3, roster());
    for (int i = 0; i < 3; i++) assertEquals(team.get(i), desc(Game.unitRoster[i]));
    assertEquals(1, menus()[10].length);
    assertEquals(1, Arrays.stream(menus()[1]).filter(r -> r[0] == 21).count());
  }

  @Test public void quitToMainMenuThenNewGame() {
    newGame();
    // Quit is the fifth entry while no event exists; once an event is added, an Events entry
    // pushes it one place lower, hence the extra DOWN below.
    key(DOWN, DOWN, DOWN, DOWN, LS);
    assertEquals(6, menuKind());
    key(LS);
    assertEquals(0, menuId());
    assertFalse(get(m(), "gameStarted"));
    newGame();
    call(m(), "addEvent", (byte) 6);
    key(DOWN, DOWN, DOWN, DOWN, DOWN, LS, LS);   // Quit (after Events) and yes
    key(LS);   // New game: a fresh campaign has no events of the old one
    assertNull(menus()[10]);
    assertTrue(Arrays.stream(menus()[1]).noneMatch(r -> r[0] == 21));
  }

  @Test public void skillRules() {
    byte[][] bits = get(SmallMenu.class, "skillBits");
    Unit u = new Unit((byte) 15, -1, -1);
    // {bits, kind, level, slot 1?, expected}: 128 unlocked, 8 slot 1, 16/32/64 tiers 15/16/17, low 3 bits level
    int[][] cases = {{0x70, 15, 0, 0, 0}, {0xF0, 15, 0, 0, 1}, {0xF0, 15, 0, 1, 0}, {0xF8, 15, 0, 1, 1}, {0xF8, 15, 0, 0, 0},
        {0x90, 16, 0, 0, 0}, {0x90, 15, 0, 0, 1}, {0xF2, 15, 1, 0, 0}, {0xF2, 15, 2, 0, 1}};
    // Only skillBits[0][0] is rewritten for each case. For example, 0xF8 allows slot 1 for a level
    // 0 kind 15 but refuses the other slot. 0xF2 has 2 in its low bits, so it is refused at level
    // 1 and allowed at level 2.
    for (int[] c : cases) {
      bits[0][0] = (byte) c[0];
      u.kind = (byte) c[1];
      u.level = (byte) c[2];
      assertEquals(Arrays.toString(c), c[4] == 1, (boolean) call(SmallMenu.class, "isSkillAllowed", u, c[3] == 0, 0, 0));
    }
  }

  @Test public void recruitTierChoice() {
    idle();
    byte[] s = slots();
    set(m(), "phase", 1);
    // {kinds of the three soldiers, owned regions, expected recruit}
    int[][] cases = {{15, 16, 17, 1, 15}, {15, 15, 17, 4, 16}, {15, 16, 16, 5, 17}};
    // Owned regions are the slots set to 1. In phase 1, spawnUnit gives kind 15 with one region
    // even when a kind 17 is in the squad, kind 16 with four and kind 17 with five.
    for (int[] c : cases) {
      Arrays.fill(s, (byte) 3);
      Arrays.fill(s, 0, c[3], (byte) 1);
      for (int i = 0; i < 3; i++) Game.unitRoster[i].kind = (byte) c[i];
      cal().set(2055, Calendar.JANUARY, 1, 10, 0);
      set(m(), "nextDayTime", 0L);
      call(m(), "spawnUnit");
      assertEquals(c[4], Game.unitRoster[3].kind);
      // Cleared so the next case again has index 3 free for its recruit.
      Game.unitRoster[3] = null;
    }
  }
}
