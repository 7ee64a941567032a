/*
 * Loads cross-validation folds from a directory of .asc or .arff files and hands them out as
 * Instances, one training and one testing set per fold. The constructor counts matching files to
 * find the fold count, then loads fold 0 of both kinds at once. trainCVNoCopy and testCVNoCopy
 * each keep only the most recently loaded fold in their array and drop the one before. After
 * randomize, training folds are drawn at random from the single original training fold, and every
 * test request reads fold 0. numAttributes, numInstances and emptySet read whichever training fold
 * is currently cached.
 */
package weka.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Random;

/**
* The set of ASCII (.asc) or ARFF (.arff) files representing a dataset in a
* cross-validation mode.
* In this case the middle part of the data file name is the number of file in
* range [1,numberOfFolds]
* Class InstancesAscSet relies on Instances ctor reading Instance from ASCII
* file 
* <code>Instances</code> are not lazy.
* <code>InstancesAscSet</code> provide a memory cache which stores 
* the last built training/testing set.
*
* @see Instances
*/



public class InstancesAscSet implements DataRealizator
{
	/**
	 * Number of folds, derived from the file count in the constructor and replaced by numRndFolds
	 * in randomize.
	 */
	private int m_numSets = 0;
    private boolean m_sparseModeFlag = false;
	/**
	 * Slot of m_trainingSet holding the cached training fold; every other slot is null after a
	 * load.
	 */
	private int m_currTrainCache = -1;
	private int m_currTestCache = -1;
	private String m_dataSetPath;
	private String m_dataSetName;
	private Instances []   m_trainingSet;
	private Instances []   m_testingSet;
	private String m_fileType = null;
	/**
	 * Holds one of the negative codes below; the _RND codes are set only by randomize.
	 */
	private int m_type = NO_TYPE;
	private Instances m_oneFoldTrainingSet;
	private Random m_rndm;
	/**
	 * Instances drawn for each random training fold; stays -1 until randomize.
	 */
	private int m_numRndInst;

	private static final int NO_TYPE = 0;
	private static final int ASC = -1;
	private static final int ARFF = -2;
	private static final int ASC_RND = -3;
	private static final int ARFF_RND = -4;

	/**
	 * A fold's file name is path + suffix + (fold + 1) + extension, e.g. fold 0 of directory "d/x"
	 * in ASC form reads "d/x/x_train_data_1.asc".
	 */
	private static final String m_trainDataSuffix = new String ("_train_data_");
	private static final String m_trainLabelsSuffix = new String ("_train_labels_");
	private static final String m_testDataSuffix = new String ("_test_data_");
	private static final String m_testLabelsSuffix = new String ("_test_labels_");
    /**
     * A file named exactly SPARSE in the directory switches ASC reading into sparse mode.
     */
    private static final String m_sparse = new String ("SPARSE");

    
    /**
	* <code>InstancesAscSet</code> is the set of <code>Instances</code> read
	* from a given directory
	*/
	public InstancesAscSet (String dirName) throws Exception 
	{
    	File dir = new File(dirName);
		if (!dir.isDirectory())
		{
			throw new Exception ("InstancesAscSet Ctor receives " +
                "a directory");

		}
		String [] files = dir.list();
		// The dataset name is the text after the last '/', so the path must use '/' separators.
		int slashIndx = dirName.lastIndexOf ("/");
		m_dataSetName = new String (dirName.substring(slashIndx+1, dirName.length()));
		m_dataSetPath = new String (dirName+"/"+m_dataSetName);
        m_numSets = 0;
		m_fileType = null;
		for (int i=0; i<files.length; i++)
		{
			// The extension is fixed by the first .asc or .arff file in listing order; files with
			// the other extension are then not counted.
			if (m_fileType==null)
			{	
				if (files[i].endsWith(".asc")) 
				{
					m_fileType = new String (".asc");
					m_type = ASC;
				}
				else 
					if (files[i].endsWith(".arff")) 
					{
						m_fileType = new String (".arff");
						m_type = ARFF;
					}

			}
			if ( (m_fileType!=null) && (files[i].endsWith(m_fileType)) )
				m_numSets = m_numSets + 1;
            if ( files[i].compareTo(m_sparse)==0)
                  m_sparseModeFlag = true;
		}

		if (m_fileType==null)
			throw new Exception ("InstancesSet: unknown format");

        // An ASC fold has four files (train data, train labels, test data, test labels) and an
        // ARFF fold two, so 12 .asc files give 3 folds; integer division drops leftovers.
        if (m_type==ASC)
        {
        	m_numSets = m_numSets/4;
        }
        else
        if (m_type==ARFF)
            {
        	m_numSets = m_numSets/2;
            }
            else
            throw new Exception ("InstancesSet: unknown format");

		m_trainingSet = new Instances [m_numSets];
		m_testingSet = new Instances [m_numSets];

		for (int i=0; i<m_numSets; i++) 
		{
			m_trainingSet [i] = null;
			m_testingSet [i] = null;
		}
		// Both caches start at slot 0, so the loads below fill slot 0 without evicting anything.
		m_currTrainCache = 0;
		m_currTestCache = 0;
		trainCVNoCopy(m_numSets, 0);
		testCVNoCopy(m_numSets, 0);
		m_oneFoldTrainingSet = null;
		m_rndm = null;
		m_numRndInst = -1;

	}

	/**
	 * Fold indexes are 0-based, file numbers 1-based.
	 */
	private String buildFileName (String suffix, int indx)
	{
			return (new String (m_dataSetPath+suffix+(indx+1)+m_fileType));
	}

	public Instances trainCVNoCopy (int numFolds, int numFold) throws Exception 
	{
		// Only numFolds is checked; numFold indexes the array directly.
		if (numFolds>m_numSets)
			throw new Exception ("InstancesAscSet: number of folders to large");

		// A cache hit returns the shared cached object; callers that modify it should use trainCV.
		if ( m_trainingSet[numFold]!=null)
			return m_trainingSet [numFold];
		Instances instances = null;
		if (m_type==ASC)
		{
			instances = new Instances (buildFileName(m_trainDataSuffix, numFold), 
                buildFileName (m_trainLabelsSuffix, numFold), m_dataSetName,
                m_sparseModeFlag);
			instances = clearEmptyInstances (instances);
		}
		else 
			if (m_type==ARFF)
			{ 
				 BufferedReader reader = 
         			new BufferedReader (new FileReader(buildFileName (m_trainDataSuffix, numFold)));
    			 try { instances = new Instances (reader); } finally { reader.close(); }
       			 // The class is taken to be the last attribute of an ARFF file.
       			 instances.setClassIndex(instances.numAttributes()-1);
			} 
			else
				if ((m_type==ASC_RND) || (m_type==ARFF_RND))
				{
					// copyInst holds references to all original instances, so draws can delete
					// from it without changing the original fold.
					int size = m_oneFoldTrainingSet.numInstances();
					Instances copyInst = new Instances (m_oneFoldTrainingSet,0);
					int i;
					for (i=0; i<size; i++)
					{
						copyInst.addNoCopy(m_oneFoldTrainingSet.instance(i));
					}
					instances = new Instances (m_oneFoldTrainingSet,0);
					// draw m_numRndInst instances without replacement
					for (i=0; i<m_numRndInst; i++)
					{
							// Each draw picks a uniform index among the remaining instances and
							// then removes it, so 30 draws from 100 instances give 30 distinct
							// ones; an evicted fold requested again is redrawn and differs.
							int indx = (int)(copyInst.numInstances()*m_rndm.nextDouble());
							instances.addNoCopy(copyInst.instance(indx));
							copyInst.delete(indx);
					}	

				} 
			
			else throw new Exception ("InstancesAscSet: unknown format");

		m_trainingSet [numFold] = instances;
		// Evicting the previous slot keeps only one training fold in memory.
		if (m_currTrainCache !=numFold)
		{
			m_trainingSet [m_currTrainCache] = null;
			m_currTrainCache = numFold;
		}
		System.out.println ("\nTrainFold "+numFold+"\n"+printSet(instances));
		return instances;
	}

	public Instances trainCV (int numFolds, int numFold) throws Exception 
	{
		Instances instances = trainCVNoCopy (numFolds, numFold);
		// Copying the cached set keeps caller changes from reaching the cache.
		return new Instances (instances);
	}
        
	public Instances trainCVRatio (int numFolds, int numFold, double ratio) throws Exception 
	{
		// The ratio is not used; the cached set itself is returned.
		return trainCVNoCopy (numFolds, numFold);
    }


	public Instances testCVNoCopy (int numFolds, int numFold) throws Exception 
	{
		if (numFolds>m_numSets)
			throw new Exception ("InstancesAscSet: number of folders to large");
		// Random mode has only one original test set, so every fold maps to slot 0 of the test
		// array, which randomize leaves at its old length.
		if ( (m_type==ASC_RND) || (m_type==ARFF_RND))
			numFold = 0;
		if ( m_testingSet[numFold]!=null)
			return  m_testingSet [numFold];
		Instances instances = null;
		// The _RND types read test files the same way as their base format.
		if ( (m_type==ASC) || (m_type==ASC_RND))
		{
			instances = new Instances (buildFileName (m_testDataSuffix, numFold),
            	buildFileName (m_testLabelsSuffix, numFold), m_dataSetName,m_sparseModeFlag);
			instances = clearEmptyInstances (instances);
 
		} else 
			if ( (m_type==ARFF) || (m_type==ARFF_RND) )
			{
				BufferedReader reader = new BufferedReader (
				new FileReader (buildFileName (m_testDataSuffix, numFold) ));
				try { instances =  new Instances (reader); } finally { reader.close(); }
				instances.setClassIndex(instances.numAttributes()-1);
			} 
			else
			throw new Exception ("InstancesSet: unknown format");

		m_testingSet [numFold] = instances;
		if (m_currTestCache !=numFold)
		{
			m_testingSet [m_currTestCache] = null;
			m_currTestCache = numFold;
		}
		System.out.println ("\nTestFold "+numFold+"\n"+printSet(instances));
		return instances;
	}

	
    public Instances testCV (int numFolds, int numFold) throws Exception
	{
		Instances instances = testCVNoCopy (numFolds, numFold);
		return new Instances (instances);
    }


	public Instances testCVRatio (int numFolds, int numFold,
                                         double ratio) throws Exception {
		return testCVNoCopy (numFolds, numFold);
    }


    /**
     * Only the first instance is checked; if it is not sparse the set is returned unchanged.
     * Otherwise instances whose ids list has at most one entry are dropped, and kept ones are
     * shared, not copied.
     */
    private Instances clearEmptyInstances (Instances instances) throws Exception
	{
		Instance ins = instances.instance(0);
		if (! (ins instanceof SparseInstance))
			return instances;
		int size = instances.numInstances();
		Instances copyInst = new Instances (instances,0);
		for (int i=0; i<size; i++)
		{
			SparseInstance sIns = (SparseInstance) instances.instance(i);
			if (sIns.ids().size()>1)
				copyInst.addNoCopy (sIns);
			
		}
		return copyInst;
		
	}
    public void stratify (int n) throws Exception
    {
    }

    public void randomize (Random rndm) throws Exception
    {
    }

    public void  randomize (Random rndm, int numRndFolds,
                         int numRndInst) throws Exception {
        // -1 leaves the fold layout and type unchanged; randomize with more than one original
        // fold, or a second call with numRndFolds other than 1, throws.
        if ( numRndInst==-1)  //-1 leaves the data unchanged
            return;
        if ( numRndInst<=0)
            throw new Exception ("InstancesAscSet - RndInst <= 0 "+numRndInst);
        if ( numRndFolds<=0)
            throw new Exception ("InstancesAscSet - RndFolds <= 0 "+numRndFolds);
        if (m_numSets!=1)
        	throw new Exception ("InstancesAscSet - RndFolds are supported only when "+
                            "1 original exist");
		if (m_type==ASC)
			m_type = ASC_RND;
		else 
			if (m_type==ARFF)
				m_type = ARFF_RND;

		if (m_trainingSet[0]==null)
		{
			throw new Exception("Testing set is null");
		}
		else
		m_oneFoldTrainingSet = m_trainingSet[0];
		m_rndm = rndm;
		m_numRndInst = numRndInst;
		m_numSets = numRndFolds;
		m_trainingSet = new Instances [m_numSets];
		for (int i=0; i<m_numSets; i++)
		{
        	m_trainingSet [i] = null;
		}
		// The new array is all null, so starting at slot 0 makes the load below evict nothing.
		m_currTrainCache = 0;
		trainCVNoCopy (m_numSets, 0);
    }

    public int defaultNumFolds ()
    {
        return m_numSets;
    }

    public int numAttributes ()
        {
                // The cached slot is filled by the constructor and by each load, so this reads the
                // last loaded training fold.
                return m_trainingSet[m_currTrainCache].numAttributes();
        }

    public int numInstances ()
        {
                return m_trainingSet[m_currTrainCache].numInstances();
        }

   	public Instances emptySet()
	{
		return new Instances(m_trainingSet[m_currTrainCache],0);
    }

	private void printSetToFileSvmLight (Instances instances, String fileName)
	throws Exception
	{
		int numInst = instances.numInstances();
		StringBuffer text = new StringBuffer();
		FileOutputStream outFile = new FileOutputStream (fileName); 
		for (int i=0; i<numInst; i++)
        {
			// Each instance is cast to SparseInstance, so this works on sparse sets only; all
			// lines are collected in one buffer and written at once.
			SparseInstance sIns = (SparseInstance) instances.instance(i);
			sIns.toStringBuffSvmLight(text);
		}
		 outFile.write(text.toString().getBytes());
		outFile.close();
	}


    private String  printSet (Instances instances) throws Exception
    {	
		int posCount = 0;
		int negCount = 0;
		Instance ins;	
		Enumeration instEnum = instances.enumerateInstances();
		StringBuffer res = new StringBuffer();
		res.append ("Relation "+instances.relationName()+"\n");
		while (instEnum.hasMoreElements())
		{
			ins = (Instance) instEnum.nextElement();
			// Class value 0 counts as negative and any other value as positive, so in multi-class
			// data every non-zero class is counted as positive.
			if ( ((int) ins.classValue())==0)
				negCount++;
			else
				posCount++;
		}
		 res.append ("Total number of instances: "+(posCount+negCount)+"\n");
		 res.append ("Positive instances: "+posCount+"\n");
		 res.append ("Negative instances: "+negCount+"\n");
		 res.append ("Class index "+instances.classIndex()+"\n");
		 return res.toString();
	}

	

}
