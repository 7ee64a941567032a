/*
 * Each query draws a random sample of the pool and retrains an SVM once per label tried for each
 * sample instance. Each label's mean entropy over the sample is weighted by the logistic of the
 * current decision value's magnitude. The sample shrinks by one per query and returns to its
 * maximum when a session starts, so later queries cost fewer retrainings. The answer is the pool
 * position of the sample instance with the least weighted loss, or -1 when the pool is empty,
 * since then no candidate is scored.
 */
package ml.active;

import java.util.Random;

import weka.classifiers.libsvm.SvmLib;
import weka.core.DataContainer;
import weka.core.InstanceContainer;
import weka.core.Utils;

/**
 * Self-confident error reduction: queries the candidate whose labelling, weighted
 * by the SVM's confidence in each class, leaves the least expected log loss over
 * a sample of the pool.
 */
public class SELF_CONF extends XSvmActiveLearner {

  private static final int SEED = 1234567;
  private static final int MAX_SAMPLE_SIZE = 100;
  private static final int MIN_SAMPLE_SIZE = 10;

  private int m_currSampleSize = MAX_SAMPLE_SIZE;
  private Random m_rndm = new Random(SEED);

  @Override
  public void startActiveLearningSession() throws Exception {
    super.startActiveLearningSession();
    m_currSampleSize = MAX_SAMPLE_SIZE;
  }

  @Override
  public int instanceToQuery(final DataContainer pool) throws Exception {
    // sampleSz is taken before the decrement: a session's first query samples 100, the next 99,
    // and from the 91st query on it stays at 10.
    int sampleSz = Math.max(m_currSampleSize, MIN_SAMPLE_SIZE);
    m_currSampleSize = Math.max(m_currSampleSize - 1, MIN_SAMPLE_SIZE);

    // a sample of the pool, drawn without replacement; the whole pool when it is smaller
    int poolSz = pool.size();
    int[] positions = new int[poolSz];
    for (int i = 0; i < poolSz; i++)
      positions[i] = i;
    sampleSz = Math.min(sampleSz, poolSz);
    DataContainer sample = pool.makeEmptyCopy();
    for (int i = 0; i < sampleSz; i++) {
      int j = i + m_rndm.nextInt(poolSz - i);
      int tmp = positions[i];
      positions[i] = positions[j];
      positions[j] = tmp;
      sample.addInstance(pool.getInstance(positions[i]));
    }

    int best = -1;
    double leastLoss = Double.MAX_VALUE;
    for (int i = 0; i < sampleSz; i++) {
      InstanceContainer ins = sample.getInstance(i);
      // conf lies in [0.5, 1]: a decision value of 0 (untrained or one class) gives 0.5, and a
      // value of 2 gives about 0.88.
      double conf = logistic(Math.abs(getSvm().confindenceOnInstance(ins)));
      double cls = getSvm().classifyInstance(ins);
      double loss = expectedLogLoss(ins, cls, sample) * conf;
      // With one class in the labelled set, otherClass is NaN and only the predicted label is
      // tried, weighted by conf alone.
      double otherCls = otherClass(cls);
      if (!Double.isNaN(otherCls))
        loss += expectedLogLoss(ins, otherCls, sample) * (1 - conf);
      // Utils.sm needs loss to be smaller by more than Weka's tolerance, so on a near tie the
      // earlier sample instance stays best.
      if (Utils.sm(loss, leastLoss)) {
        leastLoss = loss;
        best = positions[i];
      }
    }
    return best;
  }

  /** A class value of the labelled set other than cls, NaN when there is none. */
  private double otherClass(double cls) throws Exception {
    // The first differing class value in stored order is returned, so with three or more classes
    // only that one alternative is tried.
    for (int i = 0; i < m_trainingSet.size(); i++) {
      double other = m_trainingSet.getInstance(i).classValue();
      if (other != cls)
        return other;
    }
    return Double.NaN;
  }

  /**
   * The mean binary entropy over sample of an SVM trained on the labelled set
   * with insToAdd labelled cls; the labelled set and the model stay as they are.
   */
  private double expectedLogLoss(InstanceContainer insToAdd, double cls,
                                 DataContainer sample) throws Exception {
    DataContainer train = m_trainingSet.makeEmptyCopy();
    for (int i = 0; i < m_trainingSet.size(); i++)
      train.addInstance(m_trainingSet.getInstance(i));
    insToAdd.setClassValue(cls);
    train.addInstance(insToAdd);
    SvmLib svm = newSvm();
    svm.buildClassifier(train);

    double sum = 0.0;
    for (int i = 0; i < sample.size(); i++) {
      // p is at least 0.5, so the first term is finite; when p equals 1 the second term is skipped
      // because 0 times log 0 would give NaN, while p = 0.5 adds ln 2, about 0.693, the most any
      // instance adds.
      double p = logistic(Math.abs(svm.confindenceOnInstance(sample.getInstance(i))));
      sum -= p * Math.log(p);
      if (!Utils.eq(p, 1))
        sum -= (1 - p) * Math.log(1 - p);
    }
    return sum / sample.size();
  }

  private static double logistic(double conf) {
    return 1 / (1 + Math.exp(-conf));
  }
}
