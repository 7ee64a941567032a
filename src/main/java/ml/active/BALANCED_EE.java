/*
 * Each query flips a fixed-seed coin: below one half it takes the pool instance farthest from the
 * labelled set, otherwise SIMPLE's choice.
 */
package ml.active;

import java.util.Random;

import weka.core.DataContainer;

/**
 * Balanced exploration and exploitation: each query a seeded coin picks
 * exploration (KFF's choice) or exploitation (SIMPLE's choice).
 */
public class BALANCED_EE extends SIMPLE {

  private static final int SEED = 1234567;

  private Random m_coin = new Random(SEED);

  @Override
  public int instanceToQuery(final DataContainer pool) throws Exception {
    if (m_coin.nextDouble() < 0.5)
      return farthestFromTrainingSet(pool);
    return super.instanceToQuery(pool);
  }
}
