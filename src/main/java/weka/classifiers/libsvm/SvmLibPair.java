package weka.classifiers.libsvm;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.InstanceContainer;
import weka.core.Instances;
import weka.core.SparseInstance;
import weka.core.Utils;

/** Wrapper for an svm_node[].
 */

public class SvmLibPair implements InstanceContainer {

  /**
   * Node arrays carry one trailing element after the attribute nodes. toInstance, isEqual and
   * mergeAndSort2Instances all leave that last element out.
   */
  private svm_node[] nodes = null;
  private double classVal = Double.NaN;
  private double weight = 1.0;
  /**
   * The IntegerContainer passed to the constructor is kept by reference, so setIndex changes it
   * for every holder of the same container.
   */
  private IntegerContainer index;

  public SvmLibPair(svm_node[] n, double cls, IntegerContainer indx) {
    nodes = n;
    classVal = cls;
    index = indx;
  }

  public svm_node[] getNodes() {
    return nodes;
  }

  public void setNodes(svm_node[] n) {
    nodes = n;
  }

  public double classValue() {
    return classVal;
  }

  public void setClassValue(double value){
    classVal = value;
  }

  public double weight() { return weight; }
  public void setWeight(double w) { weight = w; }

  public void setIndex(int indx) {
    index.setValue(indx);
  }

  public int getIndex() {
    return index.getValue();
  }

  public Instance toInstance(Instances dataSet) throws Exception {

    // The trailing node stands for the class slot, so nodes.length must equal the attribute count
    // including the class.
    int numAtt = nodes.length - 1;
    boolean isSparse = false;

    if (numAtt + 1 != dataSet.numAttributes())
      throw new Exception("toInstance - number of attributes is" +
			  " different. numAtt+1="+(numAtt+1) +
			  " dataset.numAtt="+dataSet.numAttributes());

    // sparse instances ware missing one place in the array - the class value.
    Instance ins;
    int classIndx = dataSet.classIndex();

    if (!isSparse) { // Instance
      // nodes are sorted, so the last one is the last attribute (without the class/dependent)
      int largestAttIndx = nodes[numAtt-1].index - 1;
      // maybe the largest index is the class
      if (classIndx > largestAttIndx)
	largestAttIndx = classIndx;
      // Node indices are one-based and value slots zero-based. Example: nodes with indices 1, 2, 3
      // and class index 3 fill slots 0 to 2, and the class slot makes length 4.
      double[] values = new double[largestAttIndx+1];
      int i;
      for (i = 0; i < values.length; i++)
	values[i] = 0;
      for (i = 0; i < numAtt; i++) {
	// A node that lands on the class slot is rejected, since the class value would overwrite it.
	if (nodes[i].index - 1 == classIndx)
	  throw new Exception("toInstance - regular att with classIndx");
	values[nodes[i].index - 1] = nodes[i].value;
      }
      values[classIndx] = classVal;
      ins = new Instance(weight, values);
    }

    else { // SparseInstance
      FastVector ids = new FastVector();
      FastVector vals = new FastVector();

      for (int i = 0; i < numAtt; i++) {
	if (nodes[i].index - 1 == classIndx)
	  throw new Exception("toInstance - regular att with classIndx");
	ids.addElement(new Integer(nodes[i].index - 1));
        vals.addElement(new Double(nodes[i].value));
      }
      ids.addElement(new Integer(classIndx));
      vals.addElement(new Double(classVal));
      SparseInstance sIns = new SparseInstance();
      sIns.setIdsVals(ids, vals);
      ins = sIns;
    }

    ins.setDataset(dataSet);
    // The instance takes the current value of the shared index container.
    ins.setIndex(index.getValue());

    return ins;
  }

  /**
   * Euclidean distance over the union of indices. An index present in only one array counts as 0
   * in the other.
   */
  public static double distance(svm_node[] nodes1, svm_node[] nodes2)
    throws Exception {

    double res = 0;
    Object[] ans = mergeAndSort2Instances(nodes1, nodes2);
    int[] ids = (int[])ans[0];
    double[][] vals = (double[][])ans[1];

    // The merged id array ends at the -1 entry.
    for (int i = 0; ids[i] != -1; i++)
        res += Math.pow(vals[0][i] - vals[1][i], 2);

    res = Math.sqrt(res);

    return res;
  }

  /**
   * Computes nodes1 + factor * nodes2 over the union of indices. The result has one node per
   * merged index and no extra trailing element.
   */
  public static svm_node[] addition(svm_node[] nodes1,
                                    svm_node[] nodes2,
                                    double factor)
    throws Exception {

    Object[] ans = mergeAndSort2Instances(nodes1, nodes2);
    int[] ids = (int[])ans[0];
    double[][] vals = (double[][])ans[1];
    int size = 0;
    for(int i = 0; ids[i] != -1; i++)
        size++;
    svm_node[] res = new svm_node[size];

    for (int i = 0; ids[i] != -1; i++) {
        double val = vals[0][i] + factor * vals[1][i];
        res[i] = new svm_node();
        res[i].index = ids[i];
        res[i].value = val;
    }

    return res;
  }

  /**
   * Element-wise mean over the union of indices, with absent entries read as 0.
   */
  public static svm_node[] average(svm_node[] nodes1, svm_node[] nodes2)
    throws Exception {

    Object[] ans = mergeAndSort2Instances(nodes1, nodes2);
    int[] ids = (int[])ans[0];
    double[][] vals = (double[][])ans[1];
    int size = 0;
    for(int i = 0; ids[i] != -1; i++)
        size++;
    svm_node[] res = new svm_node[size];

    for (int i = 0; ids[i] != -1; i++) {
        double val = (vals[0][i] + vals[1][i]) * 0.5;
        res[i] = new svm_node();
        res[i].index = ids[i];
        res[i].value = val;
    }

    return res;
  }

  /**
   * Dot product. Indices present in only one array add nothing.
   */
  public static double scalarProduct(svm_node[] nodes1, svm_node[] nodes2)
    throws Exception {

    double res = 0;
    Object[] ans = mergeAndSort2Instances(nodes1, nodes2);
    int[] ids = (int[])ans[0];
    double[][] vals = (double[][])ans[1];

    for (int i = 0; ids[i] != -1; i++)
        res += vals[0][i] * vals[1][i];

    return res;
  }

  public static boolean isEqual(svm_node[] nodes1, svm_node[] nodes2) {

    if (nodes1.length != nodes2.length)
      return false;

    // The last node of each array is not compared; only the lengths must match.
    for (int i = 0; i < nodes1.length - 1; i++) {
      if (nodes1[i].index != nodes2[i].index)
	return false;

      if (!Utils.eq(nodes1[i].value, nodes2[i].value))
	return false;
    }

    return true;
  }

  /** merges and sorts the nodes of 2 sparse instances.
   * Works in time linear to the nodes[i].length
   */
  public static Object[] mergeAndSort2Instances(svm_node[] s1, svm_node[] s2)
    throws Exception {


    // Each input must have ascending indices in all but its last node, which is dropped. Returns
    // {ids, vals}: ids ends with -1, and vals[0][k] and vals[1][k] hold the two values at ids[k],
    // with 0 where an index is absent.
    int indx = -1;
    int lastId = -1, itr = 0;
    int[] currId = new int[2];
    svm_node[][] nodes = new svm_node[2][];

    nodes[0] = new svm_node[s1.length-1];
    nodes[1] = new svm_node[s2.length-1];
    System.arraycopy(s1, 0, nodes[0], 0, nodes[0].length);
    System.arraycopy(s2, 0, nodes[1], 0, nodes[1].length);

    int[] idPlaces = new int[2];
    int[] valPlaces = new int[2];

    idPlaces[1] = 0; idPlaces[0] = 0;
    valPlaces[1] = 0; valPlaces[0] = 0;

    // the merged nodes should have a big enough size: every index of both, and the -1
    int totalSize = nodes[0].length + nodes[1].length + 1;
    int[] ids = new int[totalSize];
    double[][] vals = new double[2][];
    for (indx = 0; indx < 2; indx++)
	vals[indx] = new double[totalSize];

    // merging loop, until both inputs are read and no id read from them is pending in lastId
    while ((idPlaces[0] < nodes[0].length) ||
	   (idPlaces[1] < nodes[1].length) ||
	   ((lastId != -1) && (lastId != Integer.MAX_VALUE))) {

      if (lastId == -1) { // this means the previous indexes were equal, so we have to read 2
	// A side with no nodes left reads as Integer.MAX_VALUE, so it never wins the comparison below.
	if (idPlaces[0] < nodes[0].length)
	  currId[0] = nodes[0][idPlaces[0]++].index;
	else
	  currId[0] = Integer.MAX_VALUE;
	if (idPlaces[1] < nodes[1].length)
	  currId[1] = nodes[1][idPlaces[1]++].index; // for instances indxes.
	else if (currId[0] == Integer.MAX_VALUE)
	  continue;
	else
	  currId[1] = Integer.MAX_VALUE;
      }

      else { // we have read one index last time from one of the vectors, so it is kept in lastId
	// indx still holds the side consumed in the previous step, set by the comparison below. Only
	// that side advances, so indx must not change in between.
	if (idPlaces[indx] < nodes[indx].length)
	  currId[indx] = nodes[indx][idPlaces[indx]++].index;
	else if (currId[(indx+1)%2] == Integer.MAX_VALUE)
	  continue;
	else
	  currId[indx] = Integer.MAX_VALUE;
	// The other side's id was read earlier but not yet emitted, so it is restored from lastId.
	currId[(indx+1)%2] = lastId;
      }

      if (currId[0] == currId[1]) { // we see both instances at once
	ids[itr] = currId[0];
	for (indx = 0; indx < 2; indx++)
	  vals[indx][itr] = nodes[indx][valPlaces[indx]++].value;
	lastId = -1;
      }

      else { // we have read one, and have not seen the other vector in the next iteration
	  // The smaller id is emitted with a 0 for the other side, and the larger id stays pending in
	  // lastId.
	  indx = (currId[0] < currId[1])? 0 : 1;
	  ids[itr] = currId[indx];
	  vals[indx][itr] = nodes[indx][valPlaces[indx]++].value;
	  vals[(indx+1)%2][itr] = 0;
	  lastId = currId[(indx+1)%2];
      }
      itr++;
    }

    // adding the last (-1) element to the indexes array
    ids[itr] = -1;

    Object[] ans = new Object[2];
    ans[0] = ids;
    ans[1] = vals;
    return ans;
  }

  public String toString() {
    StringBuffer str = new StringBuffer();
    str.append("(");
    for (int i = 0; i < nodes.length; i++)
      str.append(""+nodes[i].index + ":" + nodes[i].value + ", ");
    str.append(") class:" + classVal);
    str.append(" index: "+index.getValue());
    return str.toString();
  }

}
