/*
 * The class attribute is dropped from each row, and convertData takes the range from the data
 * itself or, given an earlier problem, reuses that problem's range and class index so that pool
 * and labelled rows share one scale. Training stores the libsvm model together with the range and
 * class index of its data, so a raw Weka instance can later be converted the same way. Prediction
 * returns a label, and confindenceOnInstance returns the first pairwise decision value. Options
 * set the kernel, gamma, degree and cost before training; a gamma of 0 is replaced at the first
 * build.
 */
package weka.classifiers.libsvm;

import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.InstanceContainer;
import weka.core.Instances;
import weka.core.Utils;

/**
 * A C-SVC trained by libsvm on the rows of an SvmLibProblem. Rows hold the attribute values
 * scaled into [0,1] by the pool's minimum and maximum.
 */
public class SvmLib {

  /**
   * toString indexes this by kernel_type, so a type outside 0 to 3 makes toString throw.
   */
  private static final String[] KERNELS = {"linear", "polynomial", "RBF", "sigmoid"};

  private svm_parameter m_params = new svm_parameter();
  /** null while nothing is trained. */
  private libsvm.svm_model m_model = null;
  /** The range and class index of the set trained on, to convert Weka instances. */
  private double[] m_minValue = null;
  private double[] m_maxValue = null;
  private int m_classIndex = -1;

  /** svm-train's defaults. A gamma of 0 is not set, and training sets it to 1/attributes. */
  public SvmLib() {
    m_params.svm_type = svm_parameter.C_SVC;
    m_params.kernel_type = svm_parameter.RBF;
    m_params.degree = 3;
    m_params.gamma = 0;
    m_params.coef0 = 0;
    m_params.nu = 0.5;
    m_params.cache_size = 100;
    m_params.C = 1;
    m_params.eps = 1e-3;
    m_params.p = 0.1;
    m_params.shrinking = 1;
    m_params.probability = 0;
    m_params.nr_weight = 0;
    m_params.weight_label = new int[0];
    m_params.weight = new double[0];
  }

  /** An SvmLibProblem of data, scaled by data's own range per attribute. */
  public DataContainer convertData(Instances data) {
    int numAtt = data.numAttributes();
    double[] min = new double[numAtt];
    double[] max = new double[numAtt];
    for (int j = 0; j < numAtt; j++) {
      // The first value seen sets both bounds; with no instances the bounds stay crossed, and
      // row's max > min test then gives 0.
      min[j] = Double.MAX_VALUE;
      max[j] = -Double.MAX_VALUE;
    }
    for (int i = 0; i < data.numInstances(); i++) {
      for (int j = 0; j < numAtt; j++) {
        double v = data.instance(i).value(j);
        if (v < min[j])
          min[j] = v;
        if (v > max[j])
          max[j] = v;
      }
    }
    return convert(data, data.classIndex(), min, max);
  }

  /** An SvmLibProblem of data with former's class index and range, so that both match. */
  public DataContainer convertData(Instances data, DataContainer former) {
    SvmLibProblem f = (SvmLibProblem)former;
    // The range arrays are shared with former, not copied.
    return convert(data, f.classIndex, f.minValue, f.maxValue);
  }

  private DataContainer convert(Instances data, int classIndex, double[] min, double[] max) {
    SvmLibProblem res = new SvmLibProblem();
    res.classIndex = classIndex;
    res.minValue = min;
    res.maxValue = max;
    res.indexes = new FastVector();
    res.prob = new svm_problem();
    res.prob.l = data.numInstances();
    res.prob.x = new svm_node[res.prob.l][];
    res.prob.y = new double[res.prob.l];
    for (int i = 0; i < res.prob.l; i++) {
      res.prob.x[i] = row(data.instance(i), classIndex, min, max);
      // y holds the class attribute's raw value, which for a nominal class is the index of its
      // label.
      res.prob.y[i] = data.instance(i).value(classIndex);
      res.indexes.addElement(new IntegerContainer(i));
    }
    return res;
  }

  /**
   * One node per attribute but the class, index = attribute index + 1, and the trailing node.
   * Values are scaled by min and max when they are given; a constant attribute gives 0.
   */
  private static svm_node[] row(Instance inst, int classIndex, double[] min, double[] max) {
    int numAtt = inst.numAttributes();
    // With the class index in range this gives numAtt - 1 attribute nodes plus the trailing one.
    svm_node[] nodes = new svm_node[numAtt];
    int k = 0;
    for (int j = 0; j < numAtt; j++) {
      if (j == classIndex)
        continue;
      double v = inst.value(j);
      if (min != null)
        v = (max[j] > min[j]) ? (v - min[j]) / (max[j] - min[j]) : 0;
      nodes[k] = new svm_node();
      nodes[k].index = j + 1;
      nodes[k].value = v;
      k++;
    }
    nodes[k] = new svm_node();
    nodes[k].index = -1;
    return nodes;
  }

  /** Trains on an SvmLibProblem; one class label gives libsvm's one-label model. */
  public void buildClassifier(DataContainer data) {
    SvmLibProblem p = (SvmLibProblem)data;
    // Gamma becomes 1 over the number of features in the first row, excluding the trailing node,
    // so 4 nodes give 1/3. The value stays in m_params, so later builds keep it, and an empty
    // problem makes x[0] throw.
    if (m_params.gamma == 0)
      m_params.gamma = 1.0 / (p.prob.x[0].length - 1);
    m_model = svm.svm_train(p.prob, m_params);
    // Keeping the range and class index lets classifyInstance(Instance) scale a raw Weka instance
    // exactly as the training rows were scaled.
    m_minValue = p.minValue;
    m_maxValue = p.maxValue;
    m_classIndex = p.classIndex;
  }

  /** The predicted class value of a row, or a missing value while nothing is trained. */
  public double classifyInstance(InstanceContainer ins) {
    if (m_model == null)
      return Instance.missingValue();
    // The container must be an SvmLibPair, otherwise the cast throws.
    return predict(((SvmLibPair)ins).getNodes(), decisions());
  }

  /** The predicted class value of a Weka instance, converted as the set trained on. */
  public double classifyInstance(Instance ins) {
    if (m_model == null)
      return Instance.missingValue();
    return predict(row(ins, m_classIndex, m_minValue, m_maxValue), decisions());
  }

  /**
   * The binary model's decision value on the row: its sign gives the class and its absolute value
   * the distance from the margin. 0 while nothing is trained, or with one label.
   */
  public double confindenceOnInstance(InstanceContainer ins) {
    // With one label this returns 0, which SELF_CONF's logistic turns into a confidence of 0.5.
    if (m_model == null || m_model.nr_class < 2)
      return 0;
    double[] dec = decisions();
    predict(((SvmLibPair)ins).getNodes(), dec);
    // With more than two classes only the first pair's decision value is returned.
    return dec[0];
  }

  private double predict(svm_node[] x, double[] dec) {
    return svm.svm_predict_values(m_model, x, dec);
  }

  /** Room for one decision value per pair of classes. */
  private double[] decisions() {
    // n classes give n(n-1)/2 slots: 2 classes give 1, 3 give 3, 4 give 6.
    return new double[m_model.nr_class * (m_model.nr_class - 1) / 2];
  }

  public void setKernelType(int type) {
    m_params.kernel_type = type;
  }

  public void setGamma(double gamma) {
    m_params.gamma = gamma;
  }

  public double getGamma() {
    return m_params.gamma;
  }

  /** libsvm's degree is an int. */
  public void setDegree(double degree) {
    // The degree is truncated, so 2.7 becomes 2.
    m_params.degree = (int)degree;
  }

  public svm_parameter getParams() {
    return m_params;
  }

  /** -K kernel type, -G gamma, -D degree, -C cost; any other option throws. */
  public void setOptions(String[] options) throws Exception {
    // Utils.getOption removes each option it finds from the array, so checkForRemainingOptions
    // sees only the unknown ones.
    String s = Utils.getOption('K', options);
    if (s.length() != 0)
      setKernelType(Integer.parseInt(s));
    s = Utils.getOption('G', options);
    if (s.length() != 0)
      setGamma(Double.parseDouble(s));
    s = Utils.getOption('D', options);
    if (s.length() != 0)
      setDegree(Double.parseDouble(s));
    s = Utils.getOption('C', options);
    if (s.length() != 0)
      m_params.C = Double.parseDouble(s);
    Utils.checkForRemainingOptions(options);
  }

  public String toString() {
    return "SvmLib: C-SVC, " + KERNELS[m_params.kernel_type] + " kernel, gamma="
      + m_params.gamma + ", degree=" + m_params.degree + ", coef0=" + m_params.coef0
      + ", C=" + m_params.C + "\n";
  }
}
