/*
 * Keeps an SvmLib and the labelled set it was last trained on, and turns Weka Instances,
 * libsvm-format files or plain arrays into the SvmLibProblem containers the SVM trains on.
 * Configuration stores one SVM option string, and every SVM made afterwards, at init or at session
 * start, is built from it by newSvm. A session runs startActiveLearningSession, which drops the
 * model, labelled set and pool, then buildClassifier for each labelled set.
 * farthestFromTrainingSet reads m_trainingSet, so a build must come before any query that uses it.
 */
package ml.active;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

import ml.util.config.ReadOnlyConfiguration;

import weka.classifiers.libsvm.IntegerContainer;
import weka.classifiers.libsvm.SvmLib;
import weka.classifiers.libsvm.SvmLibProblem;
import weka.classifiers.libsvm.svm_node;
import weka.classifiers.libsvm.svm_problem;
import weka.clusterers.FarthestKernelSampler;
import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.InstanceContainer;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Active learner over an SvmLib: its data are SvmLibProblems, its model the SVM
 * trained on the current labelled set.
 */
public abstract class XSvmActiveLearner extends XActiveLearner {

  /** The config key holding the SVM's options (SvmLib.setOptions). */
  public static final String SVM_OPTIONS = "svm/options";

  /**
   * The model is replaced at configuration and at session start, so a reference obtained earlier
   * from getSvm keeps pointing at the old one.
   */
  private SvmLib m_svm = new SvmLib();
  /**
   * This stays empty until init(config); splitting it then gives no options, so newSvm returns
   * SvmLib's defaults.
   */
  private String m_svmOptions = "";

  /** The labelled set of the last build. */
  protected DataContainer m_trainingSet = null;
  protected DataContainer m_pool = null;

  public SvmLib getSvm() {
    return m_svm;
  }

  /** A new, untrained SvmLib with the configured options. */
  protected SvmLib newSvm() throws Exception {
    SvmLib svm = new SvmLib();
    // setOptions throws on any option it does not know, which init(config) reports as a
    // CreationException.
    svm.setOptions(Utils.splitOptions(m_svmOptions));
    return svm;
  }

  public DataContainer create(Instances data) throws Exception {
    return m_svm.convertData(data);
  }

  public DataContainer create(Instances data, DataContainer oldContainer) throws Exception {
    return m_svm.convertData(data, oldContainer);
  }

  /** Reads a libsvm format file: "label index:value ..." a line. */
  public DataContainer create(String fileName) throws Exception {
    BufferedReader reader = new BufferedReader(new FileReader(fileName));
    FastVector rows = new FastVector();
    FastVector labels = new FastVector();
    String line;
    while ((line = reader.readLine()) != null) {
      StringTokenizer tokens = new StringTokenizer(line);
      if (!tokens.hasMoreTokens())
        continue;
      labels.addElement(new Double(tokens.nextToken()));
      // countTokens after the label is the number of index:value pairs, and one more slot holds
      // the trailing node; "1 3:0.5 7:2" gives (3,0.5), (7,2), (-1,0).
      svm_node[] nodes = new svm_node[tokens.countTokens() + 1];
      for (int i = 0; i < nodes.length - 1; i++) {
        String token = tokens.nextToken();
        int colon = token.indexOf(':');
        // Indexes are kept as written, not sorted, and a token without a colon makes substring
        // throw.
        nodes[i] = node(Integer.parseInt(token.substring(0, colon)),
                        Double.parseDouble(token.substring(colon + 1)));
      }
      nodes[nodes.length - 1] = node(-1, 0);
      rows.addElement(nodes);
    }
    reader.close();

    svm_node[][] x = new svm_node[rows.size()][];
    double[] y = new double[rows.size()];
    for (int i = 0; i < x.length; i++) {
      x[i] = (svm_node[]) rows.elementAt(i);
      y[i] = ((Double) labels.elementAt(i)).doubleValue();
    }
    return problem(x, y);
  }

  public DataContainer create(double[][] inputs, double[] targets) throws Exception {
    svm_node[][] x = new svm_node[inputs.length][];
    for (int i = 0; i < inputs.length; i++) {
      // Column j becomes index j + 1, so indexes are 1-based and ascending, and every value, zero
      // included, gets its own node.
      x[i] = new svm_node[inputs[i].length + 1];
      for (int j = 0; j < inputs[i].length; j++)
        x[i][j] = node(j + 1, inputs[i][j]);
      x[i][inputs[i].length] = node(-1, 0);
    }
    // targets is cloned, and the inputs' values are copied into nodes, so later changes to the
    // caller's arrays do not reach the problem.
    return problem(x, targets.clone());
  }

  private static svm_node node(int index, double value) {
    svm_node node = new svm_node();
    node.index = index;
    node.value = value;
    return node;
  }

  /** An SvmLibProblem of the rows as they stand, each indexed by its position. */
  private static DataContainer problem(svm_node[][] x, double[] y) {
    SvmLibProblem data = new SvmLibProblem();
    data.prob = new svm_problem();
    // No range or class index is set here, so these rows are used as given, without scaling.
    data.prob.l = y.length;
    data.prob.x = x;
    data.prob.y = y;
    data.indexes = new FastVector();
    for (int i = 0; i < y.length; i++)
      data.indexes.addElement(new IntegerContainer(i));
    return data;
  }

  /** Starts a session on the first labelled set. */
  public void init(DataContainer d) throws Exception {
    // Resetting first makes the build train a fresh SVM made from the configured options rather
    // than a model left over from an earlier session.
    startActiveLearningSession();
    buildClassifier(d);
  }

  public void init(ReadOnlyConfiguration config) throws CreationException {
    try {
      // Any exception from reading the key or parsing its options becomes a CreationException
      // naming the key, and the old SVM is then kept.
      m_svmOptions = config.get(SVM_OPTIONS);
      m_svm = newSvm();
    } catch (Exception e) {
      throw new CreationException("ILL " + SVM_OPTIONS + ": " + e.getMessage());
    }
  }

  public void startActiveLearningSession() throws Exception {
    m_svm = newSvm();
    m_trainingSet = null;
    m_pool = null;
  }

  public void setDataAndPool(Instances labeledData, DataContainer pool) throws Exception {
    m_pool = pool;
  }

  public void buildClassifier(DataContainer labeledData) throws Exception {
    // The container itself is kept, not a copy; SELF_CONF and farthestFromTrainingSet read it as
    // the labelled set.
    m_trainingSet = labeledData;
    m_svm.buildClassifier(labeledData);
  }

  public double classifyInstance(InstanceContainer inst) throws Exception {
    return m_svm.classifyInstance(inst);
  }

  /**
   * The position in pool of the instance farthest, in the SVM's kernel distance,
   * from the current labelled set.
   */
  protected int farthestFromTrainingSet(DataContainer pool) throws Exception {
    // The sampler starts from the labelled instances and chooses among the pool's, measuring
    // distance with the current SVM's kernel parameters.
    FastVector sampleFrom = new FastVector();
    FastVector initial = new FastVector();
    for (int i = 0; i < pool.size(); i++)
      sampleFrom.addElement(pool.getInstance(i));
    for (int i = 0; i < m_trainingSet.size(); i++)
      initial.addElement(m_trainingSet.getInstance(i));

    FarthestKernelSampler sampler = new FarthestKernelSampler();
    sampler.start(sampleFrom.elements(), null, initial);
    // indexOf maps the chosen instance back to its pool position, giving -1 when it is not found
    // in the vector.
    return sampleFrom.indexOf(sampler.next(m_svm.getParams()));
  }
}
