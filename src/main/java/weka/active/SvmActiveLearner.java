/*
 * Implements an active learner around an SvmLib model, with a mode code that picks between a
 * tuning-and-holding path and several parameter or model-selection paths. convertData first turns
 * the pool into SvmLib's format. In the half modes it also removes a random sample to tune the RBF
 * gamma or polynomial degree, caching the chosen values under ./params/. setDataAndPool then
 * numbers the pool instances so predictions can be placed by index, and startActiveLearningSession
 * must run before buildClassifier, since it creates the hold-out list and self-test vectors. Each
 * buildClassifier call records the newest labeled instance, grows the full training set, scores it
 * by prediction entropy or cross-validation, may hold back recent instances, and retrains. Scores
 * go into static FastVectors shared by every learner object and session, indexed by training-set
 * size minus one.
 */
package weka.active;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.libsvm.SvmLib;
import weka.classifiers.libsvm.svm_parameter;
import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.InstanceContainer;
import weka.core.Instances;
import weka.core.Utils;

/**
 *
 * Active learner based on SvmLib. Makes use of self estimate based approach.
 *
 */
public abstract class SvmActiveLearner extends ActiveLearner implements DifferentFormatHandler
{
	/**
	 * Sentinel for no class or no query yet; it fills m_firstClassSeen, m_wasQueried entries,
	 * partition slots and query results, so a real class value of -1 would be indistinguishable
	 * from it.
	 */
	protected static final int UNCLASSIFIED = -1;
	
	/**
	 * The model behind classifyInstance; entropyCalc and sucOnTestSet retrain it in place, so
	 * during parameter search it holds the last grid value tried until the final build.
	 */
	protected SvmLib m_svm = new SvmLib();
	/**
	 * Becomes true once labeled data holds a class other than m_firstClassSeen; until then no SVM
	 * is built and classifyInstance answers with that first class.
	 */
	protected boolean m_classifierExist = false;
	protected int m_firstClassSeen = UNCLASSIFIED;
	/**
	 * Set by -I; makes printMeg and waitForUser block on standard input between steps.
	 */
	private boolean m_waitForUserFlag = false;
	/**
	 * Original-format instances aligned with m_pool; in the half modes only those left after
	 * tuning sampling. initIndexesAndFlags and betterInInfoGain use its size as the number of
	 * indexable instances.
	 */
	protected Instances m_data;
	/**
	 * SvmLib-format pool; instance i here and instance i of m_data get the same index from
	 * initIndexesAndFlags.
	 */
	protected DataContainer m_pool;
	/**
	 * The set the final model is built on: the container passed to the first buildClassifier call,
	 * possibly missing up to three recent instances moved into m_holdOut.
	 */
	protected DataContainer m_trainingSet;
	/**
	 * Every labeled instance in query order, never reduced by holding; used for scoring, and in
	 * the selection modes as the training data.
	 */
	protected DataContainer m_fullTrainingSet;
	/**
	 * Indexed by pool index; holds the class of each queried instance and UNCLASSIFIED for the
	 * rest.
	 */
	protected int[] m_wasQueried;
	
	//random selection mode
	protected Random m_rndm = null;
	/**
	 * Read only when m_rndm is first created.
	 */
	protected int m_seed = 1234567;
	
	//self estimate results saver
	protected FastVector m_holdOut;
	/**
	 * Static, so shared by all learner objects and kept across sessions; element k is a FastVector
	 * of per-session scores taken when the full training set had k+1 instances (entropy or
	 * accuracy, times 100).
	 */
	protected static FastVector m_selfTestInfo = null;
	
	//self estimate results saver
	protected static FastVector m_selfTestPosRatio = null;
	/**
	 * Filled only in MODE_CEM_PROOF and indexed like m_selfTestInfo: the true class-0 percentage
	 * over training set plus pool; m_selfTestSVM holds the predicted class-0 percentage over the
	 * same instances.
	 */
	protected static FastVector m_selfTestActualPosRatio = null;
	protected static FastVector m_selfTestSVM = null;
	
	//self estimate results saver
	protected static FastVector m_selfTestC45 = null;
	protected static FastVector m_selfTestBPM = null;
	protected static FastVector m_selfTestNN = null;
	protected static FastVector m_selfTestAccC45 = null;
	protected static FastVector m_selfTestAccBPM = null;
	protected static FastVector m_selfTestAccNN = null;

	//last note taken from self estimate
	protected double m_lastEntropyRes;
	protected double m_previousEntropyRes;
	/**
	 * Same pair computed over all instances, labeled ones included; buildClassifier holds an
	 * instance when the last value is strictly below the previous.
	 */
	protected double m_lastFullEntropyRes;
	protected double m_previousFullEntropyRes;

	/**
	 * Grid scanned with 10-fold CV on the sampled instances in convertDataHalfMode; m_degree is
	 * its polynomial counterpart.
	 */
	private static final double m_gamma[] = {0.01,0.03,0.05,0.07,0.1,0.3,0.5,0.7,1.0,2,3.0,4.0,5.0};
	private static final double m_degree[]= {1.0,2.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0};
	/**
	 * Coarser grids used by paramSelection and modelSelection; m_polynomial picks which one.
	 */
	private static final double m_gammaMS[] = {0.01,0.05,0.1,0.5,1.0,5.0};
	private static final double m_degreeMS[]= {1.0,4.0,7.0,10.0,13.0,16.0};
	
	/**
	 * Random source for tuning sampling and its CV folds, created on first use from m_seedForGamma
	 * and never reset, so successive calls draw different samples.
	 */
	private Random m_rndmForGamma = null;
	private int m_seedForGamma = 84912;
	/**
	 * Share of the pool removed for tuning, set by -R. With 0.5 and 101 instances, (int)50.5 gives
	 * 50 sampled and 51 left in the pool.
	 */
	private double m_sampleRatio = 0.5;
	
	/**
	 * Relative to the working directory; FileOutputStream fails if the directory does not exist.
	 */
	private static final String m_paramsPath = "./params/";
	/**
	 * Chosen parameter values in session order, loaded from or saved to a params file and kept
	 * across sessions, so each session reads or appends the next entry; m_reading tells whether
	 * values come from the file and m_paramsIndx is the next entry to read.
	 */
	private FastVector m_params = null;
	private boolean m_reading = false;
	private int m_paramsIndx = -1;
	/**
	 * Set by -P; makes every tuning path choose a polynomial degree instead of an RBF gamma.
	 */
	private boolean m_polynomial = false;
	
	/**
	 * Test data as given and in SvmLib format, stored by the two-argument convertData when it
	 * receives instances.
	 */
	private Instances m_origTestSet;
	private DataContainer m_testSet;
	
	/**
	 * NORMAL, NORMAL_CV and CEM_PROOF take the half-mode conversion and holding path; ACTIVE_CEM
	 * and ACTIVE_LOO run paramSelection on every build; the MS codes run modelSelection at exactly
	 * 20 labeled instances.
	 */
	protected static final int MODE_ACTIVE_NORMAL = 0;
	protected static final int MODE_ACTIVE_NORMAL_CV = 11;
	protected static final int MODE_ACTIVE_CEM = 1;
	protected static final int MODE_ACTIVE_LOO = 2;
	protected static final int MODE_MS_BEST = 3;
	protected static final int MODE_MS_LOO = 4;
	protected static final int MODE_MS_CEM = 5;
	protected static final int MODE_MS_WORST = 6;
	protected static final int MODE_MS_BEST_ALL = 7;
	protected static final int MODE_MS_LOO_ALL = 8;
	protected static final int MODE_MS_CEM_ALL = 9;
	protected static final int MODE_MS_WORST_ALL = 10;
	protected static final int MODE_CEM_PROOF = 12;
	
	private int m_mode = MODE_ACTIVE_NORMAL;
	
	/**
	 * Converts the whole pool, then removes a random m_sampleRatio share for tuning, so m_pool and
	 * m_data end up holding only the rest. The gamma or degree comes from the params file when one
	 * exists, otherwise from a 10-fold CV scan whose best value is appended to m_params and
	 * written back. Returns the reduced pool.
	 */
	private DataContainer convertDataHalfMode(Instances pool) throws Exception 
	{
		DataContainer convertedData = null;
		DataContainer sampled = null;
		// Empty copy with the same header; addNoCopy fills it with the pool's own objects so
		// sampleForGamma can delete by the same position in both views and keep them aligned.
		Instances empty = new Instances(pool,0);
		
		if (m_rndmForGamma == null)
			m_rndmForGamma = new Random(m_seedForGamma);
		
		convertedData = m_svm.convertData(pool);
		
		int size = pool.size();
		for (int i = 0; i < size; i++)
		{
			empty.addNoCopy(pool.instance(i));
		}
		
		sampled = sampleForGamma(convertedData, empty, m_sampleRatio,m_rndmForGamma);
		
		System.out.println("\nTrain:"+convertedData.toString());
		System.out.println("\nSampled:"+sampled.toString());
		
		// Only the first call per object opens the file; later calls keep using m_params and
		// m_paramsIndx, taking one stored value per call.
		if (m_params == null)//not already read
		{
			String fileName;
			if (m_polynomial == false)
				fileName = new String(m_paramsPath+pool.relationName()+"_cls");
			else
				fileName = new String(m_paramsPath+pool.relationName()+"_poly_cls");
				
			File f = new File(fileName);
			// The file holds a serialized FastVector of Double values, one per earlier tuning run.
			if (f.exists() == true)//can read from file
			{
				FileInputStream inFile = new FileInputStream(f);
				ObjectInputStream inObj = new ObjectInputStream(inFile);
				
				m_params = (FastVector)inObj.readObject();
				inObj.close();
				
				m_reading = true;
				m_paramsIndx = 0;
			} 
			else//no file to read
			{
				m_params = new FastVector();
				m_reading = false;
			}
		}
		
		if (m_polynomial == false)//optimizing gamma
		{
			if (m_reading == true)
			{
				setGamma(((Double)m_params.elementAt(m_paramsIndx)).doubleValue());
				m_paramsIndx++;
			}
			else
			{
				// Starts below any score so the first grid value is always kept; Utils.gr is
				// strict, so on a tie the earlier, smaller value wins.
				double bestSuc = -Double.MAX_VALUE;
				int bestGammaIndx = -1;
				for (int i = 0; i < m_gamma.length; i++)
				{
					double suc = KFoldCV(sampled,10,m_gamma[i],m_rndmForGamma);
					System.out.println("gamma="+m_gamma[i]+" suc="+suc*100);
					if (Utils.gr(suc,bestSuc))
					{
						bestSuc = suc;
						bestGammaIndx = i;
					}
				}
				
				setGamma(m_gamma[bestGammaIndx]);
				System.out.println("BestGamma="+m_gamma[bestGammaIndx]);
				
				// The whole list is rewritten each time, so the file gains one entry per tuning
				// run.
				m_params.addElement(new Double(m_gamma[bestGammaIndx]));
				
				String fileName = new String(m_paramsPath+pool.relationName()+"_cls");
				File f = new File(fileName);
				FileOutputStream outFile = new FileOutputStream(f);
				ObjectOutputStream outObj = new ObjectOutputStream(outFile);
				
				outObj.writeObject(m_params);
				outObj.close();
			}
		}
		else//optimizing degree
		{
			if (m_reading == true)
			{
				setDegree(((Double)m_params.elementAt(m_paramsIndx)).doubleValue());
				m_paramsIndx++;
			}
			else
			{
				double bestSuc = -Double.MAX_VALUE;
				int bestDegreeIndx = -1;
				for (int i = 0; i < m_degree.length; i++)
				{
					double suc = KFoldCV(sampled,10,m_degree[i],m_rndmForGamma);
					System.out.println("degree="+m_degree[i]+" suc="+suc*100);
					if (Utils.gr(suc,bestSuc))
					{
						bestSuc = suc;
						bestDegreeIndx = i;
					}
				}
				
				setDegree(m_degree[bestDegreeIndx]);
				System.out.println("BestDegree="+m_degree[bestDegreeIndx]);
				
				
				m_params.addElement(new Double(m_degree[bestDegreeIndx]));
				
				String fileName = new String(m_paramsPath+pool.relationName()+"_poly_cls");
				File f = new File(fileName);
				FileOutputStream outFile = new FileOutputStream(f);
				ObjectOutputStream outObj = new ObjectOutputStream(outFile);
				
				outObj.writeObject(m_params);
				outObj.close();
			}
		}
		
		// Stores the reduced pool; the sampled instances are no longer part of it.
		m_pool = convertedData;
		m_data = empty;
		
		return convertedData;
	}
	
	/**
	 * Full-pool conversion for the other modes: nothing is set aside and m_data is the caller's
	 * Instances itself.
	 */
	private DataContainer convertDataFullMode(Instances pool) throws Exception 
	{
		DataContainer convertedData = m_svm.convertData(pool);
		
		m_pool = convertedData;
		m_data = pool;
		
		return convertedData;
	}
	
	/* (non-Javadoc)
	 * @see weka.active.DifferentFormatHandler#convertData(weka.core.Instances)
	 */
	public DataContainer convertData(Instances pool) throws Exception 
	{
		DataContainer data;
		if ((m_mode == MODE_ACTIVE_NORMAL) || (m_mode == MODE_ACTIVE_NORMAL_CV) 
			|| (m_mode == MODE_CEM_PROOF))
			data = convertDataHalfMode(pool);
		else
			data = convertDataFullMode(pool);
		
		return data;
	}
	
	/**
	 * Converts test data using the format of former. Only a non-empty set replaces m_origTestSet
	 * and m_testSet, which sucOnTestSet and sucOnOrigTestSet read; an empty one is converted and
	 * returned without being stored.
	 */
	public DataContainer convertData(Instances data, DataContainer former) throws Exception 
	{
		if (data.size() > 0)
		{
			m_origTestSet = data;
			m_testSet = m_svm.convertData(data,former);
			
			return m_testSet;
		}
		
		return m_svm.convertData(data,former);
	}

	/* (non-Javadoc)
	 * @see weka.active.ActiveLearner#instanceToQuery(weka.core.DataContainer)
	 */
	public int instanceToQuery(DataContainer pool) throws Exception 
	{
		// Prints an empty line and, with -I, pauses.
		printMeg("");
		
		//check if no labeled examples yet, so need to return trivial query
		int res = instanceToQueryInitMode(pool);
		if (res != UNCLASSIFIED)
		{
			System.out.println("\tquerying in init mode. indx="+pool.getInstance(res).getIndex());
			return res;
		}
		
		// In the half modes the SVM is rebuilt on every labeled instance, held ones included,
		// before the query is chosen; the method then returns UNCLASSIFIED, meaning it picked no
		// index itself.
		if (m_mode == MODE_ACTIVE_NORMAL || (m_mode == MODE_ACTIVE_NORMAL_CV) 
			|| (m_mode == MODE_CEM_PROOF))
		{
			m_svm.buildClassifier(m_fullTrainingSet);
		}
		
		return UNCLASSIFIED;
	}

	/* (non-Javadoc)
	 * @see weka.active.ActiveLearner#distributionToQuery(weka.core.DataContainer)
	 */
	public double[] distributionToQuery(DataContainer pool) throws Exception 
	{
		return null;
	}
	
	/**
	 * Uniform index in 0..size-1: with 10 instances and a draw of 0.37, ceil(3.7)-1 gives 3. Needs
	 * m_rndm, which startActiveLearningSession creates.
	 */
	protected int instanceToQueryRandomMode(DataContainer pool) throws Exception
	{
		int poolSize = pool.size();
		
		return (int)Math.ceil(poolSize*m_rndm.nextDouble())-1;
	}
	
	/**
	 * Called after each query with the labeled set whose last instance is the new one; needs
	 * setDataAndPool and startActiveLearningSession first. Records the query, extends
	 * m_fullTrainingSet and the self-test vectors, and retrains once two classes are known, either
	 * with scoring plus holding or with parameter or model selection.
	 */
	public void buildClassifier(DataContainer data) throws Exception 
	{
		updateNewQueryResult(data);
		
		// The first container passed in becomes m_trainingSet, so holding below removes from and
		// returns to that same object.
		if (m_trainingSet == null)
			m_trainingSet = data;
		
		if (m_fullTrainingSet == null)
		{
			m_fullTrainingSet = m_trainingSet.makeEmptyCopy();
			int size = m_trainingSet.size();
			for (int i = 0; i < size; i++)
				m_fullTrainingSet.addInstance(m_trainingSet.getInstance(i));
		} 
		else
		{
			// Later calls take only the last instance of m_trainingSet, so exactly one new labeled
			// instance is expected per call.
			m_fullTrainingSet.addInstance(m_trainingSet.getInstance(m_trainingSet.size()-1));				
		}
		
		// Each self-test vector needs an entry for the current full size; the full set grows by
		// one per call, so a gap larger than one means a call was skipped and throws.
		if (m_selfTestInfo.size() < m_fullTrainingSet.size())
		{
			if (m_fullTrainingSet.size()-1 != m_selfTestInfo.size())
				throw new Exception("missed some queires! selfTestSize="+m_selfTestInfo.size()+" dataSize="+m_fullTrainingSet.size());
			m_selfTestInfo.addElement(new FastVector());
		}
		
		if ((m_mode == MODE_CEM_PROOF))
		{
			if (m_selfTestPosRatio.size() < m_fullTrainingSet.size())
			{
				if (m_fullTrainingSet.size()-1 != m_selfTestPosRatio.size())
					throw new Exception("missed some queires! selfTestSize="+m_selfTestPosRatio.size()+" dataSize="+m_fullTrainingSet.size());
				m_selfTestPosRatio.addElement(new FastVector());
			}
			if (m_selfTestActualPosRatio.size() < m_fullTrainingSet.size())
			{
				if (m_fullTrainingSet.size()-1 != m_selfTestActualPosRatio.size())
					throw new Exception("missed some queires! selfTestSize="+m_selfTestActualPosRatio.size()+" dataSize="+m_fullTrainingSet.size());
				m_selfTestActualPosRatio.addElement(new FastVector());
			}
			if (m_selfTestSVM.size() < m_fullTrainingSet.size())
			{
				if (m_fullTrainingSet.size()-1 != m_selfTestSVM.size())
					throw new Exception("missed some queires! selfTestSize="+m_selfTestSVM.size()+" dataSize="+m_fullTrainingSet.size());
				m_selfTestSVM.addElement(new FastVector());
			}
		}
		
		//check if there are at least two different classes, needed to svm work
		if (m_firstClassSeen == UNCLASSIFIED)
			m_firstClassSeen = (int)(data.getInstance(0).classValue());
		
		// The SVM needs two classes, so until a second class appears in data the method returns
		// without building and classifyInstance answers with the first class.
		if (m_classifierExist == false)
		{
			//check how many classes we have in newly
			//obtained labeled instance.
			int size = data.size();
			for (int i = 0; i < size; i++)
			{
				InstanceContainer ins = data.getInstance(i);
				
				if ((int)ins.classValue() != m_firstClassSeen)
				{
					m_classifierExist = true;
					break;
				}
			}
			
			if (m_classifierExist == false)
			{
				waitForUser();
				return;
			}
		}//if there was only one class then we do not need to build
		 //classifier, later instance will be classified with this class
		
		//update classifier
		if ((m_mode == MODE_ACTIVE_NORMAL) || (m_mode == MODE_ACTIVE_NORMAL_CV)
				|| (m_mode == MODE_CEM_PROOF))			
		{
			// This build on all labeled instances is what betterInInfoGain and
			// betterInSelfEstimate score, since both read m_svm or its current parameter.
			m_svm.buildClassifier(m_fullTrainingSet);
			
			if ((m_mode == MODE_ACTIVE_NORMAL) || (m_mode == MODE_CEM_PROOF))
				betterInInfoGain(m_fullTrainingSet, m_pool);
			else//CV
				betterInSelfEstimate(m_fullTrainingSet, m_pool);
					
			//if less than 3 inst held then consider holding again
			if ((m_holdOut.size() <= 2) && 
					Utils.sm(m_lastFullEntropyRes,m_previousFullEntropyRes))
			{
				// Taken when fewer than three instances are held and the full-set score fell
				// strictly: the newest instance moves from m_trainingSet to m_holdOut. Otherwise
				// every held instance goes back. For example, full entropy falling from 0.95 to
				// 0.90 with one instance held makes two held.
				m_holdOut.addElement(m_trainingSet.getInstance(m_trainingSet.size()-1));
				m_trainingSet.deleteInstance(m_trainingSet.size()-1);
				
				System.out.println("HOLDING. size="+m_holdOut.size());
			}
			else
			{
				System.out.println("RETURNING "+m_holdOut.size());
				
				Enumeration instEnum = m_holdOut.elements();
				while (instEnum.hasMoreElements())
				{
					InstanceContainer ins = (InstanceContainer)instEnum.nextElement();
					m_trainingSet.addInstance(ins);
				}
				
				m_holdOut.removeAllElements();
			}
			
			// The final model uses m_trainingSet, so held instances do not shape it until they are
			// returned.
			System.out.println("building classifier gamma="+m_svm.getGamma());			
			m_svm.buildClassifier(m_trainingSet);
		}
		else//else we have one of the cluster labeling modes
		{//means we need to use the whole data to build svm, to test the
		 //current labeling...we don't need to sample with re-placement
			if ((m_mode == MODE_ACTIVE_CEM) || (m_mode == MODE_ACTIVE_LOO))
			{//model selection
				// A parameter is chosen on every build; its value stays set on m_svm for the build
				// on the next line.
				paramSelection(m_fullTrainingSet);
				System.out.println("building classifier gamma="+m_svm.getGamma());			
				m_svm.buildClassifier(m_fullTrainingSet);
			}
			else//else some sort of evaluation on test set
			{
				//does the model selection and builds the svm model
				modelSelection(m_fullTrainingSet);
				
				// modelSelection acts only at exactly 20 labeled instances and may add the whole
				// pool to m_fullTrainingSet, so this build can include pool instances with their
				// true labels.
				m_svm.buildClassifier(m_fullTrainingSet);
			}
		}
	}

	/* (non-Javadoc)
	 * @see weka.active.ActiveLearner#classifyInstance(weka.core.InstanceContainer)
	 */
	public double classifyInstance(InstanceContainer instance) throws Exception 
	{
		// Before two classes are seen, returns the first seen class, or the missing value when
		// nothing is labeled yet.
		if (m_classifierExist == false)
		{
			if (m_firstClassSeen != UNCLASSIFIED)
				return m_firstClassSeen;
			else
				return Instance.missingValue();
		}
		else
		{
			// Instance objects go to SvmLib's Instance overload, anything else to its
			// InstanceContainer overload.
			if (instance instanceof Instance)
			{
				Instance inst = (Instance)instance;
				
				return m_svm.classifyInstance(inst);
			}
			else
				return m_svm.classifyInstance(instance);
		}
	}
	
	/* (non-Javadoc)
	 * @see weka.active.ActiveLearner#startActiveLearningSession()
	 */
	public void startActiveLearningSession() throws Exception 
	{
		// Resets per-session state. m_rndm is made only once, so later sessions continue its
		// sequence and setSeed after the first session does not affect it; the static self-test
		// vectors and m_params also survive, so results accumulate across sessions.
		m_classifierExist = false;
		m_firstClassSeen = UNCLASSIFIED;
		m_data = null;
		m_wasQueried = null;
		m_trainingSet = null;
		m_fullTrainingSet = null;
		m_pool = null;
		
		// Must exist before the first buildClassifier in the half modes, which reads its size.
		m_holdOut = new FastVector();
		
		if (m_rndm == null)
			m_rndm = new Random(m_seed);
		
		if (m_selfTestInfo == null)
			m_selfTestInfo = new FastVector();
		
		if (m_mode == MODE_CEM_PROOF)
		{
			if (m_selfTestPosRatio == null)
				m_selfTestPosRatio = new FastVector();
			if (m_selfTestActualPosRatio == null)
				m_selfTestActualPosRatio = new FastVector();
			if (m_selfTestSVM == null)
				m_selfTestSVM = new FastVector();
		}		
		
		m_lastEntropyRes = 0.0;
		m_previousEntropyRes = 0.0;
		m_lastFullEntropyRes = 0.0;
		m_previousFullEntropyRes = 0.0;
	}
	
	//entropy or cross-validation based model selection.
	//train is the full training set. m_pool
	//contains query examples.
	private double  paramSelection(DataContainer train) throws Exception
	{
		// Each grid value is scored on train and the highest is set on m_svm; ties keep the
		// earlier value since Utils.gr is strict. In MODE_ACTIVE_LOO, 20 or fewer instances use
		// leave-one-out and more use 10-fold CV drawn from m_rndm.
		double paramGrid[] = m_polynomial ? m_degreeMS : m_gammaMS;
		double bestSuc = -Double.MAX_VALUE;
		int bestParamIndx = -1;
		
		if (m_mode == MODE_ACTIVE_CEM)
			System.out.println("!!!!!!! choosing with entropy");
		else if (m_mode == MODE_ACTIVE_LOO)
		{
			if (train.size() <= 20)
				System.out.println("!!!!!!! choosing with leave one out ");
			else
				System.out.println("!!!!!!! choosing with 10-fold CV ");
		}			
		else
			throw new Exception("Unknwon mode value");
					
		for (int i = 0; i < paramGrid.length; i++)
		{
			double suc;
			
			if (m_mode == MODE_ACTIVE_CEM)
				suc = entropyCalc(train, paramGrid[i]);
			else
			{
				if (train.size() <= 20)
					suc = leaveOneOut(train, paramGrid[i]);
				else
					suc = KFoldCV(train,10, paramGrid[i],m_rndm);
			}
									
			System.out.println("param="+paramGrid[i]+" suc="+suc*100);
			if (Utils.gr(suc,bestSuc))
			{
				bestSuc = suc;
				bestParamIndx = i;
			}
		}
				
		// paramSelection sets an RBF gamma, or with -P a polynomial degree, from the model selection
		// grid.
		setParam(paramGrid[bestParamIndx]);
		System.out.println("BestParam="+paramGrid[bestParamIndx]);
		
		return paramGrid[bestParamIndx];
	}
	
	/**
	 * Retrains m_svm with par on train and returns its accuracy on m_testSet, so the model changes
	 * as a side effect; e.g. 45 right of 60 gives 0.75. Needs a non-empty test set from the
	 * two-argument convertData.
	 */
	private double sucOnTestSet(DataContainer train, double par) throws Exception
	{
		int size = m_testSet.size();
		
		setParam(par);
		m_svm.buildClassifier(train);
		
		int suc = 0;
		for (int i = 0; i < size; i++)
		{
			InstanceContainer ins = m_testSet.getInstance(i);
			
			int cls = (int)m_svm.classifyInstance(ins);
			int correctCls = (int)ins.classValue();
			
			if (cls == correctCls)
				suc++;
		}
		
		return (double)suc/(double)size;
	}
	
	/**
	 * True only when m_svm classifies every instance of train correctly; stops at the first
	 * mistake, and an empty set gives true.
	 */
	protected boolean isSucOnTrainSet(DataContainer train) throws Exception
	{
		int size = train.size();
		boolean end = true;
		
		for (int i = 0; i < size; i++)
		{
			InstanceContainer ins = train.getInstance(i);
			
			int cls = (int)m_svm.classifyInstance(ins);
			int correctCls = (int)ins.classValue();
			
			if (cls != correctCls)
			{
				end = false;
				break;
			}
		}
		
		return end;
	}
	
	/**
	 * Accuracy of any Weka classifier on the stored original-format test set.
	 */
	private double sucOnOrigTestSet(Classifier classifier) throws Exception
	{
		int size = m_origTestSet.size();
		int suc = 0;

		for (int i = 0; i < size; i++)
		{
			Instance ins = m_origTestSet.instance(i);
			
			int cls = (int)classifier.classifyInstance(ins);
			int correctCls = (int)ins.classValue();

			if (cls == correctCls)
				suc++;
		}

		return (double)suc/(double)size;
	}
	
	/**
	 * Draws (int)(ratio*size) instances without replacement by deleting each pick from data, and
	 * deletes the same position from origData so both stay aligned. Both inputs are modified.
	 */
	private DataContainer sampleForGamma(DataContainer data, Instances origData,double ratio, Random rnd)
	{
		int size = data.size();
		int sampleSize = (int)(ratio*data.size());
		
		DataContainer sample = data.makeEmptyCopy(); 
		
		for (int i = 0; i < sampleSize; i++)
		{
			int indx = (int)Math.ceil(data.size()*rnd.nextDouble())-1;
			
			InstanceContainer ins = data.getInstance(indx);
			
			sample.addInstance(ins);
			
			data.deleteInstance(indx);
			if (origData != null)
				origData.deleteInstance(indx);
		}
		
		return sample;
	}
	
	/**
	 * Appends every current m_pool instance to data; the pool itself is left as is.
	 */
	private void addPoolToData(DataContainer data)
	{
		int poolSz = m_pool.size();
		
		for (int i = 0; i < poolSz; i++)
		{
			InstanceContainer ins = m_pool.getInstance(i);
			data.addInstance(ins);
		}
	}
	
	/**
	 * Only the pool argument is used, with m_data standing in for the data argument, so
	 * convertData must have run first.
	 */
	public void setDataAndPool(Instances data, DataContainer pool) throws Exception 
	{	
		initIndexesAndFlags(pool);
	}
	
	/**
	 * Gives the i-th instance of m_data and of pool the same index i, later used as a slot in
	 * partition arrays and m_wasQueried; m_data needs at least as many instances as pool.
	 */
	private void initIndexesAndFlags(DataContainer pool)
	{
		int size = pool.size();
		m_wasQueried = new int[size];
		
		for (int i = 0; i < size; i++)
		{
			InstanceContainer ins = m_data.getInstance(i);
			
			ins.setIndex(i);
			ins = pool.getInstance(i);
			ins.setIndex(i);
			
			m_wasQueried[i] = UNCLASSIFIED;
		}
	}
	
	//returns a query index while no classifier exists yet,
	//otherwise UNCLASSIFIED.
	protected int instanceToQueryInitMode(DataContainer pool) throws Exception
	{
		// After the first label, scans the pool's class values for the first instance that differs
		// from m_firstClassSeen; if none differs it throws, since no second class can be found.
		FastVector prevIndexes = new FastVector();
		int res = UNCLASSIFIED;
		
		//check if no labeled examples yet, so need to return trivial query
		if (m_firstClassSeen == UNCLASSIFIED)
			return 0;
		
		//still there is no classifier build
		if (m_classifierExist == false)
		{
			int size = pool.size();
			for (int i = 0; i < size; i++)
			{
				InstanceContainer ins = pool.getInstance(i); 
					
				if ((int)ins.classValue() != m_firstClassSeen)
				{
					res = i;
					break;
				}
			}
					
			if (res == UNCLASSIFIED)
				throw new Exception("only one class found");
		} 
				
		return res;
	}
	
	/**
	 * Stores the class of the newest labeled instance at its pool index in m_wasQueried; the index
	 * must come from initIndexesAndFlags.
	 */
	private void updateNewQueryResult(DataContainer data) throws Exception
	{
		InstanceContainer newIns = data.getInstance(data.size()-1);
		int newIndx = newIns.getIndex();
		int newClass = (int)newIns.classValue();
		
		m_wasQueried[newIndx] = newClass;
	}
	
	/**
	 * Computes two binary entropies of the SVM's class-0 versus other predictions: over the pool
	 * only, stored times 100 in m_selfTestInfo, then over pool plus labeled instances, kept in
	 * m_lastFullEntropyRes. Always returns true.
	 */
	protected boolean betterInInfoGain(DataContainer data, DataContainer pool) throws Exception
	{
		boolean res = true;
		
		int poolSize = pool.size();
		int trnSize = data.size();
		int partition[] = new int[m_data.size()];
		
		// Every index from 0 to m_data.size()-1 must belong to one of the two sets, so a size
		// mismatch throws.
		if (trnSize+poolSize != m_data.size())
			throw new Exception("trnSize="+trnSize+" poolSize="+poolSize+" total="+m_data.size());
		
		for (int i = 0; i < partition.length; i++)
			partition[i] = UNCLASSIFIED;
		
		for (int i = 0; i < poolSize; i++)
		{
			InstanceContainer ins = pool.getInstance(i);
			
			partition[ins.getIndex()] = (int)classifyInstance(ins);
		}
				
		int numPos = 0;
		int numNeg = 0;
		double ln2 = Math.log(2);
				
		for (int i = 0; i < partition.length; i++)
		{
			if (partition[i] != UNCLASSIFIED)
			{
				//inst is unlabled or labeled
				if (partition[i] == 0)
					numNeg++;
				else
					numPos++;
			}
		}	
				
		// Example: 30 of 100 pool predictions positive gives ratio 0.3 and entropy -0.3*log2 0.3 -
		// 0.7*log2 0.7 ≈ 0.521 + 0.360 = 0.881, recorded as 88.1; an all-one-class split gives 0.
		double ratio = (double)numPos/(double)(numNeg+numPos);
		System.out.println("posRatio: "+ratio);
						
		double entropy = 0;
		// Utils.eq skips the term for a zero share, avoiding log(0).
		if (Utils.eq(ratio,0.0) == false)
			entropy = -1*ratio*(Math.log(ratio)/ln2);
		
		ratio = 1 - ratio;
		if (Utils.eq(ratio,0.0) == false)
			entropy += -1*ratio*(Math.log(ratio)/ln2);
						
		System.out.println("entropy="+entropy);
		
		// Shifts before overwriting so the previous value holds the prior call's score.
		m_previousEntropyRes = m_lastEntropyRes;
		m_lastEntropyRes = entropy;
		
		((FastVector)m_selfTestInfo.elementAt(data.size()-1)).addElement(new Double(entropy*100));
				
		//labeled with data
		for (int i = 0; i < trnSize;i++)
		{
			InstanceContainer ins = data.getInstance(i);
			
			partition[ins.getIndex()] = (int)classifyInstance(ins);
		}
						
		//check if all were labeled
		for (int i = 0; i < partition.length;i++)
		{
			// Labeled instances are filled with predictions too, not true labels; any slot still
			// empty means the indexes do not cover every instance.
			if (partition[i] == UNCLASSIFIED)
				throw new Exception("There is an unclassified instance");
		}
		
		numNeg = 0;
		numPos = 0;
		
		for (int i = 0; i < partition.length; i++)
		{
			if (partition[i] == 0)
				numNeg++;
			else
				numPos++;
		}		
		
		ratio = (double)numPos/(double)(numNeg+numPos);
					
		entropy = 0;
		if (Utils.eq(ratio,0.0) == false)
			entropy = -1*ratio*(Math.log(ratio)/ln2);
				
		ratio = 1 - ratio;
		
		if (Utils.eq(ratio,0.0) == false)
			entropy += -1*ratio*(Math.log(ratio)/ln2);
						
		m_previousFullEntropyRes = m_lastFullEntropyRes;
		m_lastFullEntropyRes = entropy;
		
		if (m_mode == MODE_CEM_PROOF)//means we want to see the ranges of class ratio
		{
			System.out.println("$$$$$$$$$$$$$$ MODE_CEM_PROOF $$$$$$$$$$$$$$$");
			System.out.println("TrainSz="+trnSize+" poolSz="+poolSize);
		
			// From here the ratios are class-0 shares: SVM predictions over all instances, then
			// true labels of the training set, then true labels of training plus pool.
			ratio = (double)numNeg/(double)(numNeg+numPos);
			((FastVector)m_selfTestSVM.elementAt(data.size()-1)).addElement(new Double(ratio*100));
			
			System.out.println("1. SVM pool ratio: "+ratio);

			numNeg = 0;
			numPos = 0;
			for (int i = 0; i < trnSize; i++)
			{
				InstanceContainer ins = data.getInstance(i);
			
				if ((int)ins.classValue() == 0)
					numNeg++;
				else
					numPos++;
			}
			
			ratio = (double)numNeg/(double)(numNeg+numPos);
			((FastVector)m_selfTestPosRatio.elementAt(data.size()-1)).addElement(new Double(ratio*100));
			
			System.out.println("2. Chosen training set ratio: "+ratio);

			// numNeg and numPos are not reset, so this third ratio counts training and pool labels
			// together.
			for (int i = 0; i < poolSize; i++)
			{
				InstanceContainer ins = pool.getInstance(i);
			
				if ((int)ins.classValue() == 0)
					numNeg++;
				else
					numPos++;
			}
			
			ratio = (double)numNeg/(double)(numNeg+numPos);
			((FastVector)m_selfTestActualPosRatio.elementAt(data.size()-1)).addElement(new Double(ratio*100));
			
			System.out.println("3. Total training and pool ratio: "+ratio);
			System.out.println("$$$$$$$$$$$$$$ MODE_CEM_PROOF END $$$$$$$$$$$$$$$");
		}
				
		return res;
	}
	
	/**
	 * Scores the current parameter on all labeled data, leave-one-out up to 20 instances else
	 * 10-fold CV with m_rndm, and records accuracy times 100. Always returns true.
	 */
	protected boolean betterInSelfEstimate(DataContainer data, DataContainer pool) throws Exception
	{
		boolean res = true;
		
		double suc;
		// The current degree or gamma, so the score matches what m_svm was just built with.
		double param = m_polynomial ? m_svm.getParams().degree : m_svm.getGamma();
		
		if (data.size() <= 20)
			suc = leaveOneOut(data, param);
		else
			suc = KFoldCV(data,10,param,m_rndm);
		
		((FastVector)m_selfTestInfo.elementAt(data.size()-1)).addElement(new Double(suc*100));
		System.out.println("suc= "+suc);
		
		// Both previous fields take the last accuracy and both last fields the new one, so the
		// holding test in buildClassifier compares consecutive accuracies.
		m_previousEntropyRes = m_lastEntropyRes;
		m_previousFullEntropyRes = m_lastEntropyRes;
		
		m_lastFullEntropyRes = suc;
		m_lastEntropyRes = suc;

		
		return res;
	}

	/**
	 * Linear search for the pool position whose index equals dataIndex; throws if none matches.
	 */
	protected int translateFromDataToPoolIndex(int dataIndex, DataContainer pool) throws Exception
	{
		int size = pool.size();
		for (int i = 0; i < size; i++)
		{
			int id = pool.getInstance(i).getIndex();
			if (id == dataIndex)
				return i;
		}
		
		throw new Exception("Error in SvmClusterSimple: in translateFromDataToPoolIndex index not found.");
	}
	
	/**
	 * Same search, returning the instance itself.
	 */
	protected InstanceContainer translateFromDataToPoolInstance(int dataIndex, DataContainer pool) throws Exception
	{
		int size = pool.size();
		for (int i = 0; i < size; i++)
		{
			InstanceContainer ins = pool.getInstance(i);
			int id = ins.getIndex();
			
			if (id == dataIndex)
				return ins;
		}
		
		throw new Exception("Error in SvmClusterSimple: in translateFromDataToPoolInstance index not found.");
	}

	/**
	 * Sample of (int)(ratio*size) instances; 0.3 of 10 gives 3.
	 */
	protected DataContainer sampleFromPool(DataContainer pool, double ratio, Random rnd)
	{
		int sampleSize = (int)(ratio*pool.size());
		return sampleFromPool(pool,sampleSize, rnd,null);
	}
	
	/**
	 * Draws sampleSize distinct pool positions without replacement by removing each pick from
	 * chooseFrom; pool is not modified. When given, indexes receives the chosen positions and
	 * needs room for sampleSize of them.
	 */
	protected DataContainer sampleFromPool(DataContainer pool, int sampleSize, Random rnd,int indexes[])
	{
		int poolSz = pool.size();
		DataContainer sample = pool.makeEmptyCopy(); 
		FastVector chooseFrom = new FastVector();
		int i;
		for (i = 0; i < poolSz; i++)
			chooseFrom.addElement(new Integer(i));
		
		for (i = 0; i < sampleSize; i++)
		{
			int indx1 = (int)Math.ceil(chooseFrom.size()*rnd.nextDouble())-1;
			int indx2 = ((Integer)chooseFrom.elementAt(indx1)).intValue();
			
			chooseFrom.removeElementAt(indx1);
			
			InstanceContainer ins = pool.getInstance(indx2);
			
			sample.addInstance(ins);
			
			if (indexes != null)
				indexes[i] = indx2;
		}
		
		return sample;
	}
	
	/**
	 * Runs once the labeled set reaches exactly 20; at any other size it returns with parameters
	 * unchanged. The parameter comes from a per-mode file under ./params/20/ if present, otherwise
	 * from scoring each coarse grid value, after which the choice is appended and saved.
	 */
	private void modelSelection(DataContainer data) throws Exception
	{
		int stopNum = 20;
		double paramGrid[] = m_polynomial ? m_degreeMS : m_gammaMS; //model selection param array
		
		// stopNum also sets the directory and file suffix, so changing it moves where parameters
		// are kept.
		if (data.size() != stopNum)
			return;
		
		double bestSuc = -Double.MAX_VALUE;
		double worstSuc = Double.MAX_VALUE;
		int bestParamIndx = -1;
		String fileSuf;
		boolean toAdd = false;
		
		switch (m_mode)
		{
		case MODE_MS_BEST:
			fileSuf = new String("best_"+stopNum);
			break;
		case MODE_MS_LOO:
			fileSuf = new String("loo_"+stopNum);
			break;
		case MODE_MS_CEM:
			fileSuf = new String("cem_"+stopNum);
			break;
		case MODE_MS_WORST:
			fileSuf = new String("worst_"+stopNum);
			break;
		case MODE_MS_BEST_ALL:
			fileSuf = new String("bestAll_"+stopNum);
			break;
		case MODE_MS_LOO_ALL:
			fileSuf = new String("looAll_"+stopNum);
			break;
		case MODE_MS_CEM_ALL:
			fileSuf = new String("cemAll_"+stopNum);
			break;
		case MODE_MS_WORST_ALL:
			fileSuf = new String("worstAll_"+stopNum);
			break;
		default:
			throw new Exception("unknown mode");
		}
		
		if (m_params == null) //not already read
		{
			String fileName = new String(m_paramsPath+stopNum+"/"+m_data.relationName()+fileSuf);
			File f = new File(fileName);
			if (f.exists() == true) // can read from file
			{
				FileInputStream inFile = new FileInputStream(f);
				ObjectInputStream inObj = new ObjectInputStream(inFile);

				m_params = (FastVector) inObj.readObject();
				inObj.close();

				m_reading = true;
				m_paramsIndx = 0;
			} 
			else //no file to read
			{
				m_params = new FastVector();
				m_reading = false;
			}
		}

		// Stored values are taken one per session, in order.
		if (m_reading == true)
		{
			setParam(((Double) m_params.elementAt(m_paramsIndx)).doubleValue());
			m_paramsIndx++;
		} 
		else
		{
			for (int i = 0; i < paramGrid.length; i++)
			{
				double suc;
				
				switch (m_mode)
				{
				case MODE_MS_BEST:
					suc = sucOnTestSet(data,paramGrid[i]);
					break;
				case MODE_MS_LOO:
					suc = leaveOneOut(data,paramGrid[i]);
					break;
				case MODE_MS_CEM:
					suc = entropyCalc(data,paramGrid[i]);
					break;
				case MODE_MS_WORST:
					suc = sucOnTestSet(data,paramGrid[i]);
					break;
				// The pool is added before the first grid value, so each test accuracy comes from
				// a model trained on labeled plus pool instances; data is m_fullTrainingSet, which
				// keeps them.
				case MODE_MS_BEST_ALL:
					if (i == 0)
						addPoolToData(data);
					suc = sucOnTestSet(data,paramGrid[i]);
					break;
				// LOO_ALL and CEM_ALL score on labeled data only and add the pool after the choice
				// through toAdd, which is set only in this scoring branch.
				case MODE_MS_LOO_ALL:
					toAdd = true;
					suc = leaveOneOut(data,paramGrid[i]);
					break;
				case MODE_MS_CEM_ALL:
					toAdd = true;
					suc = entropyCalc(data,paramGrid[i]);
					break;
				case MODE_MS_WORST_ALL:
					if (i == 0)
						addPoolToData(data);
					suc = sucOnTestSet(data,paramGrid[i]);
					break;
				default:
					throw new Exception("unknown mode");
				}
				
				System.out.println("param=" + paramGrid[i] + " suc="
							+ suc * 100);
				
				// MODE_MS_WORST and MODE_MS_WORST_ALL keep the lowest score. Utils.sm is strict, so
				// ties keep the earlier value.
				if ((m_mode == MODE_MS_WORST) || (m_mode == MODE_MS_WORST_ALL))
				{
					if (Utils.sm(suc,worstSuc))
					{
						worstSuc = suc;
						bestParamIndx = i;
					}
				}
				else
				{
					if (Utils.gr(suc, bestSuc))
					{
						bestSuc = suc;
						bestParamIndx = i;
					}
				}
			}
		
			// Leaves m_svm on the chosen value for the build in buildClassifier.
			setParam(paramGrid[bestParamIndx]);
			System.out.println("BestParam=" + paramGrid[bestParamIndx]);
			m_params.addElement(new Double(paramGrid[bestParamIndx]));
			
			String fileName = new String(m_paramsPath+stopNum+"/"+m_data.relationName()+fileSuf);
			File f = new File(fileName);

			FileOutputStream outFile = new FileOutputStream(f);
			ObjectOutputStream outObj = new ObjectOutputStream(outFile);

			outObj.writeObject(m_params);
			outObj.close();
		}
		
		if (toAdd == true)
			addPoolToData(data);
	}
	
	/**
	 * Trains m_svm on train with par, predicts every pool and training instance, and returns the
	 * binary entropy of the predicted class-0 versus other split, so a more even split scores
	 * higher. Each slot from 0 to pool plus train size minus one must be hit or it throws; m_svm
	 * keeps par afterwards.
	 */
	private double entropyCalc(DataContainer train, double par) throws Exception
	{
		int poolSize = m_pool.size();
		int trnSize = train.size();
		int partition[] = new int[poolSize+trnSize];
		int i;
		
		for (i = 0; i < partition.length; i++)	
			partition[i] = UNCLASSIFIED;
		
		setParam(par);
		m_svm.buildClassifier(train);
		
		for (i = 0; i < poolSize; i++)
		{
			InstanceContainer ins = m_pool.getInstance(i);
			
			// Goes through classifyInstance, so before two classes are known every prediction is
			// the first class and the entropy is 0.
			partition[ins.getIndex()] = (int)classifyInstance(ins);
		}
		
		for (i = 0; i < trnSize;i++)
		{
			InstanceContainer ins = train.getInstance(i);
			
			partition[ins.getIndex()] = (int)classifyInstance(ins);
		}
		
		for (i = 0; i < partition.length;i++)
		{
			if (partition[i] == UNCLASSIFIED)
				throw new Exception("There is an unclassified instance");
		}
		
		int numPos = 0;
		int numNeg = 0;
		double ln2 = Math.log(2);
				
		for (i = 0; i < partition.length; i++)
		{
			if (partition[i] != UNCLASSIFIED)
			{
				if (partition[i] == 0)
					numNeg++;
				else
					numPos++;
			}
		}	
				
		double ratio = (double)numPos/(double)(numNeg+numPos);
				
		double entropy = 0;
		if (Utils.eq(ratio,0.0) == false)
			entropy = -1*ratio*(Math.log(ratio)/ln2);
		
		ratio = 1 - ratio;
		if (Utils.eq(ratio,0.0) == false)
			entropy += -1*ratio*(Math.log(ratio)/ln2);
		
		return  entropy;
	}
			
	public boolean MulticlassCanISwitch()
	{
		return true;
	}
	
	protected void setGamma(double gamma)
	{
		// Each call also switches m_svm's kernel.
		m_svm.setKernelType(svm_parameter.RBF); //RBF kernel
		m_svm.setGamma(gamma);
	}
	
	protected void setDegree(double degree)
	{
		m_svm.setKernelType(svm_parameter.POLY); //polynomial kernel
		m_svm.setDegree(degree);
	}
	
	/**
	 * Routes a grid value to gamma or degree by m_polynomial.
	 */
	protected void setParam(double p)
	{
		if (m_polynomial == false)
			setGamma(p);
		else
			setDegree(p);
	}
	
	private void setPolynomial(boolean f)
	{
		m_polynomial = f;
	}
	
	/**
	 * Same choice applied to another SvmLib, so fold models in the CV helpers leave m_svm
	 * untouched.
	 */
	protected void setSvmParam(SvmLib svm, double p)
	{
		if (m_polynomial == false)
		{
			svm.setKernelType(svm_parameter.RBF); //RBF kernel
			svm.setGamma(p);
		}
		else
		{
			svm.setKernelType(svm_parameter.POLY); //polynomial kernel
			svm.setDegree(p);
		}
	}
	
	public void setSeed(int seed)
	{
		m_seed = seed;
	}
	
	/**
	 * With the flag set, blocks on two bytes of standard input; read errors are ignored.
	 */
	protected void waitForUser()
	{
		if (m_waitForUserFlag == true)
		{
			try
			{
		    	System.out.println("Press Enter to continue.");
		        System.in.read();
		        System.in.read();
		    }
		    catch (Exception exc) {}
        }
	}
	
	public void setWaitForUser(boolean f)
	{
		m_waitForUserFlag = f;
	}
	
	protected void printMeg(String msg)
	{
		System.out.println(msg);
		
		waitForUser();
	}
	
	/**
	 * Deals random picks round-robin into numFolds folds, trains a new SvmLib with p on each set
	 * of other folds, and returns total correct over data size. Fold sizes differ by at most one:
	 * 23 instances in 10 folds give three folds of 3 and seven of 2. Results depend on the state
	 * of rnd.
	 */
	protected double KFoldCV(DataContainer data, int numFolds, double p, Random rnd) throws Exception 
	{
		int size = data.size();
		DataContainer folds[] = new DataContainer[numFolds];
		int i;
		
		for (i = 0; i < numFolds; i++)
			folds[i] = data.makeEmptyCopy();
					
		// construct the folds
		DataContainer trainCopy = data.makeEmptyCopy();
		// Copy so the random deletions below leave data intact.
		for (i = 0; i < size; i++)
		{
			InstanceContainer ins = data.getInstance(i);
			
			trainCopy.addInstance(ins);
		}
			
		
		int j = 0;
		for (i = 0; i < size; i++)
		{
			int indx = (int)Math.ceil(trainCopy.size()*rnd.nextDouble())-1;
			
			InstanceContainer ins = trainCopy.getInstance(indx);
			
			folds[j].addInstance(ins);
			
			trainCopy.deleteInstance(indx);
			
			j++;
			if (j == numFolds)
				j = 0;
		}
		
						
		int suc = 0;
		for (j = 0; j < numFolds; j++) 
		{
			DataContainer trainData = data.makeEmptyCopy();
			for (i = 0; i < numFolds; i++) 
			{        
				if (i != j) 
				{
					size = folds[i].size();
					
					for (int k = 0; k < size; k++)
					{
						InstanceContainer ins = folds[i].getInstance(k);
						
						trainData.addInstance(ins);
					}
				}
			}
			
			SvmLib svm = new SvmLib();
			setSvmParam(svm, p);
			
			svm.buildClassifier(trainData);
			
			// evaluate it on the test set
			size = folds[j].size();
			for (i = 0; i < size; i++)
			{
				InstanceContainer ins = folds[j].getInstance(i);

				int currCls =  (int)svm.classifyInstance(ins);
				int correctCls = (int)ins.classValue();
					
				if (currCls == correctCls)
					suc++;
			}
		}
		
		size = data.size();
		
		return (double)suc/(double)size;
	}
	
	/**
	 * Trains on a random half and tests on the rest: 7 instances give 3 for training and 4 for
	 * testing. Returns test accuracy.
	 */
	protected double holdOut(DataContainer data, double p, Random rnd) throws Exception
	{
		int size = data.size();
		DataContainer testData = data.makeEmptyCopy();
		int i;
					
		// copy over test data
		for (i = 0; i < size; i++)
		{
			InstanceContainer ins = data.getInstance(i);
				
			testData.addInstance(ins);
		}

		//leave half as training, half as test
		size = size/2;
		DataContainer trainData = data.makeEmptyCopy();
		for (i = 0; i < size; i++)
		{
			int indx = (int)Math.ceil(testData.size()*rnd.nextDouble())-1;
			
			InstanceContainer ins = testData.getInstance(indx);
			trainData.addInstance(ins);
			testData.deleteInstance(indx);
		}
		
		//train and test the classifier
		SvmLib svm = new SvmLib();
		setSvmParam(svm, p);
			
		svm.buildClassifier(trainData);
			
		// evaluate it on the test set
		int suc = 0;
		size = testData.size();
		for (i = 0; i < size; i++)
		{
			InstanceContainer ins = testData.getInstance(i);
				
			int currCls =  (int)svm.classifyInstance(ins);
			int correctCls = (int)ins.classValue();
							
			if (currCls == correctCls)
				suc++;
		}
		
		return (double)suc/(double)size;
	}
	
	/**
	 * Builds one model per instance on all others and returns the share of left-out instances
	 * predicted correctly; n instances cost n trainings, and callers use it only up to 20
	 * instances.
	 */
	protected double leaveOneOut(DataContainer data, double p) throws Exception
	{
		int size = data.size();
		int suc = 0;
	
		for (int i = 0; i < size; i++) 
		{
			// copy over training data
			DataContainer trainData = data.makeEmptyCopy();
			for (int j = 0; j < size; j++) 
			{
				if (i != j) 
				{
					InstanceContainer ins = data.getInstance(j);
					
					trainData.addInstance(ins);
				}
			}
			SvmLib svm = new SvmLib();
			setSvmParam(svm, p);
				
			svm.buildClassifier(trainData);
				
			// evaluate it on the left out instance
			InstanceContainer ins = data.getInstance(i);
					
			int currCls =  (int)svm.classifyInstance(ins);
			int correctCls = (int)ins.classValue();
					
			if (currCls == correctCls)
				suc++;
		}
				
		return (double)suc/(double)size;
	}
	
	public void setMode(int mode)
	{
		m_mode = mode;
	}
	
	public void setSampleRatio(double r)
	{
		m_sampleRatio = r;
	}
	
	/**
	 * Numbers pool instances 0..size-1 by position.
	 */
	protected void initIndexes(DataContainer pool)
	{
		int size = pool.size();
		
		for (int i = 0; i < size; i++)
		{
			InstanceContainer ins = pool.getInstance(i);
			ins.setIndex(i);
		}
	}
	
	/**
	 * Sets every pool index to -1.
	 */
	protected void unsetIndexes(DataContainer pool)
	{
		int size = pool.size();
		
		for (int i = 0; i < size; i++)
		{
			InstanceContainer ins = pool.getInstance(i);
			ins.setIndex(-1);
		}
	}
	
	/**
	 * Snapshot of each instance's index in pool order, for loadIndexes to restore.
	 */
	protected FastVector saveIndexes(DataContainer pool)
	{
		FastVector indexes = new FastVector();
		int size = pool.size();
		
		for (int i = 0; i < size; i++)
		{
			InstanceContainer ins = pool.getInstance(i);
			indexes.addElement(new Integer(ins.getIndex()));
		}
		
		return indexes;
	}
	
	/**
	 * Restores a snapshot from saveIndexes; the pool must keep the same order, and a size mismatch
	 * throws.
	 */
	protected void loadIndexes(DataContainer pool, FastVector indexes) throws Exception
	{
		int size = pool.size();
		
		if (indexes.size() != size)
			throw new Exception("loadIndexes - sizes do not match");
		
		for (int i = 0; i < size; i++)
		{
			InstanceContainer ins = pool.getInstance(i);
			int indx = ((Integer)indexes.elementAt(i)).intValue();
			
			ins.setIndex(indx);
		}
	}
	
	/**
	 * -I enables pausing, -M sets the mode code, -R the tuning sample ratio and -P polynomial
	 * kernels; absent options leave current values.
	 */
	public void setOptions(String[] options) throws Exception 
	{
	    if (Utils.getFlag('I', options))
	    	setWaitForUser(true);
	    
	    String MString = Utils.getOption('M', options);
	    if (MString.length() != 0)
		    setMode(new Integer(MString).intValue());
	    
	    String RString = Utils.getOption('R', options);
	    if (RString.length() != 0)
		    setSampleRatio(new Double(RString).doubleValue());
	    
	    if (Utils.getFlag('P', options))
	    	setPolynomial(true);
	}
	
	/**
	 * For a learner's getOptions: the options that setOptions reads (-M mode, -R sample ratio, and
	 * the -I and -P flags when set), followed by the learner's own.
	 */
	protected String[] withParentOptions(String[] own)
	{
		FastVector options = new FastVector();
		options.addElement("-M");
		options.addElement("" + m_mode);
		options.addElement("-R");
		options.addElement("" + m_sampleRatio);
		if (m_waitForUserFlag == true)
			options.addElement("-I");
		if (m_polynomial == true)
			options.addElement("-P");
		for (int i = 0; i < own.length; i++)
			options.addElement(own[i]);
		
		String[] res = new String[options.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = (String)options.elementAt(i);
		return res;
	}
	
	/**
	 * Passes options straight to m_svm; later tuning overrides the kernel type and the gamma or
	 * degree.
	 */
	public void setSvmOptions(String[] options) throws Exception
	{
		m_svm.setOptions(options);
	}
}
