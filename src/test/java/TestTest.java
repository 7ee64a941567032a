/*
 * Checks that Test.main prints exactly "aaaaaaabbbbb", ignoring surrounding whitespace.
 */
import static org.junit.Assert.assertEquals;

import ml.Captured;

public class TestTest {

  @org.junit.Test
  public void mainPrintsTheStringGrouped() throws Exception {
    String out = Captured.output(() -> Test.main(new String[0]));
    assertEquals("aaaaaaabbbbb", out.trim());
  }
}
