package weka.active;

import java.util.Random;

import weka.core.Utils;

/** This is an implementation of the EXP4 algorithm. 
 *
 *  The algorithm assumes a selection among k available actions by 
 *  n experts. To select an action the algorithm requires
 *  the advice matrix denoting the advice probability of each expert
 *  to take each action. The result of an action is then reported as 
 *  a reward to the algorithm, who also is told the probability that it 
 *  had to choose that action, and internally updates its weights.
 */

class MABExp4 {

    /** The number of experts */
    public int          	m_numExperts = 0;

    /** The vector of probabilities of each experts for the next step -
     *  it is maintained as part of the internal state of the algorithm */
    public double []    	m_expertProb = null;
	/**
	 * Unnormalised expert weights. They start at 1 and are multiplied by exp(alpha * reward) on
	 * each update. m_expertProb is these weights divided by their sum.
	 */
	public double []		m_expertUnnormProbs = null;

    /** The action chosen in the last step */
    public int    	    	m_lastActionChoise = -1;

    /** The probability of choosing the last action,
     *  as calculated by the algo in the last step */
    public double	    	m_lastActionProb = 0;

	/** The probabilities for each action for the last step */
	public double       	m_lastActionProbArr[] = null;


    /** Random Number Generator for selecting using the probabilities*/
    public Random       	m_rndm = null;


    /** parameters for the algorithm, 0 \le \gamma,\alpha \le 1 */
    private double     		m_alpha = 0.5;
    private double	    	m_gamma = 0.5;

//------------------------------------------------------
//     Algorithm methods
//------------------------------------------------------

    public MABExp4() {}

    /** Init the algorithm - set initial probabilities for
     *  the experts
     */
    public void start(int numExperts, Random rndm) {
		// With no action chosen, updateReward does nothing until the next chooseAction.
		m_lastActionChoise = -1;
		m_lastActionProb = 0;
	
		m_rndm = rndm;
		
		m_numExperts = numExperts;
		m_expertProb = new double[numExperts];
		m_expertUnnormProbs = new double[numExperts];
		int i;
		for (i = 0; i < numExperts; i++)
	    	m_expertProb[i] = 1.0 / numExperts;
		for (i = 0; i < numExperts; i++)
		    m_expertUnnormProbs[i] = 1;
    }

    /** Returns the choice of the algo for the next action
     *  based on m_expertProb[] and the probability
     *  given from each expert for each of the actions.
     *  Gamma and alpha are derived from <code>GLimit</code>.
     */
    public int chooseAction(
	    						double [][] adviceProbs,
			    				double GLimit,
			    				boolean rndmFlag ) 
    	        				throws Exception {
		// One row per expert and one column per action. Every row is taken to be as long as row 0.
		if (adviceProbs.length != m_numExperts)
	    	throw new Exception("wrong number of experts");

		double [] actionsProb = new double[adviceProbs[0].length]; // the action probabilities for the algo
		int numActions = actionsProb.length;
	
		// get gamma and alpha
		m_gamma = getBestGamma(GLimit, numActions);
		// Gamma and alpha are recomputed from GLimit on every call, so values given to setGamma or
		// setAlpha do not last past it.
		m_alpha = getBestAlpha(GLimit, m_gamma, numActions);
		System.out.println("ChooseAction: gamma="+m_gamma+" alpha="+m_alpha);

        System.out.println("Probs of experts: ");
        for (int i = 0; i < m_numExperts; i++)
            System.out.println(" prob["+i+"]="+m_expertProb[i]);
        System.out.println("");

		double sumProbs = 0.0;
		for (int i = 0; i < numActions; i++) {
		    double sumPerAction = 0.0;
	    	for (int j = 0; j < m_numExperts; j++)
				sumPerAction += m_expertProb[j] * adviceProbs[j][i];
		    // Mixes the weighted advice with the uniform distribution. With gamma 0.5, 4 actions
		    // and weighted advice 0.6: 0.5*0.6 + 0.5*0.25 = 0.425. For gamma above 0, every action
		    // gets at least gamma / numActions, which bounds the division by the chosen
		    // probability in updateReward.
		    actionsProb[i] = (1-m_gamma)*sumPerAction + m_gamma*(1.0/numActions);

	        sumProbs += actionsProb[i];
		}
		normalize(actionsProb, actionsProb, sumProbs, false);

		// get the chosen action
		m_lastActionChoise = chooseWithProb(actionsProb, rndmFlag);
		// Kept for the importance weighting in updateReward.
		m_lastActionProb = actionsProb[m_lastActionChoise];
		m_lastActionProbArr = actionsProb;
		return  m_lastActionChoise;
    }
	
    /** Update the probabilities for the experts
     *  based on the reward for the experts
     *  given the reward.
     */
    public void updateReward(double reward, double [] chosenProbs) throws Exception {
		if (m_lastActionChoise == -1)
	    	return;

        double [] rewards = new double[m_numExperts];
        int i;
        for (i = 0; i < rewards.length; i++)
            rewards[i] = reward / m_lastActionProb * chosenProbs[i];

        // update probabilities based on the previous probs of the experts
        double sum = 0.0;
        for (i = 0; i < m_numExperts; i++) {
            m_expertUnnormProbs[i] *= Math.exp(m_alpha * rewards[i]);

	    	// exp can overflow; these checks stop before infinite weights reach normalize.
	    	if (Double.isInfinite(m_expertUnnormProbs[i]))
				throw new Exception("Infinite prob");

	    	sum += m_expertUnnormProbs[i];

			if (Double.isInfinite(sum))
				throw new Exception("Infinite sum prob");
		}

        // normalize
		normalize(m_expertProb, m_expertUnnormProbs, sum, false);
    }


    /** Chooses a value from an array according to its probability.
     *  If the rndmFlag is false, then it returns the max of 
     *  prob over all prob[i].
     */
    public int chooseWithProb(double [] prob, boolean rndmFlag) throws Exception {
	
		if (rndmFlag) {
		    // Walks the cumulative sum until it reaches r in [0,1). It throws if rounding leaves
		    // the total below r.
		    double r = m_rndm.nextDouble();
		    double sum = 0.0;
		    for (int i = 0; i < prob.length; i++) {
				sum += prob[i];
				if (Utils.grOrEq(sum, r))
					return i;
		    }
	        throw new Exception("failed chooseWithProb");
		} else {
	        // select according to the max probability
	        double maxProb = -Double.MAX_VALUE;
	        int maxProbIndx = -1;
	        for (int i = 0; i < prob.length; i++) {
	            // Strictly greater within Weka's tolerance, so the lowest index wins a tie. An
	            // empty array leaves the index at -1 and throws.
	            if (Utils.gr(prob[i], maxProb)) {
	                maxProb = prob[i];
	                maxProbIndx = i;
	            }
	        }
	        if (maxProbIndx == -1) {
	            throw new Exception("failed chooseWithProb");
	        }
	        
		    return maxProbIndx;
	    }
    }


//------------------------------------------------------
//     Util methods
//------------------------------------------------------

    public void normalize(
                            double []dst, 
                            double []src,
                            double sum,
                            boolean printFlag)  throws Exception {
	
        int l = dst.length;
		if (l != src.length)
	    	throw new Exception("length src dst no equal");
	
		int i;
		// A zero or non-finite sum gives a result that fails the sum-to-1 check below, so the
		// method throws.
		for (i = 0; i < l; i++)
	    	dst[i] = src[i] / sum;
	
		// verify that the result sums to 1
		sum = 0.0;
		if (printFlag)
			System.out.println(" ");
		for (i = 0; i < l; i++) {
			if (printFlag)
	        System.out.print(" prob["+i+"]="+dst[i]);
			sum += dst[i];
		}
		if (printFlag)
			System.out.println(" ");
		if (!Utils.eq(sum, 1.0))
			throw new Exception("sum of prob is not 1 sum="+sum);
    }

    /** Set alpha for the experiments */
    public void setAlpha(double alpha) { m_alpha = alpha;}
    /** Get alpha */
    public double getAlpha() { return m_alpha; }

    /** Set gamma for the experiments */
    public void setGamma(double gamma) { m_gamma = gamma;}
    /** Get gamma */
    public double getGamma() { return m_gamma; }

    /** The alpha is derived from the gamma of the mixture
     *  as gamma / numActions; GLimit is not used.
     */
    public double getBestAlpha(double GLimit, double bestGamma, 
	                           int numActions) {
	
        // For example, gamma 0.5 with 4 actions gives alpha 0.125.
        return bestGamma / numActions;
    }

    /** Get the best gamma based on an upper bound on the gain,
     *  capped at 1.
     */
    public double getBestGamma(double GLimit, int numActions) {
        double k = numActions; // number of actions
        double n = m_numExperts; // number of experts

        // gamma = min(1, sqrt(k ln n / ((e - 1) * GLimit))). At GLimit = k ln n / (e - 1) this is
        // exactly 1, and a limit four times larger gives 0.5.
        double r = Math.sqrt(k*Math.log(n)/((Math.E - 1.0)*GLimit));
        if (Utils.gr(r, 1.0))
            r = 1.0;
        return r;
    }
}
