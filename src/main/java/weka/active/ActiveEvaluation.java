package weka.active;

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
 * Accumulates weighted classification counts for one point of an active-learning curve: overall
 * totals across all folds, plus the correct percentage of each fold.
 */
public class ActiveEvaluation {

  /**
   * Shared by every run in this JVM and replaced at the end of each completed
   * evaluateModel(learner, options).
   */
  static private ActiveEvaluation[] m_lastRunResult = null;

  static private String m_lastOutFileName = null;

  /**
   * Static, so it applies to every later run until it is set again.
   */
  static private boolean m_doNotWriteToFile = false;

  private double m_Incorrect;

  private double m_Correct;

  private double m_Unclassified;

  private double m_MissingClass;

  private double m_WithClass;

  private Random m_Random = null;

  private FastVector m_pctCorrectVec = null;

  private double m_foldCorrect;

  private double m_foldWithClass;

  static public ActiveEvaluation[] getLastRunResult() {
    return m_lastRunResult;
  }

  static public String getLastOutFileName() {
    return m_lastOutFileName;
  }

  static public void setDoNotWriteToFile(boolean val) {
    m_doNotWriteToFile = val;
  }

  /**
   * Initializes all the counters for the evaluation.
   * 
   * @param data set of instances, used to check the class attribute
   * @exception Exception if the class is not nominal
   */
  public ActiveEvaluation(Instances data) throws Exception {
    // Only nominal classes, since class values are cast to int class indexes when counting.
    if (!data.classAttribute().isNominal()) {
      throw new Exception("ActiveEvaluation: Cannot handle numeric classes!");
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

  /**
   * Returns the total number of instances with class info.
   * 
   * @return the total number of instances with class info.
   */
  public final double numInstances() {
    return m_WithClass;
  }

  /**
   * Returns the estimated number of incorrectly classified.
   * 
   * @return the number of incorrect classifications.
   */
  public final double incorrect() {
    return m_Incorrect;
  }

  /**
   * Returns the percentage of incorrectly classified instances.
   * 
   * @return the percent incorrect.
   */
  public final double pctIncorrect() {
    // Unclassified instances are in the denominator, so correct, incorrect and unclassified
    // percentages add to 100. All percentages are NaN when no instance with a class was counted.
    return 100 * m_Incorrect / m_WithClass;
  }

  /**
   * Returns the estimated number of correctly classified instances.
   * 
   * @return the number of correctly classified instances.
   */
  public final double correct() {
    return m_Correct;
  }

  /**
   * Returns the percentage of correctly classified instances.
   * 
   * @return the percent correct.
   */
  public final double pctCorrect() {
    return 100 * m_Correct / m_WithClass;
  }

  /**
   * Returns the estimated number of unclassified instances.
   * 
   * @return the number of unclassified instances.
   */
  public final double unclassified() {
    return m_Unclassified;
  }

  /**
   * Returns the percentage of unclassified instances.
   * 
   * @return the percent unclassified.
   */
  public final double pctUnclassified() {
    return 100 * m_Unclassified / m_WithClass;
  }

  /**
   * Returns the estimated error rate.
   * 
   * @return the estimated error rate (between 0 and 1).
   */
  public final double errorRate() {
    return m_Incorrect / m_WithClass;
  }

  /**
   * Returns the percentage of correctly classified instances in the current fold.
   */
  public double foldPctCorrect() {
    // Uses only the current fold's counters, and is NaN if that fold had no instance with a class.
    return 100 * m_foldCorrect / m_foldWithClass;
  }

  /**
   * Resets the counters of the current fold.
   */
  public void resetFoldCounters() {
    m_foldCorrect = 0;
    m_foldWithClass = 0;
  }

  /**
   * Call after evaluating a fold and before resetFoldCounters, or that fold's percentage is lost.
   */
  public void saveFoldCounters() {
    double pct = foldPctCorrect();
    m_pctCorrectVec.addElement(new Double(pct));
  }

  /**
   * @return the saved per-fold percentages of correct classifications
   */
  public FastVector getPctCorrectVec() {
    return m_pctCorrectVec;
  }

  /**
   * Returns the available options with description.
   * 
   * @param learner active learning algorithm
   * @return the options description
   */
  private static String makeOptionString(ActiveLearner learner) {
    StringBuffer optionsText = new StringBuffer("");

    optionsText.append("\n\nGeneral options:\n\n");
    optionsText.append("-t <name of training file>\n"
        + "\tSets training file.\n");
    optionsText.append("-T <name of test file>\n"
        + "\tSets test file. If missing, a cross-validation\n"
        + "\twill be performed on the training data.\n");
    optionsText.append("-i <interval size>\n"
        + "\tSets interval size for learning curve (default: 1).\n");
    optionsText
        .append("-m <interval size>\n"
            + "\tSets maximum number of instances for learning curve (default: size of training set).\n");
    optionsText.append("-c <class index>\n"
        + "\tSets index of class attribute (default: last).\n");
    optionsText.append("-x <number of folds>\n"
        + "\tSets number of folds for cross-validation (default: 10).\n");
    optionsText.append("-s <random number seed>\n"
        + "\tSets random number seed for cross-validation (default: 1).\n");
    optionsText
        .append("-o <name of output file>\n"
            + "\tName of the file to which the result is written (deault: activeResult.txt).\n");

    if (learner instanceof OptionHandler) {
      optionsText.append("\nOptions specific to "
          + learner.getClass().getName() + ":\n\n");
      Enumeration enm = ((OptionHandler) learner).listOptions();
      while (enm.hasMoreElements()) {
        Option option = (Option) enm.nextElement();
        optionsText.append(option.synopsis() + '\n');
        optionsText.append(option.description() + "\n");
      }
    }

    return optionsText.toString();
  }

  /**
   * Evaluates the classifier on a given set of instances. Note that the data
   * must have exactly the same format (e.g. order of attributes) as the data
   * used to train the classifier! Otherwise the results will generally be
   * meaningless.
   * 
   * @param learner the learner to use
   * @param instance the test instance
   * @exception Exception if model could not be evaluated successfully
   */
  public void evaluateModelOnce(ActiveLearner learner,
      InstanceContainer instance) throws Exception {

    double pred = learner.classifyInstance(instance);
    updateStatsForClassifier(pred, instance);
  }

  /**
   * Evaluates the classifier on a given set of instances. Note that the data
   * must have exactly the same format (e.g. order of attributes) as the data
   * used to train the classifier! Otherwise the results will generally be
   * meaningless.
   * 
   * @param learner the learner to use
   * @param data set of test instances for evaluation
   * @exception Exception if model could not be evaluated successfully
   */
  public void evaluateModel(ActiveLearner learner, DataContainer data)
      throws Exception {

    // Instances are evaluated in index order.
    int size = data.size();
    
    System.out.print ( "Testing" ) ;
    for (int i = 0; i < size; i++) {
      evaluateModelOnce(learner, data.getInstance(i));
    }
    System.out.println ( "done." ) ;
    
  }

  /**
   * Evaluates a learned model over a selected number of active runs over a
   * selected <code>DataContainer</code>
   * 
   * @param testingEvaluation result storage of the evaluation, entries may be
   *          <code>null</code>
   * @param learner object of the tested <code> ActiveLearner </code>
   * @param data <code> DataContainer </code> that serves as input to the active
   *          method
   * @param numFolds number of cross-validation folds
   * @param maxNumInst the maximal number of instances the active learning
   *          method is allowed to query
   */
  public static void crossValidateModel(ActiveEvaluation[] testingEvaluation,
      ActiveLearner learner, DataRealizator data, int numFolds, int maxNumInst)
      throws Exception {

    // Stratify the data into folds
    data.stratify(numFolds);

    // Do cross-validation
    for (int i = 0; i < numFolds; i++) {

      // Each fold starts a new learning session, so nothing queried in an earlier fold carries
      // over.
      learner.startActiveLearningSession();

      // Split data
      int poolSize;
      DataContainer pool, test, currTrain;

      if (learner instanceof DifferentFormatHandler) {
        // The same ratio goes to both trainCVRatio and testCVRatio, so the pool and the test set
        // are split with the same parameters.
        Instances poolInInstancesFormat = data.trainCVRatio(numFolds, i, 0.6);
        poolSize = poolInInstancesFormat.size();
        pool = ((DifferentFormatHandler) learner).convertData(poolInInstancesFormat);
        // The test set and the empty training set are converted against the pool, so all three
        // share the pool's format.
        test = ((DifferentFormatHandler) learner).convertData(data.testCVRatio(
            numFolds, i, 0.6), pool);
        System.out.println ( "\nTest: " + test.toString() ) ;
        currTrain = ((DifferentFormatHandler) learner).convertData(data
            .emptySet(), pool);
        learner.setDataAndPool(poolInInstancesFormat, pool);
      } else {
        pool = data.trainCV(numFolds, i);
        test = data.testCVNoCopy(numFolds, i);
        poolSize = pool.size();
        currTrain = data.emptySet();
        learner.setDataAndPool((Instances) pool, pool);
      }

      // Reassigning the parameter makes the cap persist: a small pool in one fold also limits
      // every later fold.
      if (maxNumInst > poolSize) {
        maxNumInst = poolSize;
      }

      // The last reachable curve point is always evaluated, even when it falls off the interval.
      if (testingEvaluation[maxNumInst - 1] == null) {
        testingEvaluation[maxNumInst - 1] = new ActiveEvaluation(
            data.emptySet());
      }

      for (int j = 0; j < maxNumInst; j++) {

        System.out.print ( "Getting instance to query." ) ;
        // The chosen instance moves from the pool to the training set, so each instance is queried
        // at most once per fold.
        int toQuery = learner.instanceToQuery(pool);
        System.out.println ( "done." ) ;
        currTrain.addInstance(pool.getInstance(toQuery));
        pool.deleteInstance(toQuery);

        // Rebuilt after every query, so slot j reflects a model trained on j+1 instances.
        learner.buildClassifier(currTrain);

        // Null slots are points off the interval and are skipped.
        if (testingEvaluation[j] != null) {
          // Only fold counters are reset; the overall counters keep adding up across folds.
          testingEvaluation[j].resetFoldCounters();
          testingEvaluation[j].evaluateModel(learner, test);
          testingEvaluation[j].saveFoldCounters();

          // Output checkpoint message
          System.out.println("checkpoint run:fold:instances = "
              + ActiveEvaluationPlotter.m_currRun + ":" + i + ":" + j + " "
              + testingEvaluation[j].outputFoldSuccessPercentage());
        }
      }
    }
  }

  /**
   * Updates all the statistics about a classifiers performance for the current
   * test instance.
   * 
   * @param predictedClass the index of the predicted class
   * @param instance the instance to be classified
   */
  private void updateStatsForClassifier(double predictedClass,
      InstanceContainer instance) throws Exception {
    // Cast before the missing check, but used only when a class value is present.
    int actualClass = (int) instance.classValue();
    if (!Instance.isMissingValue(instance.classValue())) {

      m_WithClass += instance.weight();
      m_foldWithClass += instance.weight();

      // A missing prediction counts toward the total but is neither correct nor incorrect.
      if (Instance.isMissingValue(predictedClass)) {
        m_Unclassified += instance.weight();
        return;
      }
      int predictedClassInt = (int) predictedClass;

      if (predictedClassInt != actualClass) {
        m_Incorrect += instance.weight();
      } else {
        m_Correct += instance.weight();
        // Only correct predictions are counted per fold; the fold percentage needs nothing else.
        m_foldCorrect += instance.weight();
      }
    } else {
      // Instances without a class are left out of every percentage.
      m_MissingClass += instance.weight();
    }
  }

  /**
   * Returns the evaluation statistics as a string.
   * 
   * @param title the title for the statistics
   * @return the statistics
   */
  public String toSummaryString(String title) {

    double mad = 0.0;
    StringBuffer text = new StringBuffer();

    text.append(title + "\n");
    try {
      // Skipped when no instance with a class exists, so no NaN percentages are printed.
      if (m_WithClass > 0) {
        text.append("Correctly Classified Instances     ");
        text.append(Utils.doubleToString(correct(), 12, 4) + "     "
            + Utils.doubleToString(pctCorrect(), 12, 4) + " %\n");
        text.append("Incorrectly Classified Instances   ");
        text.append(Utils.doubleToString(incorrect(), 12, 4) + "     "
            + Utils.doubleToString(pctIncorrect(), 12, 4) + " %\n");
      }
      if (Utils.gr(unclassified(), 0)) {
        text.append("UnClassified Instances             ");
        text.append(Utils.doubleToString(unclassified(), 12, 4) + "     "
            + Utils.doubleToString(pctUnclassified(), 12, 4) + " %\n");
      }
      text
          .append("Total Number of Instances          ");
      text.append(Utils.doubleToString(m_WithClass, 12, 4));
      if (m_MissingClass > 0) {
        text.append("\nIgnored Class Unknown Instances            ");
        text.append(Utils.doubleToString(m_MissingClass, 12, 4));
      }
    } catch (Exception ex) {
      System.err.println("Arggh - Must be a bug in Evaluation class");
    }

    return text.toString();
  }

  public String outputFoldSuccessPercentage() {

    return " " + Utils.doubleToString(foldPctCorrect(), 12, 4) + "\n";
  }

  public String outputSuccessPercentage(int numOfInst) {

    return "" + numOfInst + " " + Utils.doubleToString(pctCorrect(), 12, 4)
        + "\n";
  }

  /**
   * Evaluates the classifier with given model.
   * 
   * @param learner the active learning algorithm to evaluate
   * @param options the array of options as a string given to the classifier
   * @return a summary description of the classifier evaluation
   */
  public static String evaluateModel(ActiveLearner learner, String[] options)
      throws Exception {

    DataRealizator train = null;
    Instances test = null, testWithoutStrings = null;
    int seed = 1, folds = 10, rndInst = -1, classIndex = -1;
    int interval = 1;
    StringBuffer text = new StringBuffer();
    BufferedReader trainReader = null;
    BufferedReader testReader = null;
    StringBuffer schemeOptionsText = null;
    String trainFileName, testFileName, outFileName;

    int max;

    try {

      // Get basic options (options the same for all classifiers)
      String classIndexString = Utils.getOption('c', options);
      if (classIndexString.length() != 0) {
        classIndex = Integer.parseInt(classIndexString);
      }
      trainFileName = Utils.getOption('t', options);
      testFileName = Utils.getOption('T', options);
      if (trainFileName.length() == 0) {
        throw new Exception("No training file given.");
      }

      try {
        File file = new File(trainFileName);
        // A directory is loaded as an InstancesAscSet, a ".arff" name through a reader, and any
        // other name by the Instances(String) constructor.
        if (file.isDirectory()) {
          train = new InstancesAscSet(trainFileName);
        } else if (trainFileName.endsWith(".arff")) {
          trainReader = new BufferedReader(new FileReader(trainFileName));
          train = new Instances(trainReader);
          trainReader.close();
        } else {
          train = new Instances(trainFileName);
        }
        if (testFileName.length() != 0) {
          // The test-file path later casts train to Instances, so a directory cannot be combined
          // with -T.
          if (!(train instanceof Instances)) {
            throw new Exception(
                "ActiveEvaluation: InstancesAscSet is not supported with additional test file");
          }

          testReader = new BufferedReader(new FileReader(testFileName));
        }
      } catch (Exception e) {
        // Every failure opening a file is rethrown with only its message.
        throw new Exception("Can't open file " + e.getMessage() + '.');
      }

      if (classIndex != -1) {
        if (!(train instanceof Instances)) {
          throw new Exception("InstancesAscSet do not support classIndex");
        }
        ((Instances) train).setClassIndex(classIndex - 1);
      } else {
        if (train instanceof Instances) {
          ((Instances) train).setClassIndex(train.numAttributes() - 1);
        }
      }

      // Compares the 1-based index, so an index equal to numAttributes (the last attribute) is
      // accepted.
      if (classIndex > train.numAttributes()) {
        throw new Exception("Index of class attribute too large.");
      }

      if (testFileName.length() != 0) {
        test = new Instances(testReader);
        if (classIndex != -1) {
          test.setClassIndex(classIndex - 1);
        } else {
          test.setClassIndex(test.numAttributes() - 1);
        }
        if (classIndex > test.numAttributes()) {
          throw new Exception("Index of class attribute too large.");
        }
        // The copy is the set actually evaluated; it is built before the reader is closed.
        testWithoutStrings = new Instances(test);
        testReader.close();
      }

      String seedString = Utils.getOption('s', options);
      if (seedString.length() != 0) {
        seed = Integer.parseInt(seedString);
      }
      String foldsString = Utils.getOption('x', options);
      if (foldsString.length() != 0) {
        folds = Integer.parseInt(foldsString);
      } else {
        // Without -x, the fold count comes from the data and the initial 10 is replaced.
        folds = train.defaultNumFolds();
      }
      // rndInst stays -1 unless -y is given, and is passed to randomize.
      String rndInstString = Utils.getOption('y', options);
      if (rndInstString.length() != 0) {
        rndInst = Integer.parseInt(rndInstString);
      }
      String intervalString = Utils.getOption('i', options);
      if (intervalString.length() != 0) {
        interval = Integer.parseInt(intervalString);
      }

      // max is capped at the training size. It sets both the number of curve slots and the number
      // of queries.
      String maxString = Utils.getOption('m', options);
      if (maxString.length() != 0) {
        max = Integer.parseInt(maxString);
        if (max > train.numInstances()) {
          max = train.numInstances();
        }
      } else {
        max = train.numInstances();
      }

      outFileName = Utils.getOption('o', options);
      if (outFileName.length() == 0) {
        // ".txt" is added when writing, so the default file is activeResult.txt.
        outFileName = new String("activeResult");
      }

      // Initialize learning scheme if necessary
      if (learner instanceof OptionHandler) {
        // Utils.getOption blanks every entry it reads, so only entries not yet consumed are
        // collected here.
        for (int i = 0; i < options.length; i++) {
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
        ((OptionHandler) learner).setOptions(options);
      }
      // Throws if any option was used neither here nor by the learner; the catch below appends the
      // usage text.
      Utils.checkForRemainingOptions(options);
    } catch (Exception e) {
      throw new Exception("\nWeka exception: " + e.getMessage()
          + makeOptionString(learner));
    } finally {
      if (trainReader != null) {
        trainReader.close();
      }
      if (testReader != null) {
        testReader.close();
      }
    }

    // Output some basic info and initialize testing evaluation object
    text.append(learner.toString());
    text.append("Database: " + trainFileName + "\n" + "--------------------------\n");
    // Slot i stands for i+1 queried instances. Only every interval-th slot is allocated: max 10
    // with interval 3 gives slots 0, 3, 6 and 9.
    ActiveEvaluation[] testingEvaluation = new ActiveEvaluation[max];
    int i;
    for (i = 0; i < max; i++) {
      if (i % interval == 0) {
        testingEvaluation[i] = new ActiveEvaluation(train.emptySet());
      } else {
        testingEvaluation[i] = null;
      }
    }

    if (testFileName.length() != 0) {

      Instances tr = (Instances) train;
      // The final slot is always allocated so the full-size point is reported.
      if (testingEvaluation[max - 1] == null) {
        testingEvaluation[max - 1] = new ActiveEvaluation(train.emptySet());
      }

      text.append("Testing on test file " + testFileName + "\n\n");
      learner.startActiveLearningSession();

      DataContainer pool, testSet, currTrain;
      System.out.print ( "copying data for pool..." ) ;
      if (learner instanceof DifferentFormatHandler) {
        // Joined as in crossValidateModel: the test set and the empty training set take the
        // pool's format.
        pool = ((DifferentFormatHandler) learner).convertData(tr);
        testSet = ((DifferentFormatHandler) learner).convertData(testWithoutStrings, pool);
        currTrain = ((DifferentFormatHandler) learner).convertData(tr.emptySet(), pool);
        learner.setDataAndPool(tr, pool);
      } else {
        // Queries delete from this copy, leaving train unchanged.
        pool = new Instances(tr);
        testSet = testWithoutStrings;
        currTrain = tr.emptySet();
      }
      System.out.println ( "done." ) ;
      for (i = 0; i < max; i++) {
        int toQuery = learner.instanceToQuery(pool);
        // The instance is moved to the training set, then deleted from the pool.
        currTrain.addInstance(pool.getInstance(toQuery));
        pool.deleteInstance(toQuery);
        learner.buildClassifier(currTrain);

        if (testingEvaluation[i] != null) {
          testingEvaluation[i].resetFoldCounters();
          testingEvaluation[i].evaluateModel(learner, testSet);
          testingEvaluation[i].saveFoldCounters();
          // Slot i is labelled with the i+1 instances trained on.
          text.append(testingEvaluation[i].outputSuccessPercentage(i + 1));
        }
      }

    } else {
      text.append("Testing with " + folds + "-fold cross validation on "
              + "training set.\n\n");

      // A fixed seed makes the shuffle repeatable for the same data and options.
      Random random = new Random(seed);
      random.setSeed(seed);

      System.out.print("Randomizing data...");
      // The data is shuffled before crossValidateModel stratifies it into folds.
      train.randomize(random, folds, rndInst);
      System.out.println("done.");

      crossValidateModel(testingEvaluation, learner, train, folds, max);
      for (i = 0; i < max; i++) {
        if (testingEvaluation[i] != null) {
          text.append(testingEvaluation[i].outputSuccessPercentage(i + 1));
        }
      }
    }

    if (!m_doNotWriteToFile) {
      // Save result to file
      FileOutputStream outFile = new FileOutputStream(
          outFileName + ".txt");
      try {
        outFile.write(text.toString().getBytes());
      } finally {
        outFile.close();
      }
    }

    // Overwritten on every completed run, even when nothing is written to a file.
    m_lastRunResult = testingEvaluation;
    // Stored without the ".txt" suffix that is added when the file is written.
    m_lastOutFileName = new String(outFileName);

    return text.toString();
  }

}
