/*
 * Picks which pool instance an SVM active learner should label next. The parent's choice is tried
 * first. When the parent returns -1, a FarthestKernelSampler is seeded with the full training set
 * and picks among the pool instances, using the random source and the SVM's parameters. A query
 * distribution over the pool is built the same way. Options add a -S seed on top of the parent's
 * options.
 */
package weka.active;

import java.util.Enumeration;

import weka.clusterers.FarthestKernelSampler;
import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.InstanceContainer;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Oracle that query around Kfarthest samples in instance space.
 */

public class SvmKfarInfo extends SvmActiveLearner 
  implements RandomUser, OptionHandler {

  public SvmKfarInfo() {}

  /**
   * The parent's index wins unless it is -1; the sampler mode is only the fallback, and an
   * exception follows when both give -1.
   */
  public int instanceToQuery(DataContainer pool) throws Exception {
    int res = super.instanceToQuery(pool);
    if (res != -1)
      return res;
    else {
      res = instanceToQuerySampleMode(pool);
      if (res != -1) {
	System.out.println("\tquerying in kfar mode.");
	return res;
      }
    }

    throw new Exception("no res");
  }

  /**
   * The training set initializes the sampler and the pool is the candidate set. The sampler
   * returns an index into the data, so it must be translated to a pool position before being
   * returned.
   */
  private int instanceToQuerySampleMode(DataContainer pool) throws Exception {
    int trnSize = m_fullTrainingSet.size();
    int poolSize = pool.size();
    FarthestKernelSampler sampler = new FarthestKernelSampler();
    FastVector initSampler = new FastVector();
    FastVector sampleFrom = new FastVector();
    for (int i = 0; i < trnSize; i++) {
      InstanceContainer pIns = m_fullTrainingSet.getInstance(i);
      initSampler.addElement(pIns);
    }
    for (int i = 0; i < poolSize; i++) {
      InstanceContainer pIns = pool.getInstance(i);
      sampleFrom.addElement(pIns);
    }
    sampler.start(sampleFrom.elements(), m_rndm, initSampler);

    int indx = sampler.next(m_svm.getParams()).getIndex();
    indx = translateFromDataToPoolIndex(indx, pool);
    return indx;
  }

  /**
   * Here the pool is passed to the sampler directly, and only the training instances are copied
   * into the init vector.
   */
  public double[] distributionToQuery(DataContainer pool) throws Exception {
    int trnSize = m_fullTrainingSet.size();
    FarthestKernelSampler sampler = new FarthestKernelSampler();
    FastVector initSampler = new FastVector();
    for (int i = 0; i < trnSize; i++) {
      InstanceContainer pIns = m_fullTrainingSet.getInstance(i);
      initSampler.addElement(pIns);
    }
    return sampler.nextDistribution(m_svm.getParams(), pool, initSampler);
  }

  private String[] copyOptions(String[] options) {
    String[] optionsCopy = new String[options.length];
    for (int i = 0; i < optionsCopy.length; i++) {
      optionsCopy[i] = new String(options[i]);
    }
    return optionsCopy;
  }
  
  /**
   * The parent consumes its options first; any option still left after -S makes
   * checkForRemainingOptions throw.
   */
  public void setOptions(String[] options) throws Exception {
    super.setOptions(options);
    String seedOption = Utils.getOption('S', options);
    if (seedOption.length() != 0) {
      // Non-numeric seed text makes the Integer constructor throw NumberFormatException.
      setSeed(new Integer(seedOption));
    }
    Utils.checkForRemainingOptions(options);
  }
  
  public Enumeration listOptions(){
    FastVector newVector = new FastVector(1);
    
    newVector.addElement(new Option("\tRandom seed.\n"
				    +"\t(Default is 1234567)",
				    "S", 1, "-S <seed>"));
    return newVector.elements();
  }
  
  public String[] getOptions(){
  	// A seed of 7, for example, yields "-S", "7", which withParentOptions then merges with the
  	// parent's options.
  	String [] options = new String [2];
  	int current = 0;
	options[current++] = "-S"; 
  	options[current++] = "" + m_seed;
  	return withParentOptions(options);
  }

  public String toString() {
    StringBuffer msg = new StringBuffer();
    msg.append("SvmSimpleCluster Active Learner\n-----------------------");
    msg.append("The SVM used:\n"+m_svm.toString());
    return msg.toString();
  }

  /**
   * Test method for this class
   *
   * @param args the options
   */
  public static void main(String [] args) {
    try {      
      // The evaluation result is printed before the self-test info is plotted under the "entropy"
      // label.
      System.out.println(ActiveEvaluationPlotter.evaluateModelAndPlot(new SvmKfarInfo(), args));
      ActiveEvaluationPlotter.Plot(m_selfTestInfo,"entropy");      
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }
}
