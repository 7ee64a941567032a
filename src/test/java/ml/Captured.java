/*
 * Redirects both System.out and System.err into a single in-memory buffer while the given code
 * runs, then returns everything it printed as one string.
 */
package ml;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a piece of code and hands back what it printed to System.out and System.err. */
public final class Captured {

  public interface Code {
    void run() throws Exception;
  }

  public static String output(Code code) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush is on so that output from println reaches the buffer at once.
    PrintStream capture = new PrintStream(bytes, true);
    System.setOut(capture);
    System.setErr(capture);
    try {
      code.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return bytes.toString();
  }
}
