/*
 * Stores sparse vectors as rows, keeping each row's nodes, class value and index holder in the
 * same slot of prob.x, prob.y and indexes. getInstance wraps a row as an SvmLibPair that shares
 * the stored node array and index holder. addInstance and deleteInstance rebuild x and y at length
 * prob.l so the three stay aligned.
 */
package weka.classifiers.libsvm;

import java.io.Serializable;

import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.InstanceContainer;

public class SvmLibProblem implements DataContainer, Serializable {

  public double[] maxValue = null;
  public double[] minValue = null;
  public int classIndex = -1;

  public svm_problem prob = null;

  public FastVector indexes = null;

  public InstanceContainer getInstance(int indx) {
    return new SvmLibPair(prob.x[indx], prob.y[indx],
			  (IntegerContainer)indexes.elementAt(indx));
  }

  public int size() {
    return prob.l;
  }

  /**
   * The copy shares the minValue and maxValue arrays with this object, and x and y start null;
   * addInstance copies old rows only when there were any, so the null arrays are never read.
   */
  public DataContainer makeEmptyCopy() {
    SvmLibProblem svmProbCopy = new SvmLibProblem();
    svmProbCopy.classIndex = classIndex;
    svmProbCopy.minValue = minValue;
    svmProbCopy.maxValue = maxValue;
    svmProbCopy.prob = new svm_problem();
    svmProbCopy.prob.l = 0;
    svmProbCopy.indexes = new FastVector();

    // Can be set null, to prevent memory allocation with a useless object.
    svmProbCopy.prob.x = null;
    svmProbCopy.prob.y = null;

    return svmProbCopy;
  }

  public void addInstance(InstanceContainer o) {

    prob.l++;
    svm_node[][] newNodes = new svm_node[prob.l][];
    double[] newClasses = new double[prob.l];

    // copying the old values (if existent)
    if (prob.l-1 > 0) {
      System.arraycopy(prob.x, 0, newNodes, 0, prob.l-1);
      System.arraycopy(prob.y, 0, newClasses, 0, prob.l-1);
    }
    // assigning the new values
    prob.x = newNodes;
    prob.y = newClasses;

    prob.x[prob.l-1] = ((SvmLibPair)o).getNodes();
    prob.y[prob.l-1] = ((SvmLibPair)o).classValue();
    try {
      // If getIndex throws, an index of -1 is still added so indexes stays the same length as x
      // and y.
      indexes.addElement(new IntegerContainer(((SvmLibPair)o).getIndex()));
    }
    catch (Exception e) {
      System.out.println("SvmLibProblem.addInstance(): failed to get index");
      indexes.addElement(new IntegerContainer(-1));
    }
  }

  public void deleteInstance(int indx) {
    prob.l--;
    svm_node[][] newNodes = new svm_node[prob.l][];
    double[] newClasses = new double[prob.l];

    // prob.l is already decremented, so the prob.l - indx rows after the removed one shift down:
    // with 5 rows, deleting row 1 gives l=4 and copies rows 2..4 into slots 1..3.
    System.arraycopy(prob.x, 0, newNodes, 0, indx);
    System.arraycopy(prob.y, 0, newClasses, 0, indx);
    System.arraycopy(prob.x, indx+1, newNodes, indx, (prob.l-indx));
    System.arraycopy(prob.y, indx+1, newClasses, indx, (prob.l-indx));
    prob.x = newNodes;
    prob.y = newClasses;
    indexes.removeElementAt(indx);
  }

  public String toString() {
    StringBuffer res = new StringBuffer("SVM Lib Data");
    return res.toString();
  }

}
