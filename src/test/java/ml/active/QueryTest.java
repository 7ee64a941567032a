/*
 * Checks which pool index each ml.active learner picks. Every learner is set up the same way, with
 * fixed SVM options and two labelled points (0,0) and (4,4), and then queries a three-point pool
 * whose expected answer comes from geometry. It also checks that SELF_CONF leaves the training set
 * and model as they were, and that options the SVM rejects surface as a CreationException.
 */
package ml.active;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import weka.core.DataContainer;

/** Each learner's query on a pool where the right answer is known (linear kernel). */
public class QueryTest {

  private static final double[][] LABELLED = {{0, 0}, {4, 4}};
  /** 0: nearest the margin x+y=4; 1: farthest from the labelled set. */
  private static final double[][] POOL = {{2, 2.1}, {10, 10}, {0, 0.5}};

  private static XSvmActiveLearner trained(XSvmActiveLearner learner) throws Exception {
    // The lambda answers every config key with the same option string.
    learner.init(key -> "-K 0 -C 10");
    // The first init sets the options and must come before this one, which trains on the labelled
    // set.
    learner.init(learner.create(LABELLED, new double[] {0, 1}));
    return learner;
  }

  private static DataContainer pool(XSvmActiveLearner learner) throws Exception {
    // The pool's labels are all zeros. They exist only because create needs a label array.
    return learner.create(POOL, new double[POOL.length]);
  }

  @Test
  public void simpleQueriesNearestTheMargin() throws Exception {
    XSvmActiveLearner learner = trained(new SIMPLE());
    assertEquals(0, learner.instanceToQuery(pool(learner)));
  }

  @Test
  public void kffQueriesFarthestFromTheLabelledSet() throws Exception {
    XSvmActiveLearner learner = trained(new KFF());
    assertEquals(1, learner.instanceToQuery(pool(learner)));
  }

  @Test
  public void selfConfLeavesTheLabelledSetAndTheModel() throws Exception {
    XSvmActiveLearner learner = trained(new SELF_CONF());
    DataContainer pool = pool(learner);
    // Confidence on a pool point before querying, compared after the query to show the model was
    // restored.
    double before = learner.getSvm().confindenceOnInstance(pool.getInstance(0));

    int query = learner.instanceToQuery(pool);

    assertTrue(query >= 0 && query < POOL.length);
    // The query may train on the pool internally, but the labelled set must still hold exactly its
    // two original points and labels.
    assertEquals(2, learner.m_trainingSet.size());
    assertArrayEquals(new double[] {0, 1}, new double[] {
        learner.m_trainingSet.getInstance(0).classValue(),
        learner.m_trainingSet.getInstance(1).classValue()}, 0);
    assertEquals(before, learner.getSvm().confindenceOnInstance(pool.getInstance(0)), 1e-9);
  }

  @Test
  public void balancedQueriesOneOfTheTwoChoices() throws Exception {
    XSvmActiveLearner learner = trained(new BALANCED_EE());
    DataContainer pool = pool(learner);
    boolean[] seen = new boolean[POOL.length];
    // Over 20 draws, BALANCED_EE must hit both index 0 and index 1 and never index 2, the point
    // (0, 0.5).
    for (int i = 0; i < 20; i++)
      seen[learner.instanceToQuery(pool)] = true;
    assertArrayEquals(new boolean[] {true, true, false}, seen);
  }

  @Test(expected = CreationException.class)
  public void anOptionTheSvmRefusesIsACreationException() throws Exception {
    new KFF().init(key -> "-Q 1");
  }
}
