package weka.active;

import java.util.Enumeration;

import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.InstanceContainer;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * This class implements the max cem mode. In this
 * mode it tries to learn as much as possible on cluster sizes.
 * A good cluster is one that is quite large.
 * 
 * For each unlabled sample we check its expected implication on
 * the cluster of the svm. If the exp leads to large clusters we
 * choose this sample. Otherwise we choose the next sample.
 * 
 * The cluster size is measured by the entropy of the labeling induced
 * by the clustering (higher entropy means more diverse means more balanced
 * (theoretically)) 
 * 
 * We do not estimate the classification entropy for each possible
 * cluster we will get. We only trust the svm classifier.
 */
public class SvmMaxCEMInfo extends SvmActiveLearner 
implements RandomUser, OptionHandler
{
    
    /** minimal number of pool samples used per query */
    private int m_minSampleSize = 10;
    
    /** initial number of pool samples, decreased by m_dec per query */
    private int m_maxSampleSize = 100;
   
    /**
     * Reset to m_maxSampleSize each session: sample sizes 100, 99, ..., 11, then 10 from the 91st
     * query on.
     */
    private int m_currSampleSize;
    
    
    private int m_dec = 1;

    
    public void startActiveLearningSession() throws Exception {
	super.startActiveLearningSession();
	m_currSampleSize = m_maxSampleSize;
    }
    
    public int instanceToQuery(DataContainer pool) throws Exception {
	
	
	int res = super.instanceToQuery(pool);
	if (res != -1) {
	    return res;
	}
	
	int poolSz = pool.size();
	
	int sampleSz; 
	
	//check if need to use decreasing sample size
	if (m_currSampleSize <= m_minSampleSize) {
	    sampleSz = m_minSampleSize;
	    m_currSampleSize = m_minSampleSize;
	} else {
	    sampleSz = m_currSampleSize;
	    m_currSampleSize -= m_dec;
	}
	
	int[] indexes;
	DataContainer sampledPool;
	
	//check if pool is smaller then sample sz
	if (poolSz < sampleSz) {
	    sampleSz = poolSz;
	    sampledPool = pool;
	    indexes  = new int[sampleSz];
	    for (int i = 0; i < sampleSz; i++) {
		indexes[i] = i;
	    }
	} else { //pool is bigger then sample sz
	    indexes = new int[sampleSz];
	    sampledPool = sampleFromPool(pool, sampleSz, m_rndm, indexes);
	}
	
	System.out.println("Sample size=" + sampleSz);
	    
	res = instanceToQueryMaxCEMMode(sampledPool);
	
	if (res != -1) {
	    System.out.println("\tquerying in max CEM mode. indx=" +
		    		sampledPool.getInstance(res).getIndex());
	    // res is a position in sampledPool; indexes maps it back to the pool position.
	    return indexes[res];
	} 
	
	throw new Exception("no res");
    }
    
    /**
     * Returns the pool index with the highest expected CEM, or -1.
     */
    private int instanceToQueryMaxCEMMode(DataContainer pool) 
    throws Exception {
	
	int best = -1;
	int currCls;
	double currConf;
	
	double currCEM;
	
	int poolSz = pool.size();
	double maxCEM = -Double.MAX_VALUE;
	
	InstanceContainer ins;
	
	// A single-instance pool is returned without any training; otherwise each candidate costs four
	// SVM trainings through calcCEM.
	if (poolSz == 1) {
	    return 0;
	} 
	
	for (int i = 0; i < poolSz; i++) {
	    currCEM = 0;
	    ins = pool.getInstance(i);
	    
	    //expected CEM for positive label
	    currConf = Math.abs(m_svm.confindenceOnInstance(ins));
	    // Weights the predicted label by its logistic probability p in [0.5, 1] and the other
	    // label by 1 - p.
	    currConf = logisticRegression(currConf);
	    currCls = (int)m_svm.classifyInstance(ins);
	    currCEM += calcCEM(ins, currCls, pool) * currConf;
	    
	    //both expected CEM for negative label
	    currCls = (currCls == 0) ? 1 : 0;
	    currConf = 1 - currConf;
	    currCEM += calcCEM(ins, currCls, pool) * currConf;
	    
	    // Strict comparison keeps the earliest of equal scores; an empty pool returns -1.
	    if (Utils.gr(currCEM, maxCEM)) {
		maxCEM = currCEM;
		best = i;
	    }
	}
	
	return best;
    }
    
    private double logisticRegression(double conf) throws Exception {
	if (Utils.sm(conf, 0.0)) {
	    throw new Exception("conf is negative" + conf);
	}
	
	double res = (1 / (1 + Math.exp(-1 * conf)));
	if (Utils.sm(res, 0.5) || Utils.gr(res, 1.0)) {
	    throw new Exception("logic reg is not in [0.5, 1]");
	}
	
	return res;
	
    }
    
    /**
     * This method estimates the CEM if insToAdd will belong to
     * class cls.
     * @param insToAdd the instance we consider adding. Its class
     * 		label is set to cls
     * @param cls the cls value we assume to be true for insToAdd
     * @param pool the pool of unlabled instances. The pool
     * 			will be used to calc the CEM
     * @return the classification entropy of a cluster is the entropy
     * 			of some machine learned classification procedure
     * @throws Exception
     */
    private double calcCEM(InstanceContainer insToAdd, int cls, DataContainer pool)
    throws Exception {
	boolean res = true;
	int predCls;
	
	InstanceContainer ins;
	
	int indx;
	
	int poolSize = pool.size();

	
	//each instance gets -1 (not in pool); only pool instances are updated
	int[] partition = new int[m_data.size()];
	
	int indxToIgnore = insToAdd.getIndex();
	
	int i;
	for (i = 0; i < partition.length; i++) {
	    partition[i] = -1;
	}
	
	insToAdd.setClassValue(cls);
	
	//add to TS and build cls
	m_fullTrainingSet.addInstance(insToAdd);
	m_svm.buildClassifier(m_fullTrainingSet);
	    
	for (i = 0; i < poolSize; i++) {
	    ins = pool.getInstance(i);
	    
	    indx = ins.getIndex();
	    
	    // insToAdd itself is left out of the label count.
	    if (indx != indxToIgnore) {
		predCls = (int)classifyInstance(ins);
		partition[indx] = predCls;
	    }
	}
	
	
	int numPos = 0;
	int numNeg = 0;
	double ln2 = Math.log(2);
	for (i = 0; i < partition.length; i++) {
	    if (partition[i] != -1) {
		if (partition[i] == 0) {
		    numNeg++;
		} else {
		    numPos++;
		}
	    }
	}
	
	// Base-2 entropy of the positive/negative split: 30 positive of 90 gives about 0.918 bits, an
	// even split gives 1.
	double ratio = (double)(numPos) / (double)(numNeg + numPos);
	
	double entropy = 0.0;
	if (!Utils.eq(ratio, 0.0)) {
	    entropy = -1 * ratio * (Math.log(ratio) / ln2);
	}
	ratio = 1 - ratio;
	if (!Utils.eq(ratio, 0.0)) {
	    entropy += -1 * ratio * (Math.log(ratio) / ln2);
	}
	
	
	//remove insToAdd from train set
	m_fullTrainingSet.deleteInstance(m_fullTrainingSet.size() - 1);
	
	//rebuild cls
	m_svm.buildClassifier(m_fullTrainingSet);
	
	return entropy;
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
	
	String SString = Utils.getOption('S', options);
	if (SString.length() != 0) {
	    setSeed(new Integer(SString));
	}
	
	//save the rest of the options for the SVM classifier
	String[] svmOptions = Utils.partitionOptions(options);
	
	m_svm.setOptions(svmOptions);
	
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

	    System.out.println(ActiveEvaluationPlotter.evaluateModelAndPlot(new SvmMaxCEMInfo(), args));
	   
	    ActiveEvaluationPlotter.Plot(m_selfTestInfo, "entropy");
	    
	    
	} 
	catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
    }
 }
