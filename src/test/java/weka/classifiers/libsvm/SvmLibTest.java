/*
 * Tests SvmLib on tiny two-feature data sets. It checks that training and classification separate
 * two clusters, and that a test set is scaled using the training set's feature ranges. It also
 * checks the RBF and polynomial kernel values on known vectors, merging of sparse node vectors of
 * unequal index sets, and how options are parsed and rejected.
 */
package weka.classifiers.libsvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

import weka.core.DataContainer;
import weka.core.Instances;

public class SvmLibTest {

  static Instances data(String rows) throws Exception {
    // Two numeric features and a nominal class {a, b}, so a is class 0 and b is class 1.
    Instances d = new Instances(new StringReader("@relation r\n@attribute x numeric\n"
      + "@attribute y numeric\n@attribute c {a,b}\n@data\n" + rows));
    d.setClassIndex(2);
    return d;
  }

  @Test
  public void separableSetIsClassifiedAndSplitBySign() throws Exception {
    SvmLib svm = new SvmLib();
    SvmLibProblem pool = (SvmLibProblem)svm.convertData(
      data("0,0,a\n1,0,a\n0,1,a\n1,1,a\n9,9,b\n10,9,b\n9,10,b\n10,10,b\n"));
    svm.buildClassifier(pool);
    Instances raw = data("0.5,0.5,a\n2,1,a\n9.5,9.5,b\n8,10,b\n");
    // Converting with the pool as the second argument scales the test rows by the pool's ranges.
    SvmLibProblem test = (SvmLibProblem)svm.convertData(raw, pool);
    double signA = Math.signum(svm.confindenceOnInstance(test.getInstance(0)));
    for (int i = 0; i < test.size(); i++) {
      double cls = raw.instance(i).classValue();
      assertEquals(cls, svm.classifyInstance(test.getInstance(i)), 0);
      // classifyInstance must give the same class for a converted row and for the raw Weka
      // instance.
      assertEquals(cls, svm.classifyInstance(raw.instance(i)), 0);
      double sign = Math.signum(svm.confindenceOnInstance(test.getInstance(i)));
      assertTrue(sign != 0);
      // Rows of class a share the sign of the first test row, and rows of class b have the
      // opposite sign. The test does not fix which sign is which.
      assertEquals(cls == 0 ? signA : -signA, sign, 0);
    }
  }

  @Test
  public void testSetIsScaledByFormerRange() throws Exception {
    SvmLib svm = new SvmLib();
    DataContainer pool = svm.convertData(data("0,2,a\n10,4,b\n"));
    SvmLibProblem test = (SvmLibProblem)svm.convertData(data("5,3,b\n20,2,a\n"), pool);
    // Pool x ranges 0 to 10 and y 2 to 4, so (5, 3) maps to (0.5, 0.5). The row ends with a node
    // of index -1.
    svm_node[] x = test.prob.x[0];
    assertEquals(3, x.length);
    assertEquals(1, x[0].index);
    assertEquals(0.5, x[0].value, 1e-12);
    assertEquals(2, x[1].index);
    assertEquals(0.5, x[1].value, 1e-12);
    assertEquals(-1, x[2].index);
    // The class of the first test row is b, so its label is 1.
    assertEquals(1, test.prob.y[0], 0);
    // (20, 2) maps to (2.0, 0.0): values outside the pool's range are not clipped.
    assertEquals(2.0, test.prob.x[1][0].value, 1e-12);
    assertEquals(0.0, test.prob.x[1][1].value, 1e-12);
  }

  static svm_node[] row(double a, double b) {
    svm_node[] x = new svm_node[3];
    for (int i = 0; i < 3; i++) {
      x[i] = new svm_node();
      // Features use indexes 1 and 2, and the third node, with index -1, ends the row.
      x[i].index = i < 2 ? i + 1 : -1;
    }
    x[0].value = a;
    x[1].value = b;
    return x;
  }

  @Test
  public void kernelEvalGivesRbfAndPolynomial() throws Exception {
    svm_parameter p = new SvmLib().getParams();
    p.kernel_type = svm_parameter.RBF;
    p.gamma = 0.5;
    // RBF: the squared distance between (1,2) and (3,5) is 4 + 9 = 13, giving exp(-0.5 × 13).
    assertEquals(Math.exp(-0.5 * 13), svm.kernelEval(row(1, 2), row(3, 5), p, false), 1e-12);
    p.kernel_type = svm_parameter.POLY;
    p.gamma = 2;
    p.coef0 = 1;
    p.degree = 3;
    // Polynomial: gamma × dot + coef0 = 2 × (3 + 10) + 1 = 27, raised to the degree 3.
    assertEquals(27 * 27 * 27, svm.kernelEval(row(1, 2), row(3, 5), p, false), 1e-9);
  }

  /** Sparse nodes with the given indices and values, ending with the -1 node. */
  static svm_node[] sparse(int[] ids, double[] values) {
    svm_node[] x = new svm_node[ids.length + 1];
    for (int i = 0; i <= ids.length; i++) {
      x[i] = new svm_node();
      x[i].index = i < ids.length ? ids[i] : -1;
      x[i].value = i < ids.length ? values[i] : 0;
    }
    return x;
  }

  @Test
  public void mergingKeepsEveryIndexOfBothVectors() throws Exception {
    // disjoint indices
    assertEquals(5, SvmLibPair.distance(sparse(new int[] {1}, new double[] {3}),
                                        sparse(new int[] {2}, new double[] {4})), 1e-12);
    // the last index of the first vector comes after every index of the second
    svm_node[] sum = SvmLibPair.addition(sparse(new int[] {1, 3}, new double[] {1, 2}),
                                         sparse(new int[] {2}, new double[] {5}), 1);
    assertEquals(3, sum.length);
    for (int i = 0; i < 3; i++)
      assertEquals(i + 1, sum[i].index);
    // Index 3 appears only in the first vector, so its value 2 is kept unchanged at the end of the
    // merge.
    assertEquals(2, sum[2].value, 0);
  }

  @Test
  public void setOptionsSetsKernelAndParameters() throws Exception {
    SvmLib svm = new SvmLib();
    svm.setOptions(new String[] {"-K", "1", "-G", "0.25", "-D", "4", "-C", "10"});
    svm_parameter p = svm.getParams();
    // -K 1 sets kernel_type to 1. The other options land in gamma, degree and C.
    assertEquals(1, p.kernel_type);
    assertEquals(0.25, p.gamma, 0);
    assertEquals(4, p.degree);
    assertEquals(10, p.C, 0);
  }

  @Test(expected = Exception.class)
  public void setOptionsThrowsOnUnknownOption() throws Exception {
    new SvmLib().setOptions(new String[] {"-X", "1"});
  }
}
