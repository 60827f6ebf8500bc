/*
 * Tests mission outcomes and related battle rules by calling Game methods directly and reading
 * private results by reflection. The tests drive checkMissionComplete through each mission type
 * and check a survivor pickup, a won attack returning to the menu, level-index parsing and map
 * rotation, segment intersection, and which fallen units end up in list 4.
 */
import java.util.Arrays;
import org.junit.*;
import static org.junit.Assert.*;

public class MissionTest extends GameHarness {
  @BeforeClass public static void up() { boot(); }

  /** A fresh check with the loop idle; true when the mission is won. */
  static boolean ends(Unit removed, short[] object) {
    set(g(), "missionEndTime", -1L);
    return g().checkMissionComplete(removed, object);
  }

  static byte result() { return get(g(), "missionResult"); }

  @Test public void missionGoals() {
    isolate();
    Game.state = 0;
    Unit s = squad()[0];
    g().missionType = 0;
    // Type 0 counts as won when the only enemy left is kind 22; adding a kind 19 enemy below
    // blocks the win.
    g().unitsByKind[2] = new Unit[] {new Unit((byte) 22, 0, 0)};
    assertTrue(ends(null, null));
    assertEquals(1, result());
    // A win schedules the end two seconds ahead, and the bound 1900 < left <= 2000 allows for time
    // passing between the call and this read.
    long left = (long) get(g(), "missionEndTime") - System.currentTimeMillis();
    assertTrue(left > 1900 && left <= 2000);
    g().addUnit(new Unit((byte) 19, 0, 0), 2);
    assertFalse(ends(null, null));
    g().missionType = 1;
    // Type 1 is won when the removed unit is the target, or when the object's entries 1 and 2
    // equal the crate's position 5,6; removing a squad member or an object at 5,7 does not win.
    Unit target = new Unit((byte) 22, 40, 40), crate = new Unit((byte) 0, 5, 6);
    g().missionTarget = target;
    assertFalse(ends(s, null));
    assertTrue(ends(target, null));
    g().missionTarget = crate;
    assertFalse(ends(null, new short[] {0, 5, 7}));
    assertTrue(ends(null, new short[] {0, 5, 6}));
    g().missionType = 2;
    // Type 2 is won only while a soldier inside targetArea has stateFlag -2, the value a pickup
    // sets in the next test; moving that soldier to tile (6,6) loses the win.
    g().targetArea = new short[] {1, 1, 3, 3};
    assertFalse(ends(null, null));
    s.stateFlag = -2;
    assertTrue(ends(null, null));
    at(s, 6, 6);
    assertFalse(ends(null, null));
    g().missionType = 3;
    // Type 3 requires a soldier to enter spyArea first, which sets its stateFlag to -2, and then
    // reach the target area; standing in the target area beforehand does not count.
    g().spyArea = new short[] {5, 5, 6, 6};
    s.stateFlag = 0;
    at(s, 2, 2);
    assertFalse(ends(null, null));   // the spy area comes first
    at(s, 6, 6);
    assertFalse(ends(null, null));
    assertEquals(-2, s.stateFlag);
    at(s, 2, 2);
    assertTrue(ends(null, null));
    // With no squad left the check returns false and sets missionResult to 2, a loss.
    g().unitsByKind[1] = null;
    assertFalse(ends(null, null));
    assertEquals(2, result());
  }

  @Test public void soldierPicksUpAndCarriesTheSurvivor() {
    isolate();
    Game.state = 0;
    Unit s = squad()[0], other = squad()[1];
    g().missionType = 2;
    // The survivor is 6 px from s and 10 px from the other soldier, so only s picks it up; after s
    // moves 16 px, its next update pulls the survivor onto its position.
    Unit survivor = new Unit((byte) 15, s.posX + 6, s.posY);
    g().missionTarget = survivor;
    other.update(false, (short) 1, (short) 1);   // 10 px away
    assertEquals(0, other.stateFlag);
    s.update(false, (short) 1, (short) 0);
    assertEquals(-2, s.stateFlag);
    s.posX += 16;
    s.update(false, (short) 1, (short) 0);
    assertEquals(s.posX, survivor.posX);
    assertEquals(s.posY, survivor.posY);
  }

  @Test public void wonAttackReachesTheMenu() {
    firstBattle();
    // The test takes the first slot in state 3 as the current mission; after the win, that slot's
    // state reads 1.
    byte[] slots = get(m(), "slotStates");
    int free = 0;
    while (slots[free] != 3) free++;
    set(m(), "missionId", (byte) free);
    Unit fallen = squad()[0];
    // The lethal hit before removal means the win also drops this soldier from unitRoster, leaving
    // 2 of 3.
    fallen.attack(null, 99999);
    g().removeUnit(fallen);
    g().missionType = 0;
    g().unitsByKind[2] = null;
    g().checkMissionComplete(null, null);
    // Right after the win the state is still 3, and it turns to 1, the menu, within four seconds.
    assertEquals(3, Game.state);
    waitFor(() -> Game.state == 1, 4000);
    assertEquals(1, slots[free]);
    assertFalse(Arrays.asList(Game.unitRoster).contains(fallen));
    assertEquals(2, roster());
  }

  @Test public void levelPacksAndMapRotation() {
    g().loadLevelIndex(false);
    byte[][] levels = Game.levelIndex;
    byte[] types = {1, 0, 0, 0, 0, 6, 6, 6, 6, 3, 4, 5};
    assertEquals(types.length, levels.length);
    for (int i = 0; i < types.length; i++) {
      assertEquals(types[i], levels[i][0]);
      assertEquals(8, levels[i][4]);   // spawn points: the mission data was skipped
    }
    int[] picks = new int[5];
    // Map type 0 appears in index entries 1 to 4, so findMap(0) cycles through those four maps.
    for (int i = 0; i < 5; i++) picks[i] = call(SmallMenu.class, "findMap", (byte) 0);
    assertArrayEquals(new int[] {1, 2, 3, 4, 1}, picks);   // a used map waits three picks
  }

  @Test public void segmentsIntersect() {
    // The diagonals of a 10-by-10 square cross at (5,5).
    assertTrue(Game.linesIntersect(0, 0, 10, 10, 0, 10, 10, 0));
    assertFalse(Game.linesIntersect(0, 0, 10, 0, 0, 5, 10, 5));   // parallel
    assertFalse(Game.linesIntersect(0, 0, 10, 10, 20, 0, 30, -10));   // the lines cross, not the segments
  }

  @Test public void theFallenLeaveCorpsesButNotDronesOrCommanders() {
    isolate();
    Game.state = 0;
    Unit s = squad()[0], victim = squad()[1];
    Unit[] foes = {enemy(21, 10, 10), enemy(22, 11, 10), enemy(19, 12, 10)};
    // Each call passes s as the attacker and deals 30000 damage: kinds 21 and 22 vanish, while
    // kind 19 and the soldier go to list 4 in the order they fell.
    for (Unit u : new Unit[] {foes[0], foes[1], foes[2], victim}) call(Unit.class, "strike", s, u, 30000);
    assertNull(g().unitsByKind[2]);
    assertArrayEquals(new Unit[] {foes[2], victim}, g().unitsByKind[4]);
    assertFalse(Arrays.asList(Game.unitRoster).contains(victim));
  }
}
