/*
 * Picks each query uniformly at random from the unlabeled pool after the parent learner declines,
 * as a baseline for judging active strategies; distributionToQuery gives the same choice as a
 * uniform distribution.
 */
package weka.active;

import java.util.Enumeration;

import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * This active learner decides each time to select a example
 * randomly from the unlabeled pool.
 * 
 * It can be used to check the "value" of active learning.
 */
public class SvmRandomInfo extends SvmActiveLearner 
implements RandomUser, OptionHandler
{
    
    /**
     * @see weka.active.ActiveLearner#instanceToQuery(weka.core.DataContainer)
     */
    public int instanceToQuery(DataContainer pool) throws Exception {
	
	int res = super.instanceToQuery(pool);
	if (res != -1) {
	    return res;
	}
	
	// Reached only when the parent returns -1; a -1 here too ends in an exception.
	res = instanceToQueryRandomMode(pool);
	
	if (res != -1) {
	    System.out.println("\tquerying in random mode.");
	    return res;
	} 
	
	throw new Exception("no res");
    }

    /**
     * @see weka.active.ActiveLearner#distributionToQuery(weka.core.DataContainer)
     */
    public double[] distributionToQuery(DataContainer pool) throws Exception {
	int size = pool.size();
	// Every instance gets the same share 1/size; e.g. a pool of 4 yields 0.25 each.
	double uniProb = 1.0 / size;
	double[] prob = new double[size];
	
	double checkSum = 0.0;
	for (int i = 0; i < size; i++) {
	    prob[i] = uniProb;
	    checkSum += prob[i];
	}
	
	// Utils.eq allows a small tolerance, so rounding in many equal shares still passes.
	if (!Utils.eq(checkSum, 1.0)) {
	    throw new Exception("sum probs is not 1.0"); 
	}
	
	return prob;
	    
    }
    
    private String[] copyOptions(String[] options) {
	String[] optionsCopy = new String[options.length];

	for (int i = 0; i < optionsCopy.length; i++) {
	    optionsCopy[i] = new String(options[i]);
	}
	return optionsCopy;
    }   
    
    /**
     * @see weka.core.OptionHandler#setOptions(java.lang.String[])
     */
    public void setOptions(String[] options) throws Exception {
	super.setOptions(options);
	
	// An empty value from Utils.getOption means -S was absent and the current seed is kept.
	String SString = Utils.getOption('S', options);
	if (SString.length() != 0) {
	    setSeed(new Integer(SString));
	}
	
	// Throws on any option left unconsumed, since nothing here is passed on to the SVM.
	Utils.checkForRemainingOptions(options);
    }   
    
    /**
     * @see weka.core.OptionHandler#listOptions()
     */
    public Enumeration listOptions() {
	FastVector newVector = new FastVector(1);
		
        newVector.addElement(new Option(
              "\tRandom seed.\n"
	      + "\t(Default is 1234567)",
              "S", 1, "-S <seed>"));

 	return newVector.elements();
    }   
    
    /**
     * @see weka.core.OptionHandler#getOptions()
     */
    public String[] getOptions() {
	// Only the seed is written here; withParentOptions adds the parent's options.
	String[] options = new String[2];
	int current = 0;
	
	options[current++] = "-S";
	options[current++] = "" + m_seed;
	
	return withParentOptions(options);
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
	StringBuffer msg = new StringBuffer();
	msg.append("SvmSimpleCluster Active Learner\n-----------------------");
	msg.append("The SVM used:\n" + m_svm.toString());
	
	return msg.toString();
    }
    
    public static void main(String[] args) {
	try {
	    // Evaluates with the command-line arguments, prints the result and plots the inherited
	    // self-test info against entropy.
	    System.out.println(ActiveEvaluationPlotter.evaluateModelAndPlot(new SvmRandomInfo(), args));
	    ActiveEvaluationPlotter.Plot(m_selfTestInfo, "entropy");
	} 
	catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
    }
 }
