package weka.active;

import java.util.Enumeration;

import weka.clusterers.FarthestKernelSampler;
import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.InstanceContainer;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

public class SvmMAB3Info  

extends             SvmActiveLearner
implements          RandomUser, OptionHandler
{
	
	/**
	 * SIMPLE, KFAR and ERROR_REDUCTION are indices into the per-algorithm distribution arrays and
	 * m_chosenProbs.
	 */
	private static final int SIMPLE = 0;
	
	private static final int KFAR = 1;
	
	private static final int ERROR_REDUCTION = 2;
	
	/**
	 * The error-reduction sample size runs from m_maxSampleSize down to m_minSampleSize,
	 * decreasing by m_dec per query.
	 */
	private int m_minSampleSize = 10;                      
	
	private int m_maxSampleSize = 100;
	
	private int m_currSampleSize;
	
	private int m_dec = 1;
	
	private MultiArmBandit2 m_mab = null;
	
	private boolean m_mabRndmFlag = false;
	
	private double[] m_chosenProbs;
	
	private int m_initialRandom = 0;
	
	private double m_distLimit = 0.05;                    /* limit to reduce heuristic (distribution) */
	
	private double m_scaling = 100.0;                       /* scaling of heuristic (distribution) */
	
	
	
	
	public void startActiveLearningSession()	throws Exception
	{
		super.startActiveLearningSession();
		m_mab = null;  // means reset. On next instanceToQuery() call, we'll initialize the MAB
		// One slot per algorithm, indexed by SIMPLE, KFAR and ERROR_REDUCTION.
		m_chosenProbs = new double[3];
		for (int i = 0; i < m_chosenProbs.length; i++)
			m_chosenProbs[i] = 0.0;
		
		// The sample size restarts at the maximum for each session.
		m_currSampleSize = m_maxSampleSize;
	}
	
	
	
	
	
	
	public int instanceToQuery(DataContainer	pool)  throws Exception
    {
		int res = super.instanceToQuery(pool);
		// A result of -1 from the superclass means no instance was chosen there.
		if (res != -1) return res;  // if -1, we should go on with method's active querying
		
		// Random querying is used until the training set holds m_initialRandom instances. The
		// default of 0 never enters this branch.
		if (m_fullTrainingSet.size() < m_initialRandom) {
        	res = instanceToQueryRandomMode(pool);
        	if (res != -1) return res;
            else throw new Exception("Random querying failed");
        }
		
		res = instanceToQueryMAB3(pool);  
		if (res == -1)                    
			throw new Exception("no res");
		return res;
    }
	
	
	
	
	
	/**
	 * returns the distribution of querying according to simple (margin based)
	 * @param pool
	 * @return probability for each instance
	 * @throws Exception
	 */
	public double[] distributionToQuerySimple (DataContainer pool) throws Exception {
		int size = pool.size();
		
		// step 1: compute confidences
		double lowestConf = Double.MAX_VALUE;
        double highestConf = -Double.MAX_VALUE, currConf;
        double prob[] = new double [size];
        
        System.out.println("simple dist");
        for (int i = 0; i < size; i++) {
            InstanceContainer ins = pool.getInstance(i);
            currConf = Math.abs (m_svm.confindenceOnInstance (ins));
            prob[i] = currConf;
            if (Utils.sm(prob[i], lowestConf)) lowestConf = prob[i];
            if (Utils.gr(prob[i], highestConf)) highestConf = prob[i];
        }
        
        // now, normalize each value in [0,1]
        for (int i = 0; i < size; i++) {
        	// If all confidences are equal, every entry becomes 0.5, so the softmax gives a
        	// uniform distribution.
        	if (Utils.eq(lowestConf, highestConf)) {
        		prob[i] = 0.5;
        	} else {
        		prob[i] = (prob[i] - lowestConf) / (highestConf - lowestConf);
        		if (Utils.sm(prob[i], 0.0)) prob[i]=0.0;            // fix rounding errors
                if (Utils.gr(prob[i], 1.0)) prob[i]=1.0;
        	}
        }
        
        // scale in [0, m_scaling]
        double scale = m_scaling;
        for (int i = 0; i < size; i++)
            prob[i] *= scale;
        
        // run softmax
        double sum = 0.0;
        for (int i = 0; i < size; i++) {
        	// Negating makes the smallest |confidence| (closest to the margin) the most likely.
        	// With scaling 100, an entry at normalised 1 gets weight exp(-100) relative to one at
        	// 0.
        	prob[i] = Math.exp (-1.0 * prob[i]);
            sum += prob[i];
        }
        
        // normalize in [0,1]
        for (int i = 0; i < size; i++)
        	prob[i] /= sum;
        
        //debug
        for (int i = 0; i < size; i++)
        	if (Utils.grOrEq(prob[i], 0.01))
        		System.out.println("prob["+i+"]="+prob[i]);
        
        sum = 0.0;
        for (int i = 0; i < size; i++)
            sum += prob[i];
        // An empty pool gives sum 0 and throws here.
        if (!Utils.eq(sum,1.0))
        	throw new Exception ("sum probs is not 1.0 - sum=" + sum);
        
        return prob;
	}
	
	
	
	
	/**
	 * returns the distribution of querying according to kfar
	 * @param pool
	 * @return probability for each instance
	 * @throws Exception
	 */
	public double[] distributionToQueryKfar (DataContainer pool) throws Exception {
		int trnSize = m_fullTrainingSet.size();
		
		FarthestKernelSampler sampler = new FarthestKernelSampler();
		FastVector initSampler = new FastVector();
		// Every current training instance is passed as the initial sample.
		for (int i = 0 ; i < trnSize ; i++){
			InstanceContainer pIns = m_fullTrainingSet.getInstance(i);
			initSampler.addElement(pIns);
		}
		
		return sampler.nextDistribution(m_svm.getParams(), pool, initSampler, m_scaling);
	}
	
	
	
	/**
	 * returns the distribution of querying according to error reduction
	 * We'll give each instance a loss value (where small loss = better to query):
	 *    loss = prob * (expected logistic loss after adding the instance with its predicted cls) + (1-prob) * (expected logistic loss after adding the instance with the other cls)
	 * At the end, we'll turn these loss values into probabilities by using softmax
	 * @param pool
	 * @return probability for each instance
	 * @throws Exception
	 */
	public double[] distributionToQueryErrorReduction (DataContainer pool) throws Exception {
		
		int poolSz = pool.size();
		double lowestLoss = Double.MAX_VALUE;
        double highestLoss = -Double.MAX_VALUE, currLoss;
        double prob[] = new double [poolSz];
        
        System.out.println("error-reduction dist");
        
        for (int i = 0 ; i < poolSz ; i++)
        	prob[i] = 0.0;
        
        int sampleSz;
        // The sample shrinks by m_dec per call and then stays at the minimum. With the defaults it
        // runs 100, 99, ... down to 10, then 10 from then on.
        if (m_currSampleSize <= m_minSampleSize) {
        	sampleSz = m_minSampleSize;
        	m_currSampleSize = m_minSampleSize;
        } else {
        	sampleSz = m_currSampleSize;
        	m_currSampleSize -= m_dec;
        }
        
        DataContainer sampledPool;
        int[] indexes;
        // When the pool is smaller than the sample, the whole pool is used with identity indexes.
        if (poolSz < sampleSz) {
        	sampleSz = poolSz;
        	sampledPool = pool;
        	indexes = new int[sampleSz];
        	for (int i = 0 ; i < sampleSz ; i++)
        		indexes[i] = i;
        } else {
        	indexes = new int[sampleSz];
            sampledPool = sampleFromPool (pool, sampleSz, m_rndm, indexes);
        }
        
        System.out.println("Sample size="+sampleSz);
        
		for (int i = 0; i < sampleSz; i++) {
			currLoss = 0.0;
			InstanceContainer ins = sampledPool.getInstance(i);
			double currConf = Math.abs (m_svm.confindenceOnInstance (ins));
			currConf = logisticRegression(currConf);
			
			int currCls = (int) m_svm.classifyInstance(ins);
			// The loss is weighted by the logistic confidence for the predicted class, and by its
			// complement for the other class (only classes 0 and 1 are handled).
			currLoss += expectedLogLoss(ins, currCls, sampledPool) * currConf;
			
			currCls = ((currCls==0)?1:0);
			currConf = 1.0 - currConf;
			currLoss += expectedLogLoss(ins, currCls, sampledPool) * currConf;
			
			int newIndx = indexes[i];
			// indexes maps a sample position to its pool position. Unsampled pool entries stay 0
			// and get no probability, which is why the final check sums over the whole pool.
			prob[newIndx] = currLoss;
			if (Utils.sm(prob[newIndx], lowestLoss)) lowestLoss = prob[newIndx];
            if (Utils.gr(prob[newIndx], highestLoss)) highestLoss = prob[newIndx];
		}
		
		//normalize in [0,1]
		for (int i = 0; i < sampleSz; i++) {
			int newIndx = indexes[i];
			if (Utils.eq(lowestLoss, highestLoss)) {
				prob[newIndx] = 0.5;
        	} else {
        		prob[newIndx] = (prob[newIndx] - lowestLoss) / (highestLoss - lowestLoss); 
        		
        		if (Utils.sm(prob[newIndx], 0.0)) prob[newIndx]=0.0;   // fix rounding errors
                if (Utils.gr(prob[newIndx], 1.0)) prob[newIndx]=1.0;
        	}
		}
		
		// scale in [0, m_scaling]
        double scale = m_scaling;
        for (int i = 0; i < sampleSz; i++) {
        	int newIndx = indexes[i];
            prob[newIndx] *= scale;
		}
        
        // run softmax
        double sum = 0.0;
        for (int i = 0; i < sampleSz; i++) {
        	int newIndx = indexes[i];
        	prob[newIndx] = Math.exp (-1.0 * prob[newIndx]);
            sum += prob[newIndx];
		}
        
     // normalize in [0,1]
        for (int i = 0; i < sampleSz; i++) {
        	int newIndx = indexes[i];
        	prob[newIndx] /= sum;
		}
        
      //debug
        for (int i = 0; i < sampleSz; i++) {
        	int newIndx = indexes[i];
        	if (Utils.grOrEq(prob[newIndx], 0.01))
        		System.out.println("prob["+newIndx+"]="+prob[newIndx]);
		}
        
        sum = 0.0;
        for (int i = 0; i < poolSz; i++) {
            sum += prob[i];
        }
        if (!Utils.eq(sum,1.0))
        	throw new Exception ("sum probs is not 1.0 - sum=" + sum);
        
        return prob;
	}
	
	
	
	
	/**
	 * return the expected logarithmic loss of the svm, after adding the instance with the given cls to the training set
	 * @param insToAdd
	 * @param cls
	 * @param pool the instances the loss is averaged over
	 * @return the average entropy of the retrained svm over the pool
	 * @throws Exception
	 */
	private double expectedLogLoss (InstanceContainer insToAdd, int cls, DataContainer pool) throws Exception {
		double currConf;
		InstanceContainer ins;
		int poolSz = pool.size();
		
		// add instance to training set, and retrain the svm
		insToAdd.setClassValue(cls);
		// The instance is appended, so removing the last element below undoes exactly this
		// addition. insToAdd keeps the class value set above afterwards.
		m_fullTrainingSet.addInstance(insToAdd);
		m_svm.buildClassifier(m_fullTrainingSet);
		
		// compute the summation
		double sum = 0.0;
		for (int i = 0 ; i < poolSz ; i++) {
			ins = pool.getInstance(i);
			currConf = Math.abs(m_svm.confindenceOnInstance(ins));
			currConf = logisticRegression(currConf);
			
			// class 1
			if (!Utils.eq(currConf,0))
				sum += currConf*Math.log(currConf);
			// class 0
			currConf = 1.0 - currConf;
			if (!Utils.eq(currConf,0))
				sum += currConf*Math.log(currConf);
			
			// Each term p*log(p) is at most 0, so a positive running sum means a probability left
			// [0, 1].
			if (Utils.gr(sum, 0.0))
				throw new Exception("sum is positive");
		}
		sum /= poolSz;
		// The sum is minus the mean entropy, so abs gives the mean binary entropy over the pool.
		sum = Math.abs(sum);
		
		// re-train the svm (without instance).
        m_fullTrainingSet.deleteInstance(m_fullTrainingSet.size()-1);
        m_svm.buildClassifier(m_fullTrainingSet);
		
		return sum;
	}
	
	
	
	
	/**
	 * maps a non-negative confidence into [0.5, 1] with the logistic function (used by error reduction)
	 * @param conf
	 * @return the logistic value of conf
	 * @throws Exception
	 */
	private double logisticRegression (double conf) throws Exception {
		if (Utils.sm(conf, 0.0))
			throw new Exception ("conf is negative"+conf);
		
		// For conf >= 0 the logistic value lies in [0.5, 1). For example, conf=0 gives 0.5.
		double res = (1 / (1 + Math.exp(-1.0 * conf)));
		if (Utils.sm(res,0.5) || Utils.gr(res, 1.0))
			throw new Exception ("logic reg is not in [0.5, 1]");
		
		return res;
	}
	
	
	
	
	private double getLastReward() throws Exception {
		// The normalisation maps a difference in [1-e, e-1] onto [0, 1], which holds when both
		// entropy values lie in [0, 1]. Example: last=1, prev=0 gives e-1 and a reward of 1; equal
		// values give 0.5. Anything outside that range throws below.
		double reward = Math.exp(m_lastEntropyRes) - Math.exp(m_previousEntropyRes);
		
		// normalization to [0, 1]
		reward = (reward - 1.0 + Math.E) / (2.0 * (Math.E - 1.0));
		
		if (Utils.sm(reward, 0.0) || Utils.gr(reward, 1.0))
			throw new Exception ("reward out of range="+reward+ " last="+m_lastEntropyRes+" prev="+m_previousEntropyRes);
		
		return reward;
	}
    
    
    
    
    
    
    private int instanceToQueryMAB3 (DataContainer	pool) throws Exception
    {
    	int chosenIndx = -1;
    	int numAlgos = 3;
    	FastVector indexes;
    	double[][] dist = new double[numAlgos][];
    	double[][] dist2 = new double[numAlgos][];
    	double limit = m_distLimit;
    	
    	
    	// get the distribution over the instances from each active algorithm
    	dist[SIMPLE] = distributionToQuerySimple(pool);
    	dist[KFAR] = distributionToQueryKfar(pool);
    	dist[ERROR_REDUCTION] = distributionToQueryErrorReduction(pool);
    	
    	// now, we remove elements with low probabilities
    	indexes = new FastVector();
    	// Halve the limit until at least one instance passes. Each distribution sums to 1, so some
    	// entry is at least 1/poolsize and the loop ends. Example: limit 0.05 with all probs 0.01
    	// passes at 0.00625.
    	while (indexes.size() == 0) {
    		for (int i = 0 ; i < dist[0].length; i++) {
        		if (Utils.grOrEq(dist[SIMPLE][i], limit)
        		||  Utils.grOrEq(dist[KFAR][i], limit)
        		||  Utils.grOrEq(dist[ERROR_REDUCTION][i], limit))
        			indexes.addElement(new Integer(i));
    		}
    		limit = limit / 2.0;
    	}
    	
    	dist2[SIMPLE] = new double[indexes.size()];
    	dist2[KFAR] = new double[dist2[SIMPLE].length];
    	dist2[ERROR_REDUCTION] = new double[dist2[SIMPLE].length];
    	for (int i = 0 ; i < dist2[SIMPLE].length; i++){
    		int indx = ((Integer) indexes.elementAt(i)).intValue();
    		dist2[SIMPLE][i] = dist[SIMPLE][indx];
    		dist2[KFAR][i] = dist[KFAR][indx];
    		dist2[ERROR_REDUCTION][i] = dist[ERROR_REDUCTION][indx];
    	}
    	System.out.println("K="+dist2[0].length);

    	
    	// The bandit is created lazily on the first MAB query of a session. On every later call
    	// the reward for the previous choice is credited first, using the probabilities stored at
    	// the end of the previous call, and only then is a new action chosen.
    	if (m_mab == null) {
    		m_mab = new MultiArmBandit2(m_mabRndmFlag);
    		m_mab.start(numAlgos, m_rndm);
    	}
    	else {
    		double reward = getLastReward();
    		m_mab.updateReward(reward, m_chosenProbs);
        }
    	
    	// chooseAction indexes the filtered arrays in dist2, so the result is mapped back to a
    	// pool position through indexes.
    	int indx = m_mab.chooseAction(dist2);
    	chosenIndx = ((Integer) indexes.elementAt(indx)).intValue();
        
    	if (chosenIndx < 0 || chosenIndx > pool.size()-1)
    		throw new Exception("chosenIndx out of range. poolsize="+pool.size() + " indx=" + chosenIndx);
    	
    	// store the prob used to choose the instance (for the reward)
    	for (int i = 0 ; i < numAlgos ; i++)
    		m_chosenProbs[i] = dist[i][chosenIndx];
    	
    	return chosenIndx;
    }
    
    
    
    
    
    private String[] copyOptions(String[] options)
    {
        String[] optionsCopy = new String[options.length];
        for(int i=0;i<optionsCopy.length;i++)
            optionsCopy[i] = new String(options[i]);
        return optionsCopy;
    }
    
   
    
    
    


    /**
     * Parses a given list of options. Valid options are: <p>
     *
     * D -> if flag is on, then MAB draws each action by its probability (instead of taking the most probable one) <p>
     * H -> use random querying on the first H instances <p>
     * S -> use random seed <p>
     * A -> scaling of heuristic (distributions) <p>
     * L -> limit value to reduce heuristic (distributions) <p>
     *  
     * <!-- options-start -->
     * Valid options are: <p/>
     *
     * <pre> -S &lt;num&gt;
     *  Random number seed.</pre>
     * 
     * <pre> -D</pre>
     *  MAB draws each action by its probability
     *  if the flag is given, otherwise it takes the most probable one
     *  
     *  
     * <pre> -H &lt;num&gt;
     * use Random querying on first H instances
     * default to 0 (use active querying from the start)
     * 
     * 
     * -L &lt;num&gt;
     * limit value to reduce heuristic (distributions)
     * default to 0.05
     * 
     * -A &lt;num&gt;
     * scaling the heuristic (distributions)
     * default to 100.0
     * 
     * <!-- options-end -->
     *
     * Options after -- are passed to the designated sub-learner object.
     *
     * @param options the list of options as an array of strings
     * @exception Exception if an option is not supported
     */
    public void setOptions(String[] options) throws Exception
    {
        super.setOptions(options);

        String SString = Utils.getOption('S', options);
        if  (SString.length() != 0)
            setSeed(new Integer(SString).intValue());
        
        // The -D flag alone makes the bandit draw its action by probability.
        if (Utils.getFlag('D', options))
        	m_mabRndmFlag = true;
        
        String HString = Utils.getOption('H', options);
        if (HString.length() != 0)
        	m_initialRandom = new Integer(HString).intValue();
        
        String LString = Utils.getOption('L', options);
        if (LString.length() != 0)
        	m_distLimit = new Double(LString).doubleValue();
        
        String AString = Utils.getOption('A', options);
        if (AString.length() != 0)
        	m_scaling = new Double(AString).doubleValue();
        
        
        
        // get the rest for the SVM      
        String [] svmOptions = Utils.partitionOptions(options);
        m_svm.setOptions(svmOptions);
        
        Utils.checkForRemainingOptions(options);

    }
    
    public Enumeration listOptions () {
        FastVector newVector = new FastVector(1);
        newVector.addElement(new Option(
                    "\tRandom seed.\n\t(Default is 1234567)",
                    "S", 1, "-S <seed>"));


        return newVector.elements();
    }



    public String[] getOptions()
    {
        String[] options      = new String[m_mabRndmFlag ? 9 : 8];

        int current = 0;

        options[current++] = "-S";
        options[current++] = ""+m_seed;
        options[current++] = "-H";
        options[current++] = ""+m_initialRandom;
        options[current++] = "-L";
        options[current++] = ""+m_distLimit;
        options[current++] = "-A";
        options[current++] = ""+m_scaling;
        if (m_mabRndmFlag)
            options[current++] = "-D";

        return withParentOptions(options);
    }


    /**
     * Returns a string describing the Active learner
     * @return 	String		a description of the Active learner
     */
    public String toString()
    {  
        StringBuffer	msg;

        msg = new StringBuffer();

        msg.append ("SvmSimpleCluster Active Learner\n"
                + "-----------------------");
        msg.append(("The SVM used:\n" + m_svm.toString()));

        return msg.toString();
    }
    
    
    
    
	/**
     * Main function
	 * @param args                                the commandline options
     */
    public static void main(String [] args)
	{
		try
        {
			System.out.println(ActiveEvaluationPlotter.evaluateModelAndPlot(new SvmMAB3Info(), args));
            ActiveEvaluationPlotter.Plot(m_selfTestInfo, "entropy");
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
    }

}
