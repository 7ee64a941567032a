/*
 * Wraps an active learner chosen by id. init must succeed first: it loads the default XML config
 * and builds the learner through LearnersFactory; before that the learner field is null, so learn,
 * classify, indexToQuery and create fail. learn trains, and the remaining methods delegate to the
 * learner. Failures in init and learn are printed framed by H_DELIM and then rethrown.
 */
package ml;

import ml.active.CreationException;
import ml.active.LearnersFactory;
import ml.active.XActiveLearner;
import ml.util.config.XmlReadOnlyConfig;

import weka.core.DataContainer;

/**
 * a simple wrapper for active learning.
 */
public class Learner{

	/**
	 * Relative path, resolved against the process's working directory.
	 */
	private static final String CONFIG_DEFAULT_FILE = "activeLearning/config/config.xml" ;
	private static final String H_DELIM = "----------------------------";

	private XActiveLearner learner;


  public void init(String learnerType) throws CreationException {
      XmlReadOnlyConfig config;
    	try{
        config = new XmlReadOnlyConfig();
		    config.init(CONFIG_DEFAULT_FILE);
		    LearnersFactory factory = new LearnersFactory();
		    learner=factory.create(learnerType, config);
	}
	catch(Exception e) {
		// Failure is printed and passed on to the caller.
		handleException(e);
		throw e;
	}
  }

  public void learn(DataContainer data) throws Exception {
    	try{
    		learner.buildClassifier(data);
		}
    	catch(Exception e) {
      		// Training failures are printed and rethrown to the caller.
      		handleException(e);
      		throw e;
    	}
  }

  public double[] classify(DataContainer data) throws Exception {
    // res[i] holds the label of instance i; an empty container yields an empty array.
    double[] res = new double[data.size()];
    int test = data.size();
    for (int i = 0; i < test; i++)
      res[i] = learner.classifyInstance(data.getInstance(i));
    return res;
  }

  public int indexToQuery(DataContainer pool) throws Exception{
  	return learner.instanceToQuery(pool);
  }
  public DataContainer create(String dataFile) throws Exception{
  	return learner.create(dataFile);
  }

  public DataContainer create(double[][] attributes, double[] labels) throws Exception{
    return learner.create(attributes, labels);
  }

  /**
   * Only prints; the callers rethrow the exception themselves.
   */
  private void handleException(Exception e) {
    System.out.println(H_DELIM);
    System.out.println("Learner failed with:");
    e.printStackTrace();
	  System.out.println(H_DELIM);
  }

}
