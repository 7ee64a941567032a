/*
 * Every query is the pool position that the kernel farthest-first sampler picks, starting from the
 * current labelled set.
 */
package ml.active;

import weka.core.DataContainer;

/**
 * Kernel farthest-first: queries the pool instance farthest, in the SVM's kernel
 * distance, from the current labelled set.
 */
public class KFF extends XSvmActiveLearner {

  @Override
  public int instanceToQuery(final DataContainer pool) throws Exception {
    return farthestFromTrainingSet(pool);
  }
}
