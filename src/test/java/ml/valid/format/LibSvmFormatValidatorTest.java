/*
 * Tests the LIBSVM-format validator: the shipped data file gives no "ILL" report, while a file
 * with a line of another length, and a missing file, both validate false.
 */
package ml.valid.format;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import ml.Captured;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibSvmFormatValidatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void theShippedFileIsValid() throws Exception {
    String out = Captured.output(() -> LibSvmFormatValidator.main(new String[0]));
    assertFalse(out, out.contains("ILL"));
  }

  @Test
  public void aLineOfAnotherLengthIsPrinted() throws Exception {
    File file = tmp.newFile("bad.libsvm");
    Files.write(file.toPath(), "1 1:0.5 2:0.1\n0 1:0.2 2:0.3\n1 1:0.4\n".getBytes());
    final boolean[] valid = new boolean[2];
    String out = Captured.output(() -> {
      valid[0] = new LibSvmFormatValidator().validate(file.getPath());
      // A file that does not exist must also return false rather than throw.
      valid[1] = new LibSvmFormatValidator().validate(tmp.getRoot() + "/missing.libsvm");
    });
    assertTrue(out, out.contains("ILL at lines:\n 3\n"));
    assertFalse(valid[0] || valid[1]);
  }
}
