/*
 * Drives battle-screen behaviour through the shared harness. Each test reaches its starting point
 * through simulated key presses or by writing fields directly, then checks the static and instance
 * state of Game. All tests share the one game booted in up(), so each begins by resetting through
 * mainMenu(), isolate(), firstBattle() or newGame(). Private fields and methods are reached by
 * name with get, set and call, so renaming them breaks these tests only when they run.
 */
import java.util.*;
import org.junit.*;
import static org.junit.Assert.*;

public class BattleTest extends GameHarness {
  @BeforeClass public static void up() { boot(); }

  /**
   * Reads the private marqueeIndex byte; hintsFollowTheStep checks that it moves between 0, 1 and
   * 2 as the player's step changes.
   */
  static byte marquee() { return get(g(), "marqueeIndex"); }

  @Test public void newGameBriefingThenFirstBattle() {
    mainMenu();
    key(LS);
    Game.unitRoster[3] = new Unit((byte) 15, -1, -1);   // a fourth soldier: the first mission still takes three
    key(RS);
    // After the right soft key the battle runs in state 3 with three soldiers, all taken from the
    // roster, so one roster entry must be left out.
    assertEquals(3, Game.state);
    assertEquals(3, squad().length);
    assertTrue(Arrays.asList(Game.unitRoster).containsAll(Arrays.asList(squad())));
    assertNotNull(g().unitsByKind[2]);
    assertNotNull(Game.map);
  }

  /** A 2 by 2 map with its start point in a corner: three free tiles for four more soldiers. */
  @Test(timeout = 10000) public void squadPlacedAroundACrampedStart() throws Exception {
    mainMenu();
    // State 0 keeps the loop idle, so readLevelUnits runs on the test thread alone.
    Game.state = 0;
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream level = new java.io.DataOutputStream(bytes);
    level.write(new byte[] {0, 0, 2, 0, 2, 0, 0, 0, 0, 0, 1, 90, 0, 4, 0, 4});   // mission 0, tiles, start (4, 4)
    Unit[] party = new Unit[5];
    for (int i = 0; i < party.length; i++) party[i] = new Unit((byte) 15, -1, -1);
    // The stream is fed to readLevelUnits with a five-soldier party; the call must return true and
    // make all five the squad.
    assertTrue((boolean) call(g(), "readLevelUnits", new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), party, null, true));
    assertEquals(5, squad().length);
    Set<Integer> tiles = new HashSet<>();
    // Turns each pixel position into a tile index on the 2 by 2 grid at 8 px per tile; for example
    // (8, 0) gives 1 * 2 + 0 = 2.
    for (Unit u : party) tiles.add(u.posX / 8 * 2 + u.posY / 8);
    assertEquals(4, tiles.size());   // each free tile taken, the last soldier on the start point
  }

  @Test public void battleKeys() {
    isolate();
    Unit[] s = squad();
    g().moveCursorTo(4, 5);
    // Each row holds a key, then the column and row expected after it, starting from the cursor at
    // (4, 5); each arrow moves one cell.
    int[][] moves = {{RIGHT, 5, 5}, {LEFT, 4, 5}, {UP, 4, 4}, {DOWN, 4, 5}};
    for (int[] mv : moves) {
      key(mv[0]);
      assertEquals(mv[1], Game.map.selCol);
      assertEquals(mv[2], Game.map.selRow);
    }
    int base = Game.map.rows * 8;   // a screen point 14 or 15 px into its 16 px box picks a cell too
    // With base = rows * 8 as the x offset, x = base + 14 falls in column 1 and base + 15 in
    // column 2, while y 8 and 9 both stay in row 0.
    Game.map.setSelection(base + 14, 8, true);
    assertEquals(1, Game.map.selCol);
    assertEquals(0, Game.map.selRow);
    Game.map.setSelection(base + 15, 9, true);
    assertEquals(2, Game.map.selCol);
    assertEquals(0, Game.map.selRow);
    select(s[0]);
    // After a unit is selected, the first press of key 49 leaves hasTarget false and the second
    // sets it.
    key(49);
    assertFalse(g().hasTarget);
    key(49);
    assertTrue(g().hasTarget);
    key(49);   // back to the bar
    // selectedUnit wraps modulo the squad size of three, so right from index 2 goes to 0, and left
    // undoes the step.
    int first = get(g(), "selectedUnit");
    key(RIGHT);
    assertEquals((first + 1) % 3, (int) get(g(), "selectedUnit"));
    key(LEFT);
    assertEquals(first, (int) get(g(), "selectedUnit"));
    boolean was = s[first].selected;
    key(FIRE);
    assertEquals(!was, s[first].selected);
    // The first POUND sets statusPageDeadline to something other than -1, with 0 in statusBits
    // above bit 10; the second POUND raises that value to 1.
    key(POUND);
    assertNotEquals(-1L, (long) get(g(), "statusPageDeadline"));
    assertEquals(0, s[first].statusBits() >> 10);
    key(POUND);
    assertEquals(1, s[first].statusBits() >> 10);
    // LS leaves action mode; key 48 then turns mapMode on and off again.
    key(LS);
    assertFalse(g().inActionMode);
    key(48);
    assertTrue(g().mapMode);
    key(48);
    assertFalse(g().mapMode);
    set(g(), "focusUnit", s[0]);
    // Starting with focus on s[0], POUND moves it to s[1], and STAR moves it back to s[0] and then
    // wraps to s[2]. The two keys step through the squad in opposite directions.
    Unit[] focus = {s[1], s[0], s[2]};
    int[] keys = {POUND, STAR, STAR};
    for (int i = 0; i < 3; i++) {
      key(keys[i]);
      assertSame(focus[i], get(g(), "focusUnit"));
    }
  }

  @Test public void hintsFollowTheStep() {
    isolate();
    // As the two painted() checks show, statusVisible decides whether the hint text reaches the
    // frame; dirty forces a repaint before each check.
    g().statusVisible = true;
    assertEquals(0, marquee());
    select(squad()[0]);
    // Selecting a unit shows hint 2, key 49 switches to hint 1, and LS clears it to 0.
    assertEquals(2, marquee());
    key(49);
    assertEquals(1, marquee());
    String[] ui = get(Game.class, "uiStrings");
    g().dirty = true;
    assertTrue(painted().contains(ui[1]));
    g().statusVisible = false;
    g().dirty = true;
    assertFalse(painted().contains(ui[1]));
    key(LS);
    assertEquals(0, marquee());
    key(LS);   // the bar opened with the left soft key
    // The reopened bar shows hint 2 only while a target is still held, otherwise 1.
    assertEquals(g().hasTarget ? 2 : 1, marquee());
  }

  @Test public void cheatCodes() {
    isolate();
    select(squad()[0]);
    // Both enemies are of kind 19: the one near the squad must turn visible within two seconds,
    // and the one at (14, 14) stays hidden.
    Unit near = enemy(19, 2, 4), far = enemy(19, 14, 14);
    waitFor(() -> near.visible, 2000);
    assertFalse(far.visible);
    set(g(), "missionCheckTime", Long.MAX_VALUE);
    int[][] codes = get(Game.class, "cheatCodes");
    // Codes 0, 1, 3 and 4 are toggles: entering one twice first sets and then clears its flag.
    for (int i : new int[] {0, 1, 3, 4}) {
      key(codes[i]);
      assertTrue(Game.cheatFlags[i]);
      key(codes[i]);
      assertFalse(Game.cheatFlags[i]);
    }
    // Code 2 is not a toggle; after it, only the far, unseen enemy is left in unitsByKind[2].
    key(codes[2]);
    assertArrayEquals(new Unit[] {far}, g().unitsByKind[2]);
  }

  @Test public void pauseResumeAndAbort() {
    firstBattle();
    // RS in battle opens menu 9 in state 1, FIRE resumes to state 3, and RS, DOWN, FIRE then
    // reaches the kind 5 confirmation.
    key(RS);
    assertEquals(1, Game.state);
    assertEquals(9, menuId());
    key(FIRE);
    assertEquals(3, Game.state);
    key(RS, DOWN, FIRE);
    assertEquals(5, menuKind());
    key(LS);   // yes: the first mission is lost, back to the main menu
    assertEquals(0, menuId());
    assertFalse(get(m(), "gameStarted"));
  }

  @Test public void abortAnsweredNoReturnsToBattle() {
    firstBattle();
    // Repeated six times; each "no" answer (RS) must bring the battle back to state 3.
    for (int i = 0; i < 6; i++) {
      key(RS, DOWN, FIRE);
      assertEquals(5, menuKind());
      key(RS);
      assertEquals(3, Game.state);
    }
  }

  @Test public void attackFromGameMenu() {
    newGame();
    key(DOWN, LS);
    assertEquals(6, menuId());
    // The two picks mark the first two roster soldiers, and LS starts the battle with exactly
    // those two.
    key(FIRE, DOWN, FIRE, LS);
    assertEquals(3, Game.state);
    assertArrayEquals(new Unit[] {Game.unitRoster[0], Game.unitRoster[1]}, squad());
  }

  @Test public void answerAnEvent() {
    newGame();
    byte[] s = get(m(), "slotStates");
    // Slot 0 is set to 1 before events with arguments 4 and 6 are added, and both then appear in
    // menu 10.
    s[0] = 1;
    call(m(), "addEvent", (byte) 4);
    call(m(), "addEvent", (byte) 6);
    key(DOWN, DOWN, LS);
    assertEquals(10, menuId());
    key(DOWN, LS);   // the second event
    assertEquals(11, menuId());
    key(FIRE, LS);
    assertEquals(3, Game.state);
    assertArrayEquals(new Unit[] {Game.unitRoster[0]}, squad());
    assertTrue((byte) get(m(), "missionId") < 0);   // defence of an owned region
    // Clearing missionType and the kind 2 units, calling checkMissionComplete and moving
    // missionEndTime back to 1 lets the loop return to state 1 within two seconds.
    g().missionType = 0;
    g().unitsByKind[2] = null;
    g().checkMissionComplete(null, null);
    set(g(), "missionEndTime", 1L);
    waitFor(() -> Game.state == 1, 2000);
    assertEquals(1, menus()[10].length);   // the answered event is gone, the other stays
    // The row that remains carries 4 at index 2, which is the event added first.
    assertEquals(4, menus()[10][0][2]);
  }

  @Test public void trainingBattles() {
    // For training entry k this gives the expected enemy kinds and squad size; for example, entry
    // 1 has three kind 18 enemies against three soldiers.
    int[][] foes = {{21}, {18, 18, 18}, {19}, {19, 19}};
    int[] team = {2, 3, 2, 2};
    for (int k = 0; k < 4; k++) {
      mainMenu();
      key(DOWN, LS);
      // Steps down k times to training entry k, whose menu kind must be 10 + k.
      for (int i = 0; i < k; i++) key(DOWN);
      key(LS);
      assertEquals(10 + k, menuKind());
      key(FIRE);
      assertEquals(3, Game.state);
      assertEquals(16, Game.map.cols);   // tutorials level 0
      assertEquals(team[k], squad().length);
      assertArrayEquals(foes[k], Arrays.stream(g().unitsByKind[2]).mapToInt(u -> u.kind).toArray());
    }
  }
}
