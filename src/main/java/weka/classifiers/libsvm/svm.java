/*
 * Evaluates the four kernels directly on this package's rows, and converts rows to libsvm's node
 * type for training and prediction, dropping the trailing node. Loading the class replaces
 * libsvm's print function with one that prints nothing, which silences training output for every
 * libsvm caller in the JVM.
 */
package weka.classifiers.libsvm;

/**
 * The kernel of two rows and the bridge to libsvm.svm. A row is an svm_node[] whose last node is
 * a trailing one that is never read.
 */
public class svm {

  /** Added to K(x,x) by kernelEval when asked, to keep the kernel diagonal positive. */
  public static double g_maxFix = 0;

  static {
    // libsvm's training output is silenced.
    libsvm.svm.svm_set_print_string_function(new libsvm.svm_print_interface() {
        public void print(String s) {}
      });
  }

  /**
   * The kernel value of two rows for param's kernel type: 0 linear, 1 polynomial, 2 RBF,
   * 3 sigmoid. fix adds g_maxFix.
   */
  public static double kernelEval(svm_node[] x, svm_node[] y, svm_parameter param,
                                  boolean fix) throws Exception {
    double res;
    switch (param.kernel_type) {
    case svm_parameter.LINEAR:
      res = dot(x, y);
      break;
    case svm_parameter.POLY:
      // The polynomial and sigmoid kernels also use coef0 and, for the polynomial, the integer
      // degree from the parameters.
      res = Math.pow(param.gamma * dot(x, y) + param.coef0, param.degree);
      break;
    case svm_parameter.RBF:
      // The squared distance is expanded as x·x + y·y - 2x·y; x = (1:1) and y = (2:1) at gamma 0.5
      // give exp(-1), about 0.368.
      res = Math.exp(-param.gamma * (dot(x, x) + dot(y, y) - 2 * dot(x, y)));
      break;
    case svm_parameter.SIGMOID:
      res = Math.tanh(param.gamma * dot(x, y) + param.coef0);
      break;
    default:
      throw new Exception("kernelEval - unknown kernel type " + param.kernel_type);
    }
    // The shift is added whenever fix is true, whatever the two rows are.
    if (fix)
      res += g_maxFix;
    return res;
  }

  /** The dot product of two rows with ascending indexes; an index in one row only adds nothing. */
  private static double dot(svm_node[] x, svm_node[] y) {
    double sum = 0;
    int i = 0, j = 0;
    // This is a merge walk that stops before each trailing node: equal indexes multiply, otherwise
    // the smaller index advances, so (1:2, 3:1) and (3:4, 5:1) give 4.
    while (i < x.length - 1 && j < y.length - 1) {
      if (x[i].index == y[j].index)
        sum += x[i++].value * y[j++].value;
      else if (x[i].index < y[j].index)
        i++;
      else
        j++;
    }
    return sum;
  }

  /** Trains libsvm on the rows of prob. */
  public static libsvm.svm_model svm_train(svm_problem prob, svm_parameter param) {
    libsvm.svm_problem p = new libsvm.svm_problem();
    p.l = prob.l;
    p.y = prob.y;
    // Node values are copied into new libsvm nodes, but the label array is shared with prob.
    p.x = new libsvm.svm_node[prob.l][];
    for (int i = 0; i < prob.l; i++)
      p.x[i] = nodes(prob.x[i]);
    return libsvm.svm.svm_train(p, param);
  }

  /** The predicted label of row x; dec receives the decision values. */
  public static double svm_predict_values(libsvm.svm_model model, svm_node[] x, double[] dec) {
    return libsvm.svm.svm_predict_values(model, nodes(x), dec);
  }

  /** A row as libsvm's nodes, without the trailing node. */
  private static libsvm.svm_node[] nodes(svm_node[] x) {
    // libsvm's Java API takes a row's length from its array, so the trailing node is left out, and
    // an empty array makes the size negative and throws.
    libsvm.svm_node[] res = new libsvm.svm_node[x.length - 1];
    for (int i = 0; i < res.length; i++) {
      res[i] = new libsvm.svm_node();
      res[i].index = x[i].index;
      res[i].value = x[i].value;
    }
    return res;
  }
}
