/*
 * Holds an instance's values, weight, owning dataset and index, and writes itself as an ARFF data
 * row. classValue and setClassValue look up the class index in the dataset, so setDataset must
 * come first. copy and toInstance give each result its own value array while sharing the dataset
 * reference. toString formats nominal, string, date and relation-valued attributes through the
 * dataset's Attribute objects, and plain numbers when no dataset is set.
 */
package weka.core;

/**
 * The project's own weka.core.Instance, standing in front of the Weka jar's class of the same
 * name. Written from its callers: the project's files and the jar's ARFF reader and loaders,
 * which call it by signature. It carries an index (InstanceContainer) besides its values.
 */
public class Instance implements InstanceContainer, Cloneable {

  /** All values of a dense instance; the stored values of a sparse one. */
  protected double[] m_values;
  protected double m_weight;
  protected Instances m_dataset;
  /**
   * The index is -1 until setIndex is called.
   */
  protected int m_index = -1;

  public Instance(double weight, double[] attValues) {
    m_weight = weight;
    // The array is kept, not copied, so later changes to it change this instance.
    m_values = attValues;
  }

  public static double missingValue() {
    // Because NaN never equals itself, missing values must be tested with isMissingValue, not ==.
    return Double.NaN;
  }

  public static boolean isMissingValue(double val) {
    return Double.isNaN(val);
  }

  public double value(int attIndex) {
    return m_values[attIndex];
  }

  public int numAttributes() {
    return m_values.length;
  }

  public double classValue() {
    // This needs a dataset with a class index in range, or it throws.
    return value(m_dataset.classIndex());
  }

  public void setClassValue(double value) {
    m_values[m_dataset.classIndex()] = value;
  }

  public double weight() {
    return m_weight;
  }

  public void setWeight(double w) {
    m_weight = w;
  }

  public void setDataset(Instances instances) {
    m_dataset = instances;
  }

  public Instances dataset() {
    return m_dataset;
  }

  public void setIndex(int n) {
    m_index = n;
  }

  public int getIndex() {
    return m_index;
  }

  /** A copy with the same dataset, weight and index; the values are copied too. */
  public Object copy() {
    try {
      Instance res = (Instance) clone();
      // clone shares the array, so the array is cloned too; otherwise setClassValue on the copy
      // would also change the original.
      res.m_values = m_values.clone();
      return res;
    } catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so this catch only satisfies the checked exception.
      throw new RuntimeException(e);
    }
  }

  public Instance toInstance(Instances ds) {
    Instance res = (Instance) copy();
    res.setDataset(ds);
    return res;
  }

  /** One ARFF data row; a weight other than 1 follows as {weight}. */
  public String toString() {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < m_values.length; i++) {
      text.append(i > 0 ? "," : "").append(valueText(i, m_values[i]));
    }
    return text.append(weightText()).toString();
  }

  protected String weightText() {
    // A weight of 1 is omitted, while a weight of 0.5 gives ",{0.5}".
    return m_weight == 1 ? "" : ",{" + numText(m_weight) + "}";
  }

  /** The ARFF text of value val of attribute attIndex. */
  protected String valueText(int attIndex, double val) {
    if (isMissingValue(val))
      return "?";
    if (m_dataset == null)
      return numText(val);
    Attribute att = m_dataset.attribute(attIndex);
    if (att.isNominal() || att.isString())
      return Utils.quote(att.value((int) val));
    if (att.isDate())
      return Utils.quote(att.formatDate(val));
    if (att.isRelationValued()) {
      // A relation-valued value indexes one of the attribute's relations, whose rows are joined by
      // newlines and quoted as one field.
      Instances rel = att.relation((int) val);
      StringBuffer rows = new StringBuffer();
      for (int i = 0; i < rel.numInstances(); i++)
        rows.append(i > 0 ? "\n" : "").append(rel.instance(i));
      return Utils.quote(rows.toString());
    }
    return numText(val);
  }

  /** A number in full precision, without ".0" when it is whole. */
  protected static String numText(double val) {
    // A value of 3.0 gives "3" and 2.5 gives "2.5"; NaN fails the equality test, and magnitudes
    // from 1e15 up, Infinity included, keep Double's own form.
    if (val == Math.rint(val) && Math.abs(val) < 1e15)
      return Long.toString((long) val);
    return Double.toString(val);
  }
}
