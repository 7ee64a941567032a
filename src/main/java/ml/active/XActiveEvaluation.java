package ml.active;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Random;

import weka.core.DataContainer;
import weka.core.DataRealizator;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.InstanceContainer;
import weka.core.Instances;
import weka.core.InstancesAscSet;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/** 
 * Class for evaluating active learners.
 * It contains method for outputting evaluation results to String and 
 * evaluatin learner runtime and accuracy.
 */
public class XActiveEvaluation {

    /* these members are static */
    private static XActiveEvaluation[] m_lastRunResult = null;
    /**
     * These members are static and shared by all evaluation objects and runs.
     */
    private static String m_lastOutFileName = null;
    private static boolean m_doNotWriteToFile = false;

    /** weighted counters of the classification results */
    private double m_Incorrect;
    private double m_Correct;
    private double m_Unclassified;
    private double m_MissingClass;
    private double m_WithClass;
    /** random number generator (unused) */
    private Random m_Random = null;
    /** vector that holds all data points of the learning curve */
    private FastVector m_pctCorrectVec = null;
    /** save last fold total number of correct predictions */
    private double m_foldCorrect;
    private double m_foldWithClass;
    /** runtime counters */
    private long roundStartTime;
    private long roundEndTime;
    private FastVector roundTimeSec = new FastVector();

    private static FastVector m_foldTestClassHisto = new FastVector();

    /**
     * Initializes an evaluation object.
     * @param data set of training instances.
     */
    public XActiveEvaluation(Instances data) throws Exception {

	// A nominal class is required because predictions and class values are cast to int indices and
	// compared.
	if (!data.classAttribute().isNominal()) {
	    throw new Exception("XActiveEvaluation: Cannot handle numeric classes!");
	}

	m_pctCorrectVec = new FastVector();

    
	m_Incorrect = 0;
	m_Correct = 0;
	m_Unclassified = 0;
	m_MissingClass = 0;
	m_WithClass = 0;

	m_foldCorrect = 0;
	m_foldWithClass = 0;

    }

    public static XActiveEvaluation[] getLastRunResult(){
	return m_lastRunResult;
    }

    public static String getLastOutFileName(){
	return m_lastOutFileName;
    }

    public static void setDoNotWriteToFile(boolean val){
	m_doNotWriteToFile=val;
    }
    
    /**
     * Returns the total number of instances.
     *
     * @return the total number of instances
     */
    public final double numInstances() {

	// Only instances with a known class are counted here, summed by weight.
	return m_WithClass;
    }

    /**
     * Returns the number of instances incorrectly classified
     * (that is, for which an incorrect prediction was made).
     *
     * @return the number of incorrectly classified
     * instances
     */
    public final double incorrect()  {

	return m_Incorrect;
    }

    /**
     * Returns the percentage of instances incorrectly classified
     * (that is, for which an incorrect prediction was made).
     *
     * @return the percentage of incorrectly classified instances
     */
    public final double pctIncorrect() {

	// With no instance of known class, m_WithClass is 0 and this division yields NaN rather than
	// an exception. The same holds for the other rate methods.
	return 100 * m_Incorrect / m_WithClass;
    }

    /**
     * Returns the number of instances correctly classified
     * (that is, for which a correct prediction was made).
     *
     * @return the number of correctly classified 
     * instances
     */
    public final double correct() {

	return m_Correct;
    }

    /**
     * Returns the percentage of instances correctly classified
     * (that is, for which a correct prediction was made).
     *
     * @return the percentage of correctly classified instances
     */
    public final double pctCorrect()  {

	return 100 * m_Correct / m_WithClass;
    }

    /**
     * Returns the number of instances unclassified
     * (that is, for which there was no prediction).
     *
     * @return the number of unclassified
     * instances
     */
    public final double unclassified() {

	return m_Unclassified;
    }

    /**
     * Returns the percentage of instances unclassified
     * (that is, for which there was no prediction).
     *
     * @return the percentage of unclassified instances
     */
    public final double pctUnclassified() {

	return 100 * m_Unclassified / m_WithClass;
    }

    /**
     * Returns the error rate (rate of incorrect predictions among the
     * instances with a known class).
     *
     * @return the error rate
     */
    public final double errorRate() {

	return m_Incorrect / m_WithClass;
    }

    /**
     * calculates the round's success rate
     *
     * @return return the round percent correctly studied
     */
    public double foldPctCorrect() {

	// This gives NaN when the last round saw no test instance with a known class.
	return 100 * m_foldCorrect / m_foldWithClass;
    }

    /*
     * reset with each request for evaluation
     */
    public void resetFoldCounters(){
	m_foldCorrect = 0;
	m_foldWithClass = 0;
    }

    /*
     * save counters of last round: its success percentage and its duration
     */
    public void saveFoldCounters(){
	double pct = foldPctCorrect();
	m_pctCorrectVec.addElement( new Double(pct));
	// Milliseconds are converted to seconds, e.g. 1500 ms gives 1.5. In the test-file run the
	// start and end times are never set, so every entry there is 0.0.
	roundTimeSec.addElement(new Double((roundEndTime-roundStartTime)/1000.0));
    }

    /**
     * Generates a vector containing the percentages of correctly 
     * classified examples in all the runs
     *
     * @return return the vector
     */
    public FastVector getPctCorrectVec(){
	return m_pctCorrectVec;
    }

    /**
     * Generates a vector containing the times, in seconds, spent in
     * each round
     *
     * @return return the vector
     */
    public FastVector getRoundTimeSec(){
	return roundTimeSec;
    }

    /**
     * Method for building the string describing the options avaiable.
     */
    private static String makeOptionString(XActiveLearner learner) {
	
	StringBuffer optionsText = new StringBuffer("");
    
	// General options
	optionsText.append("\n\nGeneral options:\n\n");
	
	optionsText.append("-t <name of training file>\n");
	optionsText.append("\tSets training file.\n");
	optionsText.append("-T <name of test file>\n");
	optionsText.append("\tSets test file. If missing, a cross-validation\n");
	optionsText.append("\twill be performed on the training data.\n");
	optionsText.append("-i <interval size>\n");
	optionsText.append("\tSets interval size for learning curve (default: 1).\n");
	optionsText.append("-m <interval size>\n");
	optionsText.append("\tSets maximum number of instances for learning curve (default: size of training set).\n");
	optionsText.append("-c <class index>\n");
	optionsText.append("\tSets index of class attribute (default: last).\n");	
	optionsText.append("-x <number of folds>\n");
	optionsText.append("\tSets number of folds for cross-validation (default: 10).\n");
	optionsText.append("-s <random number seed>\n");
	optionsText.append("\tSets random number seed for cross-validation (default: 1).\n");
	optionsText.append("-o <name of output file>\n");
	optionsText.append("\tName of the file to which the result is written (deault: activeResult.txt).\n");
	
	// Get scheme-specific options
	if (learner instanceof OptionHandler) {
	    optionsText.append("\nOptions specific to "
			       + learner.getClass().getName()
			       + ":\n\n");
	    Enumeration enm = ((OptionHandler)learner).listOptions();
	    while (enm.hasMoreElements()) {
		Option option = (Option) enm.nextElement();
		optionsText.append(option.synopsis()+'\n');
		optionsText.append(option.description()+"\n");
	    }
	}
	return optionsText.toString();
    }
  
    /**
     * classifies a given instance using given learner
     *
     * @param learner the learner to use testing on
     * @param instance the instance to test
     */
    public void evaluateModelOnce(XActiveLearner learner,
                                  InstanceContainer instance)

	throws Exception {

	double pred = learner.classifyInstance(instance);
	updateStatsForClassifier(pred, instance);
    }

    /**
     * classifies given instances
     *
     * @param learner the learner to use testing on
     * @param data the instances to test
     */
    public void evaluateModel(XActiveLearner learner, DataContainer data)
                                                     
	throws Exception {

	int size = data.size();
	
	System.out.print("Testing");
	for (int i = 0; i < size; i++) {
	    evaluateModelOnce(learner, data.getInstance(i));
	}
	System.out.println("done.");
    }
    
    /**
     * Method to generate cross-validation folds for a dataset and run
     * the active learner on each of them.
     *
     * @param testingEvaluation the evaluation objects to use on testing 
     * @param learner the active learner
     * @param data the DataRealizator to crossvalidate
     * @param numFolds number of folds for the cross validation
     * @param maxNumInst maximum number of instances in the training set
     */
    public static void crossValidateModel(XActiveEvaluation[] testingEvaluation,
					  XActiveLearner learner,
					  DataRealizator data, 
					  int numFolds, 
					  int maxNumInst)
	throws Exception {

	data.stratify(numFolds);
	for (int fold = 0; fold < numFolds; fold++) {
	
	    Instances poolInInstancesFormat = data.trainCVRatio(numFolds, fold, 0.6);
	    int poolSize = poolInInstancesFormat.size();
	    DataContainer pool = learner.create(poolInInstancesFormat);
	    Instances testAsInstances = data.testCVRatio(numFolds, fold, 0.6);
	    // The histogram list is static. Every fold of every run appends to it until
	    // getHistogramByFold drains it.
	    setFoldTestClassHistogram(testAsInstances);
	    DataContainer test = learner.create(testAsInstances,pool);
	    System.out.println("\nTest: "+test.toString());

	    // The one or two seed instances are copies taken from the pool and are not deleted from
	    // it.
	    Instances initiateInstances = initiateTraining(poolInInstancesFormat);
	    
	    DataContainer currTrain = learner.create(initiateInstances,pool); 
	    learner.init(currTrain);
	    
	    if (maxNumInst >poolSize )
		maxNumInst=poolSize;
	    // The last slot is forced to exist so the final point of the learning curve is always
	    // recorded, even when maxNumInst-1 is not a multiple of the interval. Because maxNumInst
	    // is clamped to this fold's pool size first, a smaller pool in one fold shortens the curve
	    // for every later fold too.
	    if (testingEvaluation[maxNumInst-1] == null){
		testingEvaluation[maxNumInst-1] = new XActiveEvaluation(data.emptySet());
	    }
	    // Slot i is shared by all folds. Its overall counters keep adding up, so pctCorrect() ends
	    // as a weighted rate over all folds. The fold counters are reset every round, and each
	    // fold appends one entry to the curve and time vectors.
	    for (int i=0; i<maxNumInst; i++) {
		if (testingEvaluation[i]!=null){
		    // The measured round time covers query selection, retraining and testing, because the
		    // end time is taken only after evaluateModel.
		    testingEvaluation[i].roundStartTime = System.currentTimeMillis();
		}
		System.out.print("Getting instance to query.");
		int toQuery = learner.instanceToQuery(pool);
		System.out.println("done.");
		// The instance is fetched before it is deleted, since deleting shifts the indices of the
		// remaining pool.
		currTrain.addInstance(pool.getInstance(toQuery));
		pool.deleteInstance(toQuery);
		learner.buildClassifier(currTrain);
		if (testingEvaluation[i]!=null){
		    testingEvaluation[i].resetFoldCounters();
		    testingEvaluation[i].evaluateModel(learner, test);
		    testingEvaluation[i].roundEndTime = System.currentTimeMillis();
		    testingEvaluation[i].saveFoldCounters();
		}
		if (testingEvaluation[i]!=null){
		    System.out.println("checkpoint run:fold:instances = " + XActiveEvaluationPlotter.m_currRun + ":" + fold + ":" + i + " " + testingEvaluation[i].outputFoldSuccessPercentage());
		}
	    }
	}
    }

    private static void setFoldTestClassHistogram(Instances test)throws Exception{
	m_foldTestClassHisto.addElement(test.classHistorgram());
    }

    /**
     * updates statistics aboutt classifier's error
     *
     * @param prediction the predicted class value
     * @param instance the test instance
     */
    private void updateStatsForClassifier(double prediction,
					  InstanceContainer instance)
	throws Exception {
    
	// Instances with a missing class count only toward m_MissingClass and are left out of every
	// rate. Unclassified instances do count in m_WithClass, so correct, incorrect and unclassified
	// percentages together make 100.
	if (!Instance.isMissingValue(instance.classValue())) {
	    int actualClass = (int)instance.classValue();

	    // Counts are weighted. For example, a correct instance of weight 1 and an incorrect one of
	    // weight 2 give pctCorrect 33.3333.
	    m_WithClass += instance.weight();
	    m_foldWithClass += instance.weight();
	    
	    if (Instance.isMissingValue(prediction)) {
		m_Unclassified += instance.weight();
		
		return;
	    }
	
	    // The class is nominal, so the prediction and the class value are both class indices and
	    // can be compared as ints.
	    int predictedClass = (int)prediction;
	   	    
	    if (predictedClass != actualClass) {
		m_Incorrect += instance.weight();
	    } else {
		m_Correct += instance.weight();
		m_foldCorrect += instance.weight();
	    }
	   
	} else {
	    m_MissingClass += instance.weight();
	}
    }

    /**
     * Outputs the performance statistics.
     *
     * @param title the title of the summary
     *
     * @return the statistics.
     */
    public String toSummaryString(String title) {
	
	double mad = 0;

	StringBuffer text = new StringBuffer();
	
	text.append(title+"\n");

	
	try {
	    // This guard keeps the NaN rates out of the summary when no instance had a known class.
	    if (m_WithClass > 0) {
		text.append("Correctly Classified Instances     ");
		text.append(Utils.doubleToString(correct(),12,4)+"     "+
			    Utils.doubleToString(pctCorrect(),12,4)+" %\n");
		text.append("Incorrectly Classified Instances   ");
		text.append(Utils.doubleToString(incorrect(),12,4)+"     "+
			    Utils.doubleToString(pctIncorrect(),12,4)+" %\n");

	    }
	    	    
	    // This can only be true when m_WithClass > 0, so the percentage is defined.
	    if (Utils.gr(unclassified(), 0))  {
		text.append("UnClassified Instances             ");
		text.append(Utils.doubleToString(unclassified(),12,4)+"     "+
			    Utils.doubleToString(pctUnclassified(),12,4)+" %\n");
	    }

	    text.append("Total Number of Instances          ");
	    text.append(Utils.doubleToString(m_WithClass,12,4));
	    if (m_MissingClass > 0) {
		text.append("\nIgnored Class Unknown Instances            ");
		text.append(Utils.doubleToString(m_MissingClass,12,4));
	    }
	} catch (Exception ex) {
	    // Any exception here stops the summary early, and the text built so far is returned.
	    System.err.println("Arggh - Must be a bug in Evaluation class");
	}
	return text.toString();
    }
  
    /**
     * Called every iteration to output success percentage of last fold
     */
    public String outputFoldSuccessPercentage() {
	return ( " "+ Utils.doubleToString(foldPctCorrect(),12,4)+"\n");
    }

    /**
     * Called to output success percentage of all iterations of last command
     */
    public String outputSuccessPercentage(int numOfInst) {
	// numOfInst labels the line
	return (""+ numOfInst +" "+ Utils.doubleToString(pctCorrect(),12,4)+"\n");
    }
  
    /**
     * run an active learner, either with the command line
     *
     * @param options the options of the run, if run from the command line
     *
     * @return the summary string if run from the command line
     */
    public static String evaluateModel(XActiveLearner learner, 
				       String[] options
					)
	throws Exception {

	DataRealizator train = null;    // DataRealizator holding training set
	Instances test = null;          // Instances holding test set
	Instances testWithoutStrings = null;
	Random rnd = null;              // rng for randomizing the data
	int seed = 1;                   // the seed value
	int folds = 10;                 // the number of folds
	int rndInst = -1;               // the number of the random instance
	int classIndex = -1;            // new field to set the class index - 
	// useful for datasets with more than
	// one class defined
	int interval = 1;               // the interval size
	int max;                        // max number of instances 
	StringBuffer text = new StringBuffer(); // String buffer which will be returned
	String trainFileName="";            // training file name     
	String testFileName="";             // test file name
	String outFileName;             // out file name
	BufferedReader trainReader = null;
	BufferedReader testReader = null; 
	StringBuffer schemeOptionsText = null;
      
	try {
	    // initialize class index
	    String classIndexString = Utils.getOption('c', options);
	    // The -c value is 1-based. It is shifted by one when passed to setClassIndex, and without
	    // -c the last attribute is used.
	    if (classIndexString.length() != 0) {
		classIndex = Integer.parseInt(classIndexString);
	    }

	    // Get basic options (options the same for all active classifier schemes
	    trainFileName = Utils.getOption('t', options);
	    testFileName = Utils.getOption('T', options);

	    // if training file was not defined
	    if (trainFileName.length() == 0) {
		throw new Exception("No training file given.");
	    }
	    try {
		File file = new File(trainFileName);
		if (file.isDirectory()) {
		    // need to instantiate an InstancesAscSet because we have a directory
		    train = new InstancesAscSet(trainFileName);
		} // end of if directory
		else {
		    if(trainFileName.endsWith(".arff") == true) {    // if file is of ARFF type
			trainReader = new BufferedReader(new FileReader(trainFileName)); 
			train = new Instances(trainReader);
			trainReader.close();		
		    } // of ARFF type
		    else {                             // file is of database system type
			train = new Instances(trainFileName);
		    } // of database system type
		}
		// A separate test file is accepted only when the training data was read as an Instances
		// object, not as a directory set.
		if (testFileName.length() != 0) {
		    // if a test file exists, the DataRealizator must be an Instances
		    // object. There is currently no support for more than 
		    // one test file and such
		    if (!(train instanceof Instances)) 
			throw new Exception("XActiveEvaluation: InstancesAscSet is not supported with additional test file");
		    testReader = new BufferedReader(new FileReader(testFileName));      
		}
	    } catch (Exception e) {
		// Any failure while opening the input is rethrown with this prefix, which loses the
		// original exception type.
		throw new Exception("Can't open file " + e.getMessage() + '.');
	    }
      
	    // class index is updated only if DataRealizator is of type Instances
	    if (classIndex != -1) {        
		if (!(train instanceof Instances))
		    throw new Exception("InstancesAscSet do not support classIndex");

		((Instances)train).setClassIndex(classIndex-1);      
		
	    }	else {       
		if ( train instanceof Instances ) {
		    ((Instances)train).setClassIndex(train.numAttributes()-1);   
		    
		}
	    }
	    // This check runs after setClassIndex has already been applied to the training set.
	    if (classIndex > train.numAttributes()) {
		throw new Exception("Index of class attribute too large.");
	    }      

	    //  a test file is only used with an Instances DataRealizator
	    if (testFileName.length()!= 0) {
		test = new Instances(testReader);

		if (classIndex != -1) {
		    test.setClassIndex(classIndex-1);
		} else {
		    test.setClassIndex(test.numAttributes()-1);
		}

		if (classIndex > test.numAttributes()) {
		    throw new Exception("Index of class attribute too large.");
		}
		
		testWithoutStrings = new Instances(test);
		testReader.close();
	    }

	    // obtain seed number for cross validation
	    seed = 1;
	    String seedString = Utils.getOption('s', options);
	    if (seedString.length() != 0) {
		seed = Integer.parseInt(seedString);
	    }
      
	    // obtain number of folds
	    String foldsString = Utils.getOption('x', options);
	    if (foldsString.length() != 0) {
		folds = Integer.parseInt(foldsString);
	    } else {
		// Without -x the fold count comes from the data set, so the initial value of 10 is always
		// overwritten.
		folds = train.defaultNumFolds();
	    }

	    // obtain random instance
	    String rndInstString = Utils.getOption('y', options);
	    if (rndInstString.length() != 0) {
		rndInst = Integer.parseInt(rndInstString);
	    } 
 
	    // obtain the interval number for full learning curve
	    String intervalString = Utils.getOption('i', options);
	    if (intervalString.length() != 0) {
		interval = Integer.parseInt(intervalString);
	    }

	    // obtain the max number of instances in the training set
	    String maxString = Utils.getOption('m', options);
	    if (maxString.length() != 0) {
		max = Integer.parseInt(maxString);
		// The curve can never ask for more queries than there are training instances.
		if (max>train.numInstances())
		    max = train.numInstances(); 
	    } else {
		max = train.numInstances();
	    }
	
	    // obtain the out file name
	    outFileName = Utils.getOption('o', options);
	    if (outFileName.length() == 0) {
		// The ".txt" suffix is added when writing, so the default file is activeResult.txt.
		outFileName = new String("activeResult");
	    }

	    // Get scheme-specific options
	    if (learner instanceof OptionHandler) {
		for (int i=0;i<options.length;i++) {		  
		    if (options[i].length() != 0) {
			if (schemeOptionsText == null) {
			    schemeOptionsText = new StringBuffer();
			}
			if (options[i].indexOf(' ') != -1) {
			    schemeOptionsText.append('"' + options[i] + "\" ");
			} else {
			    schemeOptionsText.append(options[i] + " ");
			}
		    }
		}
		((OptionHandler)learner).setOptions(options);
	    }
	    Utils.checkForRemainingOptions(options);
	} catch (Exception e) {
	    // Every option or input error is reported together with the full option help.
	    throw new Exception("\nWeka exception: "+e.getMessage()+makeOptionString(learner));
	} finally {
	    if (trainReader != null)
		trainReader.close();
	    if (testReader != null)
		testReader.close();
	}
      
	// Set up labels for the full listing of classifier's scoring
	text.append( learner.toString());
	text.append ("Database: "+trainFileName+"\n"+"--------------------------"+"\n");
	
	// There is one slot per query round, and slot i holds results after round i. Only every
	// interval-th slot gets an object. For example, max=10 and interval=4 give slots 0, 4 and 8,
	// and the last slot 9 is added later.
	XActiveEvaluation[] testingEvaluation = new XActiveEvaluation[max];
      
	int i;     
	for (i=0; i<max; i++){
	    // An interval of 0 makes this modulo throw ArithmeticException.
	    if ((i%interval)==0){
		testingEvaluation[i]= new XActiveEvaluation(train.emptySet());
	    } else {
		testingEvaluation[i]=null;
	    }
	}

	if (testFileName.length()!=0) {
	    // an additional test file exists and
	    // thus an Instances DataRealizator is used
	    Instances tr = (Instances)train;
	    
	    if (testingEvaluation[max-1]==null){   
		testingEvaluation[max-1] = new XActiveEvaluation(train.emptySet());
	    }
	    text.append("Testing on test file "+testFileName+"\n\n");
	    learner.startActiveLearningSession();

	    // evaluating by number of instances
	    System.out.print("copying data for pool...");
	    // The pool, the test set and the seed set are created in the learner's format, as in
	    // crossValidateModel; queries delete from the pool, so tr keeps all its instances.
	    DataContainer pool = learner.create(tr);
	    DataContainer testSet = learner.create(testWithoutStrings, pool);
	    DataContainer currTrain = learner.create(initiateTraining(tr), pool);
	    learner.init(currTrain);
	    System.out.println("done.");
	    
	    int toQuery;
	    for (i=0; i<max; i++) {
		toQuery = learner.instanceToQuery(pool);
		// The instance is fetched before it is deleted, since deleting shifts the indices of the
		// remaining pool.
		currTrain.addInstance(pool.getInstance(toQuery));
		pool.deleteInstance(toQuery);
		learner.buildClassifier(currTrain);
		if (testingEvaluation[i]!=null){
		    testingEvaluation[i].resetFoldCounters();
		    testingEvaluation[i].evaluateModel(learner, testSet);
		    testingEvaluation[i].saveFoldCounters();
		    // The label is the slot index i, not the size of the training set.
		    text.append(testingEvaluation[i].outputSuccessPercentage(i));
		}
	    } 
	} else {   
	    // we have a single file to work on, so we use
	    // cross validation
	    text.append("Testing with " + folds +
			"-fold cross validation on training set.\n");
	    text.append("\n");
	    
	    // Randomize the data
	    rnd = new Random(seed);

	    rnd.setSeed(seed);

	    // Randomize data
	    System.out.print("Randomizing data...");
	    // rndInst stays -1 unless -y is given.
	    train.randomize(rnd, folds, rndInst);
	    System.out.println("done.");
      
	    // call this method once with full DataRealizator; the method
	    // internaly splits the dataset into training and test
	    crossValidateModel(testingEvaluation, learner, train, folds, max);
	    
	    for (i=0; i<max; i++) {
		if(testingEvaluation[i]!=null)
		    text.append(testingEvaluation[i].outputSuccessPercentage(i));
	    }
	}
    
	// Output the learning curve to a file unless disabled
	if (!m_doNotWriteToFile){
	    FileOutputStream outFile = new FileOutputStream(outFileName+".txt");
	    try {
		outFile.write(text.toString().getBytes());
	    } finally {
		outFile.close();
	    }
	}

	// Return the results as a string and save the returned fold results for 
	// further analizing
	m_lastRunResult = testingEvaluation;
	m_lastOutFileName = new String(outFileName);

	return (text.toString());
    }           // of evaluateModel

    /* initiate the first training set of active runs:
     * the method adds the first instance of the pool, and the first
     * instance of the pool whose class differs from it
     *
     * @param pool the pool set
    */
    private static Instances initiateTraining (Instances pool) throws Exception{
	
	// obtain new empty instances object
	Instances training = pool.emptySet();
     
	InstanceContainer instance= null;
	
	// The pool must be non-empty. Its first instance always seeds the training set.
	training.addInstance(pool.getInstance(0));
	
	int poolSize = pool.size();
	
	for(int i = 0; i < poolSize; i++){
	    
	    instance = pool.getInstance(i);
	    
	    
	    // The loop starts at index 0, which never matches itself. If every instance shares one
	    // class, the training set keeps a single instance.
	    if(training.getInstance(0).classValue() != instance.classValue()){

		training.addInstance(instance);
		
		break;
	    }
	}
	
	return training;
    }

    public static FastVector getHistogramByFold(){
	// The collected histograms are handed over and the list starts empty, so each histogram is
	// returned only once.
	FastVector res =  m_foldTestClassHisto;
	m_foldTestClassHisto = new FastVector();
	return res;
    }
}
