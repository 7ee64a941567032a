/*
 * Signals that a learner could not be built, such as an unknown id.
 */
package ml.active;

public class CreationException extends Exception {
  public CreationException(String msg)  {
    super(msg);
  }

  public CreationException()  {
    super();
  }
}
