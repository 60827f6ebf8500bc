/*
 * Checks that confirming exit from the main menu clears Game.running and lets the thread running
 * Game.run finish within two seconds.
 */
import java.util.Arrays;
import org.junit.*;
import static org.junit.Assert.*;

public class ExitTest extends GameHarness {
  @BeforeClass public static void up() { boot(); }

  @Test public void exitYesEndsTheMidlet() throws Exception {
    Thread loop = Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
        .anyMatch(f -> f.getClassName().equals("Game") && f.getMethodName().equals("run"))).findFirst().get();
    for (int i = 0; i < 5; i++) key(DOWN);
    key(LS);
    assertEquals(7, menuKind());
    key(LS);
    assertFalse(g().running);
    loop.join(2000);
    assertFalse(loop.isAlive());
  }
}
