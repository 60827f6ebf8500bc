/*
 * Exercises battle orders through the keypad. Each test isolates the squad in the open room,
 * selects a soldier with FIRE, picks an order (POUND steps through the special orders), moves the
 * cursor to a target, and confirms with FIRE and LS, then polls until the world shows the result.
 * Further tests check sight through walls, the fading of lost enemies, and enemy fire. sees treats
 * a soldier's cargo array as the list of enemies it currently sees.
 */
import java.util.Arrays;
import org.junit.*;
import static org.junit.Assert.*;

public class OrdersTest extends GameHarness {
  @BeforeClass public static void up() { boot(); }

  static boolean sees(Unit s, Unit e) { Unit[] c = s.cargo; return c != null && Arrays.asList(c).contains(e); }

  @Test public void moveOrder() {
    isolate();
    Unit s = squad()[0];
    select(s);
    g().moveCursorTo(3, 5);
    // FIRE sets the destination and the left soft key closes the order bar, so time runs and the
    // soldier walks there.
    key(FIRE, LS);
    waitFor(() -> s.posX / 8 == 3 && s.posY / 8 == 5, 5000);
  }

  @Test public void attackOrderKills() {
    isolate();
    Unit[] q = squad();
    // Stunning the other two soldiers leaves only q[0] able to fire, so the one kill counted below
    // must be its own.
    q[1].stun((short) 10000);
    q[2].stun((short) 10000);
    select(q[0]);
    Unit e = enemy(19, 2, 4);
    e.health = 1500;
    waitFor(() -> e.visible, 2000);
    g().moveCursorTo(2, 4);
    key(FIRE);
    // FIRE on a visible enemy sets order 1, the attack.
    assertEquals(1, (byte) get(q[0], "order"));
    key(LS);
    waitFor(() -> g().unitsByKind[4] != null, 8000);
    assertArrayEquals(new Unit[] {e}, g().unitsByKind[4]);
    assertNull(g().unitsByKind[2]);
    assertEquals(1, (short) get(q[0], "kills"));
  }

  @Test public void grenadeHitsAroundTheTile() {
    isolate();
    Unit s = at(squad()[0], 7, 3);   // the wall of column 9 hides the targets
    s.addSkill((byte) 18, (byte) 1, (byte) 1);
    select(s);
    // Columns 10 and 11 lie within the blast on tile 10 and each lose exactly 2500, while column
    // 13 is out of reach; chargesLeft 0 shows that the throw used up the grenade.
    Unit a = enemy(19, 10, 3), b = enemy(19, 11, 3), c = enemy(19, 13, 3);
    key(POUND);   // the throw order
    g().moveCursorTo(10, 3);
    key(FIRE, LS);
    waitFor(() -> a.health < a.maxHealth, 3000);
    assertEquals(a.maxHealth - 2500, a.health);
    assertEquals(b.maxHealth - 2500, b.health);
    assertEquals(c.maxHealth, c.health);
    assertEquals(0, (byte) get(s, "chargesLeft"));
  }

  @Test public void psionicTakesControl() {
    isolate();
    Unit s = squad()[0];
    // Changing the kind to 16 and calling prepare gives s the control order, one POUND away; a
    // controlled enemy joins the squad list and empties the enemy list.
    s.kind = 16;
    s.prepare();
    select(s);
    Unit e = enemy(19, 2, 4);
    waitFor(() -> e.visible, 2000);
    key(POUND);   // the control order
    g().moveCursorTo(2, 4);
    key(FIRE, LS);
    waitFor(() -> e.isActive, 3000);
    assertTrue(Arrays.asList(squad()).contains(e));
    assertNull(g().unitsByKind[2]);
  }

  @Test public void coverHalvesDamage() {
    isolate();
    Unit[] q = squad();
    select(q[0]);
    // Under cover, q[0] takes half of a 1000 hit, while q[1] takes the full 1000.
    key(POUND, FIRE);   // the cover order
    q[0].attack(null, 1000);
    q[1].attack(null, 1000);
    assertEquals(q[0].maxHealth - 500, q[0].health);
    assertEquals(q[1].maxHealth - 1000, q[1].health);
  }

  @Test public void medicHealsAnother() {
    isolate();
    Unit[] q = squad();
    q[0].addSkill((byte) 33, (byte) 1, (byte) 1);
    q[1].health = 1000;
    select(q[0]);
    // The heal adds half of the patient's maxHealth to its 1000.
    key(POUND, POUND);   // the medic order
    g().moveCursorTo(4, 2);
    key(FIRE, LS);
    waitFor(() -> q[1].health == 1000 + q[1].maxHealth / 2, 5000);
  }

  @Test public void stimPackHealsItself() {
    isolate();
    Unit s = squad()[0];
    s.addSkill((byte) 34, (byte) 1, (byte) 1);
    s.health = 1000;
    select(s);
    // FIRE right after choosing the stim order applies it at once, with no target and no LS, and
    // spends its charge.
    key(POUND, POUND, FIRE);
    assertEquals(1000 + s.maxHealth / 2, s.health);
    assertEquals(0, (byte) get(s, "chargesLeft"));
  }

  @Test public void scoutMarksWhatItSees() {
    isolate();
    // The scout skill marks an enemy two tiles below without any order being given.
    squad()[0].addSkill((byte) 38, (byte) 1, (byte) 0);
    select(squad()[0]);
    Unit e = enemy(19, 2, 4);
    waitFor(() -> e.marked, 2000);
  }

  @Test public void wallsBlockSightAndLostEnemiesFade() {
    isolate();
    Unit s = at(squad()[0], 7, 3);
    select(s);
    Unit e = enemy(19, 11, 3);   // 4 tiles away, behind the wall of column 9
    // The stun keeps the enemy in place: behind the wall it stays unseen for 400 ms, at column 5
    // in the open it is seen, and back at column 11 it drops from cargo.
    e.stun((short) 10000);
    assertFalse(poll(() -> sees(s, e) || e.visible, 400));
    at(e, 5, 3);
    waitFor(() -> sees(s, e) && e.visible, 1000);
    e.active = true;
    at(e, 11, 3);
    waitFor(() -> !sees(s, e), 1000);
    // With the timer at 5950 the enemy still stays while the bar is open, and it fades once LS
    // lets time run.
    e.timer = 5950;
    assertFalse(poll(() -> !e.active || !e.visible, 300));   // the bar is open: time stands still
    key(LS);
    waitFor(() -> !e.active && !e.visible, 2000);
  }

  @Test public void enemiesThatSeeTheSquadShoot() {
    isolate();
    Unit[] q = squad();
    select(q[0]);
    Unit e = enemy(19, 2, 4);
    e.health = 30000;
    // With the squad stunned and the enemy at 30000 health, any health the squad loses can only
    // come from the enemy's shots.
    for (Unit u : q) u.stun((short) 10000);
    waitFor(() -> e.visible, 1000);
    key(LS);
    waitFor(() -> e.active && Arrays.stream(q).anyMatch(u -> u.health < u.maxHealth), 6000);
  }
}
