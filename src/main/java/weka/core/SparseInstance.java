/*
 * Stores an instance sparsely: only nonzero values are kept, in m_values, alongside their
 * attribute indexes in m_indices. Each way of setting values builds a TreeMap from index to value
 * and passes it to store, so the indexes always come out ascending. That ascending order is what
 * lets value use a binary search and lets toString and toStringBuffSvmLight write indexes in
 * order. numAttributes returns a count kept apart from the stored entries, and it is never
 * recomputed from them.
 */
package weka.core;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The project's own weka.core.SparseInstance, standing in front of the Weka jar's class of the
 * same name. Written from its callers: the project's files and the jar's ARFF reader and loaders,
 * which call it by signature. It stores some values (m_values) and their attribute indexes
 * (m_indices, ascending); every other value is 0.
 */
public class SparseInstance extends Instance {

  /**
   * Parallel to m_values, which is inherited: entry k of each array describes the same attribute.
   * Every path except the four-argument constructor keeps these indexes strictly ascending.
   */
  protected int[] m_indices = new int[0];
  /**
   * Reported as-is by numAttributes. It is the length of the dense array, the caller's
   * maxNumValues, or the highest stored index plus one.
   */
  protected int m_numAttributes;

  public SparseInstance() {
    super(1, new double[0]);
  }

  /** The values of all attributes: those that are not 0 are stored. */
  public SparseInstance(double weight, double[] attValues) {
    // Starts from null values because store replaces m_values right away.
    super(weight, null);
    // The TreeMap sorts the indexes, and only nonzero entries are put in, so an all-zero row
    // stores nothing.
    TreeMap<Integer, Double> map = new TreeMap<Integer, Double>();
    for (int i = 0; i < attValues.length; i++)
      if (attValues[i] != 0)
        map.put(i, attValues[i]);
    store(map);
    m_numAttributes = attValues.length;
  }

  /** values[k] is the value of attribute indices[k]. */
  public SparseInstance(double weight, double[] values, int[] indices, int maxNumValues) {
    // The arrays are taken as given, without sorting. value's binary search therefore needs the
    // caller to pass indices ascending and of the same length as values.
    super(weight, values);
    m_indices = indices;
    m_numAttributes = maxNumValues;
  }

  /** ids holds Integer attribute indexes, vals the Double values, in the same order. */
  public void setIdsVals(FastVector ids, FastVector vals) {
    TreeMap<Integer, Double> map = new TreeMap<Integer, Double>();
    // If an index appears twice, the later put wins, so the last value given for that index is
    // kept.
    for (int i = 0; i < ids.size(); i++)
      map.put((Integer) ids.elementAt(i), (Double) vals.elementAt(i));
    store(map);
    // Example: ids {4, 1} give m_indices {1, 4} and 5 attributes. An empty ids gives 0.
    m_numAttributes = map.isEmpty() ? 0 : map.lastKey() + 1;
  }

  private void store(TreeMap<Integer, Double> map) {
    m_indices = new int[map.size()];
    m_values = new double[map.size()];
    int k = 0;
    for (Map.Entry<Integer, Double> e : map.entrySet()) {
      m_indices[k] = e.getKey();
      m_values[k++] = e.getValue();
    }
  }

  /** The stored attribute indexes, as Integers. */
  public FastVector ids() {
    FastVector res = new FastVector(m_indices.length);
    for (int k = 0; k < m_indices.length; k++)
      res.addElement(Integer.valueOf(m_indices[k]));
    return res;
  }

  public double value(int attIndex) {
    // binarySearch returns a negative number when attIndex is not stored, which is read as the
    // implicit 0.
    int k = Arrays.binarySearch(m_indices, attIndex);
    return k >= 0 ? m_values[k] : 0;
  }

  public int numAttributes() {
    return m_numAttributes;
  }

  public void setClassValue(double value) {
    // Rebuilds the map so the class entry goes in at its sorted place. If the class index is
    // already stored, its value is replaced rather than duplicated. m_dataset must already be set.
    TreeMap<Integer, Double> map = new TreeMap<Integer, Double>();
    for (int k = 0; k < m_indices.length; k++)
      map.put(m_indices[k], m_values[k]);
    map.put(m_dataset.classIndex(), value);
    store(map);
  }

  /** ARFF sparse row: {index value,...}. */
  public String toString() {
    StringBuffer text = new StringBuffer("{");
    for (int k = 0; k < m_indices.length; k++)
      text.append(k > 0 ? "," : "").append(m_indices[k]).append(' ')
          .append(valueText(m_indices[k], m_values[k]));
    return text.append('}').append(weightText()).toString();
  }

  /** Appends one SVM-light line: the class, then index:value for the stored values, 1-based. */
  public void toStringBuffSvmLight(StringBuffer text) {
    // The class entry is left out of the feature list below, and its value leads the line instead.
    int c = m_dataset.classIndex();
    Attribute cls = m_dataset.classAttribute();
    // A nominal class is written as its label, for example "+1", and a numeric class through
    // numText.
    text.append(cls.isNominal() ? cls.value((int) classValue()) : numText(classValue()));
    for (int k = 0; k < m_indices.length; k++)
      if (m_indices[k] != c)
        text.append(' ').append(m_indices[k] + 1).append(':').append(numText(m_values[k]));
    text.append('\n');
  }
}
