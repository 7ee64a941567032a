package weka.active;

import java.util.Random;

import weka.core.Utils;

/** This uses the MABExp4 algorithm. The main difference is the
 *  it supports the multiple mode changes of the real MAB
 *  problem, as required by the input of active learning,
 *  by increasing the limit by a fixed multiplier each epoch.
 *  It also gets rewards directly (instead of l_max),
 *  and supports multiple experts.
 */

public class MultiArmBandit2 {
    /**
     * Holds the expert weights; it is replaced in start and reset at the start of each epoch.
     */
    private MABExp4 m_algo;

    // the cumulative rewards for choosing each expert
    private double [] m_rewards;
	
    // best reward in the rewards for a single dist
    private double        m_bestReward = 0;
	
    // current limit for alpha/gamma
    private double        m_currLimit = 0;
	
    // how much we increase the size to the lower bound at each epoch
    private double	      m_multiplier = 4;
	
    // flag signaling the start of an new game
    private boolean       m_restart=false;
	
    // the random generator for the algo
    private Random 	      m_rndm = null;
	
    // flag to denote whether always to select the highest prob expert or 
    // select according to its probability
    private boolean	      m_rndmFlag = false;
	
	
    /**
     * If true, actions are drawn by their probabilities; if false, the most probable action is
     * taken.
     */
    public MultiArmBandit2(boolean rndmFlag) {
        m_rndmFlag = rndmFlag;
    }
	
	
    /** Init the algorithm. The cumulative rewards of all
     *  <code>numExperts</code> experts are set to 0 and a restart
     *  is flagged for the next action choice.
     *  The first initial limit for the gamma/alpha is
     *  set to
     *  numActions * ln(numExperts) / (e - 1).
     */
    public void start(int numExperts, Random rndm) {
        m_algo = new MABExp4();
	
        m_rndm = rndm;
        m_rewards = new double [numExperts];
        for (int i = 0; i < numExperts; i++)
            m_rewards[i] = 0;
        m_bestReward = 0;
        // The limit is set on the next chooseAction, since the number of actions is only known
        // from the advice matrix.
        m_restart = true;
    }
	
    /** Returns the choice of the algo for the next action
     *  based on the probability of the experts given
     *  the advice probabilities of the experts (denoted by the
     *  <code>adviceProbs</code> matrix which is
     *  of size (numExperts x numActions). The value
     *  <code>adviceProbs[i][j]</code> means the probability advised
     *  by expert i for action j.
     */
    public int chooseAction(double [][] adviceProbs) throws Exception {
	
        if (m_restart) {
            int numActions = adviceProbs[0].length;
            int numExperts = m_rewards.length;
            // This limit makes the first gamma exactly 1. Each later multiplication by
            // m_multiplier (4) halves gamma.
            m_currLimit = numActions * Math.log(numExperts) / (Math.E - 1.0);
            m_algo.start(m_rewards.length, m_rndm);
            m_restart = false;
        }
		
        // return the action choosen
        return m_algo.chooseAction(adviceProbs, m_currLimit, m_rndmFlag);
    }
	
	
    /** Given the <code>reward</code> for the last action chosen,
     *  and the probability for choosing each action by the dists,
     *  update the rewards and the limit of the experts and
     *  the time.
     */
    public void updateReward(double reward, double [] chosenProbs) throws Exception 
    {
        // One chosen-action probability per expert.
        if (chosenProbs.length != m_algo.m_numExperts)
            throw new Exception("wrong number of experts");
		
		// update the rewards of the experts	
        double bestReward = -Double.MAX_VALUE;
        double [] rewards = new double[m_algo.m_numExperts];
        for (int i = 0; i < rewards.length; i++) 
        {
            // The cumulative reward here is reward times the expert's probability, without
            // dividing by the chosen probability as MABExp4 does.
            rewards[i] = reward * chosenProbs[i];
            m_rewards[i] += rewards[i];
	    
			// update the best reward
            if (Utils.gr(m_rewards[i], bestReward))
                bestReward = m_rewards[i];
        }
		
        // update the experts
        m_algo.updateReward(reward, chosenProbs);
		
        // check if we need to increase the alpha/gamma limit
        if (Utils.gr(bestReward, m_bestReward)) {
	    
            m_bestReward = bestReward;

            // Uses the alpha from the last chooseAction. A new epoch multiplies the limit by 4 and
            // resets the expert weights to uniform, while m_rewards and m_bestReward carry over.
            double check = m_currLimit - 1/m_algo.getAlpha();
            if (Utils.gr(bestReward, check)) 
            {
                m_currLimit *= m_multiplier;
                m_algo.start(m_algo.m_numExperts, m_rndm);
            }
        }
    }
	
	// return the probabilities of taking each action at the last round
	double [] getLastActionProbs() {
		// The array from the last chooseAction; null until the first chooseAction after start.
		return m_algo.m_lastActionProbArr;
	}
}
