package weka.core;

import java.util.Random;

/**
* DataRealizator is an abstract wrapper for  <code> Instances </code>
* 
* Data realizator is the owner of a data using it with bound to a concrete
* realization of <code> Instances </code> class.
* The purpose is to define index of class value of all <code> Instances </code>
* built by the realizator.
* An owner ot realizator should use only interface defined
* by <code> DataRealizator </code>
*
* @see Instances
*/
public  interface DataRealizator {


       public void stratify (int n) throws Exception;

        public void randomize (Random rndm) throws Exception;

        public void randomize (Random rndm, int numRndFolds, int numRndInst) throws Exception;

        /**
         * n is the number of folds and n1 the 0-based fold index.
         */
        public Instances trainCV (int n, int n1) throws Exception;

        /**
         * NoCopy variants may return a set the realizator keeps, so changes to it can reach later
         * calls.
         */
        public Instances trainCVNoCopy (int n, int n1) throws Exception;

        public Instances trainCVRatio (int n, int n1, double r) throws Exception;

        public Instances testCV (int n, int n1) throws Exception;

        public Instances testCVNoCopy (int n, int n1) throws Exception;

        public Instances testCVRatio (int n, int n1, double r) throws Exception;

	public int defaultNumFolds();
	public int numAttributes();
	public int numInstances();
	public Instances emptySet();

}
