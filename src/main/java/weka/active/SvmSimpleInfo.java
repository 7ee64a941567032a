package weka.active;

import java.util.Enumeration;

import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.InstanceContainer;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

public class SvmSimpleInfo extends SvmActiveLearner implements RandomUser, OptionHandler {
		
		/**
		 * Asks the parent strategy first and falls back to least-confidence selection only when it
		 * returns -1; if that also yields -1, an exception is thrown.
		 */
		public int instanceToQuery(DataContainer pool) throws Exception {
			int res = super.instanceToQuery(pool);
			if (res != -1)
				return res;
			
			res = instanceToQuerySimpleMode(pool);
			if (res != -1) {
				System.out.println("\tquerying in simple mode. indx="+pool.getInstance(res).getIndex());
				return res;
			}
			
			throw new Exception("no res");
		
		}
		
		/**
		 * With an empty pool, closest stays -1, which makes instanceToQuery throw.
		 */
		private int instanceToQuerySimpleMode(DataContainer pool) throws Exception {
			
			//select the most informative instance - one with the least confidence.
			int closest = -1;			
			int size = pool.size();
			double minConf = Double.MAX_VALUE;
			for (int i = 0; i < size; i++) {
				InstanceContainer ins = pool.getInstance(i);
				double currConf = Math.abs(m_svm.confindenceOnInstance(ins));
				// Using smaller-or-equal means ties go to the later index.
				if (Utils.smOrEq(currConf, minConf) ) {
					minConf = currConf;
					closest = i;
				}
			}

			return closest;
		}

		public double[] distributionToQuery(DataContainer pool) throws Exception {
			int size = pool.size();

			double lowestConf = Double.MAX_VALUE;
			double highestConf = - Double.MAX_VALUE;
			
			double[] prob = new double[size];
			
			System.out.println("simple dist");
			
			//first assign each probability
			for (int i = 0; i < size; i++) {
				InstanceContainer ins = pool.getInstance(i);
				double currConf = Math.abs(m_svm.confindenceOnInstance(ins));
				
				//assign with absolute values ("confidence" is the absolute distance from the margin)
				prob[i] = currConf;
				
				//check whether its the smallest and highest
				if (Utils.sm(prob[i], lowestConf))
					lowestConf = prob[i];
				if (Utils.gr(prob[i], highestConf))
					highestConf = prob[i];
			}
			
			//normalize the probabilities
			for (int i = 0; i < size; i++) {
				
				// Normalization needs a nonzero range, so all-equal confidences map every instance
				// to 0.5, giving a uniform distribution.
				if (Utils.eq(lowestConf, highestConf)) {
					prob[i] = .5; //if low and high are equal- every instance gets 0.5
				} else {
					prob[i] = (prob[i] - lowestConf)/(highestConf - lowestConf);
					
					// Clamping keeps rounding from pushing values outside [0,1].
					if (Utils.sm(prob[i], 0))
						prob[i] = 0;
					
					if (Utils.gr(prob[i], 1))
						prob[i] = 1;
				}
			}
			
			// Values in [0,100] keep exp from overflowing, and they sharpen the weights:
			// normalized 0 gives exp(0)=1, normalized 1 gives exp(-100), about 3.7e-44.
			double scale = 100;
			
			//scale the values before the softmax
			for (int i = 0; i < size; i++)
				prob[i] = scale * prob[i];
			
			//now we have the values, apply a softmax to get a probability distribution
			double sum = 0;
			for (int i = 0; i < size; i++) {
				// The negative sign gives the least confident instance the largest weight.
				prob[i] = Math.exp(-1*prob[i]);
				sum += prob[i];
			}
			
			//normalize
			for (int i = 0; i < size; i++)
				prob[i] /= sum;
			
			for (int i = 0; i < size; i++)
				if (Utils.grOrEq(prob[i], .01))
					System.out.println("prob["+i+"]="+prob[i]);
			
			
			//go over again and check sum
			sum = 0;
			for (int i = 0; i < size; i++)
				sum += prob[i];

			// An empty pool leaves the sum at 0, so it fails here.
			if (!Utils.eq(sum, 1))
				throw new Exception("sum probs is not 1.0 - sum="+sum);
			
			return prob;
		}
		
		
		private String[] copyOptions(String[] options) {
			String [] optionsCopy = new String[options.length];
			
			for (int i = 0; i < optionsCopy.length; i++) 
				optionsCopy[i] = new String(options[i]);
			return optionsCopy;
		}

	
		public void setOptions(String[] options) throws Exception {
			
		// Parent options are consumed first, then -S; options after "--" go to the SVM, and any
		// leftovers raise an exception.
		super.setOptions(options);

		  String SString = Utils.getOption('S', options);
		  if (SString.length() != 0)
		    setSeed((Integer.valueOf(SString).intValue()));

		  String[] svmOptions = Utils.partitionOptions(options);
		  m_svm.setOptions(svmOptions);
		  Utils.checkForRemainingOptions(options);

		}
	
	  /**
	   * Returns an enumeration describing the available options.
	   *
	   * @return an enumeration of all the available options.
	   */
	  public Enumeration listOptions() {

	    FastVector newVector = new FastVector(1);

	    newVector.addElement(new Option("\tRandom seed.\n"
	    		+"\t(Default is 1234567)",
	    		"S", 1, "-S <seed>"));

	    return newVector.elements();
	  }

	  /**
	   * Gets the current option settings for the OptionHandler.
	   */
	  public String [] getOptions() {

	    // The parent's options and the seed are reported, not the SVM options.
	    String [] options = new String [2];
	    int current = 0;

	    options[current++] = "-S"; options[current++] = "" + m_seed;
	    return withParentOptions(options);
	  }

	  /**
	   * Returns a string representation.
	   *
	   * @return a string representation
	   */
	  public String toString() {

	    StringBuffer msg = new StringBuffer();
	    
	    msg.append("SvmSimpleCluster Active Learner\n-----------------------");
	    
	    msg.append("The SVM used:\n"+m_svm.toString());
	    
	    return msg.toString();
	  }
	  
	static public void main(String args[]) {

		try {

			System.out.println(ActiveEvaluationPlotter.evaluateModelAndPlot(new SvmSimpleInfo(), args));
			ActiveEvaluationPlotter.Plot(m_selfTestInfo, "entropy");
			
		}	  
		catch (Exception e) {
			System.err.println(e.getMessage());
        	e.printStackTrace();
		}
	}

	}
