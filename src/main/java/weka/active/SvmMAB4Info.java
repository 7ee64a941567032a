/*
 * Chooses which unlabeled pool instance to query by letting a multi-armed bandit pick among four
 * per-instance query distributions. Each query builds four distributions over the pool: one from
 * SVM confidence, one from a farthest-kernel sampler, one from sampled expected error reduction,
 * and a uniform one. It keeps only the instances where any of them is large enough and hands those
 * to MultiArmBandit2. The bandit is created on the first query of a session. After that it is
 * rewarded from the change in inherited entropy results, together with the four probabilities the
 * previously chosen instance had. startActiveLearningSession must run before querying because it
 * resets the bandit, the stored probabilities and the shrinking sample size.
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
 * This active learner uses a Multi Arm Bandit mechanism to
 * choose among four query distributions (simple, kfar,
 * error reduction and random).
 */
public class SvmMAB4Info extends SvmActiveLearner 
implements RandomUser, OptionHandler
{
    
    /**
     * Row indexes into the per-strategy distribution arrays and into m_chosenProbs; the four
     * values 0 to 3 must stay distinct and below numAlgos.
     */
    private static final int SIMPLE = 0;
    
    private static final int KFAR = 1;
   
    private static final int ERROR_REDUCTION = 2;
    
    private static final int RANDOM = 3;
    
    /**
     * The error-reduction sample starts at m_maxSampleSize and falls by m_dec per query until it
     * reaches m_minSampleSize, e.g. 100, 99, and so on down to 10, after which every query uses
     * 10.
     */
    private int m_minSampleSize = 10;
    
    private int m_maxSampleSize = 100;
    
    /**
     * Current error-reduction sample size; set only by startActiveLearningSession and then changed
     * once per error-reduction call.
     */
    private int m_currSampleSize;
    
    private int m_dec = 1;
    
    /**
     * Null until the first bandit query of a session, which creates and starts it; later queries
     * reward it before choosing.
     */
    private MultiArmBandit2 m_mab = null;
    
    /** if true, rndmize the mab */
    private boolean m_mabRndmFlag = false;
    
    /**
     * Probability each of the four distributions gave the last chosen pool index, indexed by
     * SIMPLE to RANDOM; passed to updateReward on the next query.
     */
    private double[] m_chosenProbs;

    
    public void startActiveLearningSession() throws Exception {
	super.startActiveLearningSession();
	
	// Clearing the bandit makes the next query start a new one instead of rewarding it with
	// entropy changes carried over from an earlier session.
	m_mab = null;
	m_chosenProbs = new double[4];
	for (int i = 0; i < m_chosenProbs.length; i++) {
	    m_chosenProbs[i] = 0.0;
	}
	
	m_currSampleSize = m_maxSampleSize;
    }
    
    
    /**
     * @see weka.active.ActiveLearner#instanceToQuery(weka.core.DataContainer)
     */
    public int instanceToQuery(DataContainer pool) throws Exception {
	
	// The parent gets the first chance to pick; only a -1 from it lets the bandit choose.
	int res = super.instanceToQuery(pool);
	if (res != -1) {
	    return res;
	}
	
	res = instanceToQueryMAB4(pool);
	if (res != -1) {
	    return res;
	}
	throw new Exception("no res");
    }
    
    /**
     * Distribution favouring instances with low SVM confidence.
     */
    public double[] distributionToQuerySimple(DataContainer pool) throws Exception {
	int size = pool.size();
	double currConf = -1.0;
	double lowestConf = Double.MAX_VALUE;
	double highestConf = -Double.MAX_VALUE;
	
	double[] prob = new double[size];
	
	System.out.println("simple dist");
	
	InstanceContainer ins;
	for (int i = 0; i < size; i++) {
	    ins = pool.getInstance(i);
	    // Absolute SVM confidence measures distance from the decision boundary whatever class is
	    // predicted.
	    currConf = Math.abs(m_svm.confindenceOnInstance(ins));
	    prob[i] = currConf;
	    
	    if (Utils.sm(prob[i], lowestConf)) {
		lowestConf = prob[i];
	    } 
	    if (Utils.gr(prob[i], highestConf)) {
		highestConf = prob[i];
	    }
	}
	
	//normalize to 0 and 1
	for (int i = 0; i < size; i++) {
	    // When every confidence is equal, each instance gets 0.5 and the result is uniform, e.g.
	    // four instances each end at 0.25.
	    if (Utils.eq(lowestConf, highestConf)) {
		prob[i] = 0.5;
	    } else {
	        prob[i] = (prob[i] - lowestConf) / (highestConf - lowestConf);
	        //clip
	        if (Utils.sm(prob[i], 0.0)) {
	            prob[i] = 0.0;
	        }
	        if (Utils.gr(prob[i], 1.0)) {
	            prob[i] = 1.0;
	        }
	    }
	}
	
	//scale
	double scale = 100;
	for (int i = 0; i < size; i++) {
	    // After scaling to [0, 100], exp(-x) strongly favours the least confident instances:
	    // normalized 0 gives weight 1, 0.01 gives about 0.37, and 1 gives exp(-100), effectively
	    // zero.
	    prob[i] *= scale;
	}
	
	//convert to prob
	double sum = 0;
	for (int i = 0; i < size; i++) {
	    prob[i] = Math.exp(-1 * prob[i]);
	    sum += prob[i];
	}
	for (int i = 0; i < size; i++) {
	    prob[i] /= sum;
	}

	//print probs (debug)
	for (int i = 0; i < size; i++) {
	    if (Utils.grOrEq(prob[i], 0.01)) {
		System.out.println("prob[" + i + "]=" + prob[i]);
	    }
	}

	
	//check distribution is correct
	sum = 0.0;
	for (int i = 0; i < size; i++) {
	    sum += prob[i];
	}
	
	if (!Utils.eq(sum, 1.0)) {
	    throw new Exception("sum probs is not 1.0 - sum=" + sum);
	}
	
	return prob;
	    
    }
    
    public double[] distributionToQueryKfar(DataContainer pool) throws Exception {
	// The sampler is seeded with every labeled instance in m_fullTrainingSet and with the SVM
	// parameters.
	int trnSize = m_fullTrainingSet.size();
	FarthestKernelSampler sampler = new FarthestKernelSampler();
	FastVector initSampler = new FastVector();
	
	InstanceContainer pIns;
	for (int i = 0; i < trnSize; i++) {
	    pIns = m_fullTrainingSet.getInstance(i);
	    initSampler.addElement(pIns);
	}
	
	return sampler.nextDistribution(m_svm.getParams(), pool, initSampler);
    }
    
    public double[] distributionToQueryErrorReduction(DataContainer pool) 
    throws Exception {
	
	int poolSz = pool.size();
	
	InstanceContainer ins;
	double prob[];
	
	double expLoss;
	double currConf;
	int currCls;
	double currLoss;
	double lowestLoss = Double.MAX_VALUE;
	double highestLoss = -Double.MAX_VALUE;
	
	prob = new double[poolSz];
	
	System.out.println("error-reduction dist");
	
	//each instance gets a zero probability
	for (int i = 0; i < poolSz; i++) {
	    // Pool instances left out of the sample keep probability 0, so only sampled positions can
	    // be drawn from this distribution.
	    prob[i] = 0.0;
	}
	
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
	
	//run over all examples in pool
	int newIndx;
	for (int i = 0; i < sampleSz; i++) {
	    
	    currLoss = 0;
	    ins = sampledPool.getInstance(i);
	    
	    //expected log loss for positive label
	    currConf = Math.abs(m_svm.confindenceOnInstance(ins));
	    // The logistic of the absolute confidence lies in [0.5, 1] and is used as the probability
	    // that the predicted class is right; the other class gets 1 minus it.
	    currConf = logisticRegression(currConf);
	    currCls = (int)m_svm.classifyInstance(ins);
	    expLoss = expectedLogLoss(ins, currCls, sampledPool);
	    
	    // Expected loss weighs the post-label pool entropy of each possible label by that label's
	    // probability; e.g. p=0.8 with losses 0.3 and 0.6 gives 0.8*0.3+0.2*0.6=0.36.
	    currLoss += expLoss * currConf;
	    
	    //both expected log loss for negative label
	    currCls = (currCls == 0) ? 1 : 0;
	    currConf = 1 - currConf;
	    expLoss = expectedLogLoss(ins, currCls, sampledPool);
	    currLoss += expLoss * currConf;
	    
	    newIndx = indexes[i];
	    // prob is indexed by full pool position, not sample position, through indexes.
	    prob[newIndx] = currLoss;
	    
	    if (Utils.sm(prob[newIndx], lowestLoss)) {
		lowestLoss = prob[newIndx];
	    } 
	    if (Utils.gr(prob[newIndx], highestLoss)) {
		highestLoss = prob[newIndx];
	    }
	}
	
	//normalize to 0 and 1
	for (int i = 0; i < sampleSz; i++) {
	    newIndx = indexes[i];
	    
	    if (Utils.eq(lowestLoss, highestLoss)) {
		prob[newIndx] = 0.5;
	    } else {
	        prob[newIndx] = (prob[newIndx] - lowestLoss) / 
	        	      (highestLoss - lowestLoss);
	        //clip
	        if (Utils.sm(prob[newIndx], 0.0)) {
	            prob[newIndx] = 0.0;
	        }
	        if (Utils.gr(prob[newIndx], 1.0)) {
	            prob[newIndx] = 1.0;
	        }
	    }
	}
	
	//scale
	double scale = 100;
	for (int i = 0; i < sampleSz; i++) {
	    newIndx = indexes[i];
	    prob[newIndx] *= scale;
	}
	
	//convert it to probability
	double sum = 0;
	for (int i = 0; i < sampleSz; i++) {
	    newIndx = indexes[i];
	    // Lower expected loss gives higher probability, by the same exp(-100x) shaping as the
	    // confidence-based distribution.
	    prob[newIndx] = Math.exp(-1 * prob[newIndx]);
	    sum += prob[newIndx];
	}
	for (int i = 0; i < sampleSz; i++) {
	    newIndx = indexes[i];
	    prob[newIndx] /= sum;
	}
	
	//print probs (debug)
	for (int i = 0; i < sampleSz; i++) {
	    newIndx = indexes[i];
	    if (Utils.grOrEq(prob[newIndx], 0.01)) {
		System.out.println("prob[" + newIndx + "]=" + prob[newIndx]);
	    }
	}
	
	
	//check its a real distribution
	sum = 0.0;
	// Sums over the whole pool, including the zero entries of unsampled instances.
	for (int i = 0; i < poolSz; i++) {
	    sum += prob[i];
	}
	
	if (!Utils.eq(sum, 1.0)) {
	    throw new Exception("sum probs is not 1.0 - sum=" + sum);
	}
	
	return prob;
    }
    
    
    
    /**
     * calculates the expected log loss if insToAdd will belong to
     * class cls.
     * @param insToAdd the instance we're dealing with
     * @param cls the assumed class
     * @param pool the pool, with which the log loss is done
     * @throws Exception
     */
    private double expectedLogLoss(InstanceContainer insToAdd, 
	    			     int cls, 
	    			     DataContainer pool)
    throws Exception {
	
	// Temporarily appends insToAdd with the assumed label and retrains. It then measures the mean
	// binary entropy of the SVM's logistic confidence over pool, removes the last training
	// instance and retrains again. The removal relies on addInstance appending at the end. Because
	// each sampled instance is scored for both labels, error reduction costs four retrainings per
	// sampled instance.
	int poolSz = pool.size();
	
	insToAdd.setClassValue(cls);
	
	//add to TS and build cls
	m_fullTrainingSet.addInstance(insToAdd);
	m_svm.buildClassifier(m_fullTrainingSet);
	    
	InstanceContainer ins;
	
	double sum = 0.0;
	double currConf;
	
	for (int i = 0; i < poolSz; i++) {
	    ins = pool.getInstance(i);
	    currConf = Math.abs(m_svm.confindenceOnInstance(ins));
	    currConf = logisticRegression(currConf);
	    
	    //for the first log(x) where x \eq 0, the limit wanted is 0
	    if (!Utils.eq(currConf, 0.0)) {
		sum += currConf * Math.log(currConf);
	    }
	    
	    currConf = 1 - currConf;
	    if (!Utils.eq(currConf, 0.0)) {
		sum += currConf * Math.log(currConf);
	    }
	    
	    // Each term p*ln(p) is at most 0 for p in (0, 1], so a positive sum signals a confidence
	    // outside that range.
	    if (Utils.gr(sum, 0.0)) {
		throw new Exception("sum is positive");
	    }
	}
	
	//calc the avg
	sum /= poolSz;

	// Negating the non-positive average gives mean entropy in nats, at most ln 2 (about 0.693)
	// because p stays in [0.5, 1].
	sum = Math.abs(sum);
	
	//remove insToAdd from training set
	m_fullTrainingSet.deleteInstance(m_fullTrainingSet.size() - 1);
	
	//rebuild classifier
	m_svm.buildClassifier(m_fullTrainingSet);
	
	return sum;
    }
    
    /**
     * Maps a non-negative confidence to a value in [0.5, 1] with
     * the logistic function.
     */
    private double logisticRegression(double conf) throws Exception {
	if (Utils.sm(conf, 0.0)) {
	    throw new Exception("conf is negative" + conf);
	}
	
	// For conf=0 the result is exactly 0.5; for conf=2 it is about 0.881.
	double res = (1 / (1 + Math.exp(-1 * conf)));
	if (Utils.sm(res, 0.5) || Utils.gr(res, 1.0)) {
	    throw new Exception("logic reg is not in [0.5, 1]");
	}
	
	return res;
	
    }
    
    
    public double[] distributionToQueryRandom(DataContainer pool) throws Exception {
	int poolSz = pool.size();
	double prob[] = new double[poolSz];
	
	System.out.println("random dist");
	
	for (int i = 0; i < poolSz; i++) {
	    // Uniform weight 1/poolSz; e.g. 200 instances each get 0.005.
	    prob[i] = 1.0 / poolSz;
	}
	
	return prob;
    }
    
    
    /**
     * The reward is e^last minus e^prev over the inherited entropy results, rescaled by (r - 1 +
     * e)/(2e - 2). A difference of 1-e maps to 0, equal values map to 0.5 and e-1 maps to 1;
     * results outside [0, 1] throw.
     */
    private double getLastReward() throws Exception {
	//treat entropy not as info
	double reward = Math.exp(m_lastEntropyRes) - Math.exp(m_previousEntropyRes);
	//adjust so that we take reward \in [0, 1]
	
	reward = (reward - 1 + Math.E) / (2 * Math.E - 2);
	
	if (Utils.sm(reward, 0.0) || Utils.gr(reward, 1.0)) {
	    throw new Exception("reward out of range=" + reward +
		    	" last=" + m_lastEntropyRes +
		    	" prev=" + m_previousEntropyRes);
	}
	
		
	
	return reward;	    
    }

    
    private int instanceToQueryMAB4(DataContainer pool) throws Exception {
	int chosenIndx = -1;
	int numAlgos = 4;
	double[][] dist = new double[numAlgos][];
	double[][] dist2 = new double[numAlgos][];
	
	// Starting threshold for keeping a pool index, halved until some index passes. The uniform
	// distribution gives every index 1/poolSz, so the loop ends once limit falls to that value at
	// the latest. E.g. with 100 instances where nothing reaches 0.0125, the limits 0.05, 0.025 and
	// 0.0125 admit nothing and 0.00625 admits all 100.
	double limit = 0.05;
	
	dist[SIMPLE] = distributionToQuerySimple(pool);
	dist[KFAR] = distributionToQueryKfar(pool);
	dist[ERROR_REDUCTION] = distributionToQueryErrorReduction(pool);
	dist[RANDOM] = distributionToQueryRandom(pool);
	
	FastVector indexes = new FastVector();
	while (indexes.size() == 0) {
	    for (int i = 0; i < dist[SIMPLE].length; i++) {
		if (Utils.grOrEq(dist[SIMPLE][i], limit) || 
		    Utils.grOrEq(dist[KFAR][i], limit) ||
		    Utils.grOrEq(dist[ERROR_REDUCTION][i], limit) ||
		    Utils.grOrEq(dist[RANDOM][i], limit)) {

		    indexes.addElement(new Integer(i));
		}
	    }
	    
	    limit /= 2;
	}
	
	//dist2 has distributions with only K elements
	dist2[SIMPLE] = new double[indexes.size()];
	dist2[KFAR] = new double[dist2[SIMPLE].length];
	dist2[ERROR_REDUCTION] = new double[dist2[SIMPLE].length];
	dist2[RANDOM] = new double[dist2[SIMPLE].length];
	
	int indx;
	for (int i = 0; i < dist2[SIMPLE].length; i++) {
	    indx = ((Integer)indexes.elementAt(i)).intValue();
	    dist2[SIMPLE][i] = dist[SIMPLE][indx];
	    dist2[KFAR][i] = dist[KFAR][indx];
	    dist2[ERROR_REDUCTION][i] = dist[ERROR_REDUCTION][indx];
	    dist2[RANDOM][i] = dist[RANDOM][indx];
	}
	
	System.out.println("K=" + dist2[SIMPLE].length);
	    
	    
	// The first query only creates the bandit. Later queries first reward the previous choice
	// using m_chosenProbs, so updateReward runs before chooseAction and before m_chosenProbs is
	// overwritten.
	if (m_mab == null) {
	    m_mab = new MultiArmBandit2(m_mabRndmFlag);
	    m_mab.start(numAlgos, m_rndm);
	} else {
	    double reward = getLastReward();
	    m_mab.updateReward(reward, m_chosenProbs);
	}
	
	indx = m_mab.chooseAction(dist2);
	
	//to ensure that index is mapped to correct index in poolInstance
	chosenIndx = ((Integer)indexes.elementAt(indx)).intValue();

	
	if (chosenIndx < 0 || chosenIndx > pool.size() - 1) {
	    throw new Exception("chosenIndx out of range. poolsize=" + 
		    		pool.size() + " indx=" + chosenIndx);
	}
		
	// Recorded from the full distributions after the choice, for the reward update on the next
	// query.
	for (int i = 0; i < numAlgos; i++) {
	    m_chosenProbs[i] = dist[i][chosenIndx];
	}
	

	return chosenIndx;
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
	
	// -S sets the random seed; -D sets the bandit's randomize flag, which only takes effect when a
	// new bandit is created.
	String SString = Utils.getOption('S', options);
	if (SString.length() != 0) {
	    setSeed(new Integer(SString));
	}
	
	if (Utils.getFlag('D', options)) {
	    m_mabRndmFlag = true;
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
	// Sized for -S and its value plus the optional -D flag.
	String[] options = new String[m_mabRndmFlag ? 3 : 2];
	int current = 0;
	
	options[current++] = "-S";
	options[current++] = "" + m_seed;
	if (m_mabRndmFlag) {
	    options[current++] = "-D";
	}
	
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
	    // Runs the evaluation with the command-line arguments, prints its result, then plots the
	    // inherited self-test info against entropy.
	    System.out.println(ActiveEvaluationPlotter.evaluateModelAndPlot(new SvmMAB4Info(), args));
	    ActiveEvaluationPlotter.Plot(m_selfTestInfo, "entropy");
	} 
	catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
    }
 }
