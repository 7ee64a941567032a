/*
 * Wraps a KFF active learner: init trains it on a DataContainer, classify labels instances,
 * indexToQuery picks the pool index to ask about next, and create builds containers from a file or
 * from arrays. main instead reads config/config.xml, turns its run settings into flag/value
 * arguments and a factory-chosen learner, and prints the evaluation result.
 */
package ml;

import ml.active.KFF;
import ml.active.LearnersFactory;
import ml.active.XActiveEvaluationPlotter;
import ml.active.XActiveLearner;
import ml.util.config.XmlReadOnlyConfig;

import weka.core.DataContainer;

public class ActiveLearning{
  private XActiveLearner learner;


  public ActiveLearning(){
  	System.out.println("running with KFF");
  	learner = new KFF();
  }

  public void init(DataContainer data){
  	try {
      learner.buildClassifier(data);
    } catch (Exception e) {
      e.printStackTrace();
      // A training failure ends the JVM with status 1 instead of leaving an untrained learner in
      // use.
      System.exit(1);
    }
  }

  public double[] classify(DataContainer data) throws Exception {
    // Entry i of the result is the label of instance i; an empty container gives an empty array.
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


  public static void main(String[] args) {

    try {

      // Read config file
      XmlReadOnlyConfig config = new XmlReadOnlyConfig();
      config.init("config/config.xml");

      // Run arguments
      String[] run_args = new String[8];
      // Arguments go in flag/value pairs: -t dataset, -o result file, -x number of folds, -m
      // number of queries.
      run_args[0] = "-t";
      run_args[1] = config.get("run/dataset");
      run_args[2] = "-o";
      run_args[3] = config.get("run/resFile");
      run_args[4] = "-x";
      run_args[5] = config.get("run/folds");
      run_args[6] = "-m";
      run_args[7] = config.get("run/num_query");

      // Learner algorithm
      LearnersFactory factory = new LearnersFactory();
      // The run/alg value selects the learner; an unknown id throws CreationException, which is
      // printed below.
      XActiveLearner learner = factory.create(config.get("run/alg"), config);

      // run
      System.out.println(XActiveEvaluationPlotter.evaluateModelAndPlot(learner, run_args));

    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }

  }
}
