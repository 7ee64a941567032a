/*
 * Registered in LearnersFactory under ID and scores each pool instance with the SVM that the
 * parent class sets up in init.
 */
package ml.active;

import ml.util.config.ReadOnlyConfiguration;

import weka.core.DataContainer;
import weka.core.InstanceContainer;
import weka.core.Utils;

/**
 * Queries the pool instance on which the SVM has the lowest absolute confidence.
 */
public class SIMPLE extends XSvmActiveLearner {

  public static final String ID = "SIMPLE";
  @Override
  public int instanceToQuery(final DataContainer pool) throws Exception{
    // An empty pool skips the loop and returns -1.
    int closest = -1;
    int size= pool.size();
    double minConf = Double.MAX_VALUE;
    for(int i = 0 ; i < size; i++){
      InstanceContainer ins = pool.getInstance(i);
      double currConf = Math.abs(getSvm().confindenceOnInstance(ins));

      // Smaller-or-equal means ties go to the later index: absolute confidences 0.3, 0.2, 0.2 give
      // index 2.
      if (Utils.smOrEq(currConf, minConf)) {
        minConf = currConf;
        closest = i;
      }

    }
		return  closest;
  }

  @Override
  public void init(ReadOnlyConfiguration config) throws CreationException {
     super.init(config);
  }


}
