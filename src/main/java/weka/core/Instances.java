/*
 * Holds a relation (its name, attribute list, class index and instances), read from ARFF, any
 * format Weka's converters know, or a pair of .asc files. The DataContainer methods add, read and
 * remove instances by position. The DataRealizator methods reorder the instances and cut
 * cross-validation folds: fold k of n is a contiguous run of positions, wrapping round for the
 * ratio split. The test part is the run and the training part is the rest, both in stored order,
 * either copied or sharing the Instance objects. Header constructors copy the attribute list but
 * share the Attribute objects.
 */
package weka.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Random;

import weka.core.converters.ArffLoader;
import weka.core.converters.ConverterUtils;

/**
 * The project's own weka.core.Instances, standing in front of the Weka jar's class of the same
 * name. Written from its callers: the project's files and the jar's ARFF reader and loaders,
 * which call it by signature. It is a DataRealizator (folds of a cross-validation) and a
 * DataContainer.
 */
public class Instances implements DataRealizator, DataContainer {

  protected String m_relationName;
  protected FastVector m_attributes;
  protected ArrayList<Instance> m_instances;
  protected int m_classIndex = -1;

  /** Reads an ARFF text. */
  public Instances(Reader reader) throws IOException {
    // takeOver adopts the reader's lists and rebinds every instance to this object.
    takeOver(new ArffLoader.ArffReader(reader).getData());
  }

  /** Reads a file of any format that Weka's converters know by its extension. */
  public Instances(String fileName) throws Exception {
    takeOver(ConverterUtils.DataSource.read(fileName));
  }

  /**
   * Reads .asc files: line i of dataFile holds the attribute values of instance i, separated by
   * white space (in sparse mode index:value tokens, 1-based), and line i of labelsFile its label.
   * The attributes are numeric, and the class, last, is nominal with the labels sorted, numerically
   * when every label is a number, so that each label has the same class value in every labels file.
   */
  public Instances(String dataFile, String labelsFile, String relationName, boolean sparse)
      throws Exception {
    // Data line i needs label line i, so a shorter labels file throws, while extra label lines are
    // ignored.
    ArrayList<String> lines = readLines(dataFile);
    ArrayList<String> labelLines = readLines(labelsFile);
    ArrayList<String> sorted = new ArrayList<String>();
    String[][] tokens = new String[lines.size()][];
    int numAtt = 0;
    for (int i = 0; i < tokens.length; i++) {
      String label = labelLines.get(i).trim();
      if (!sorted.contains(label))
        sorted.add(label);
      String line = lines.get(i).trim();
      // A blank data line gives no tokens, which makes a dense row of zeros apart from its class.
      tokens[i] = line.length() == 0 ? new String[0] : line.split("\\s+");
      for (int j = 0; j < tokens[i].length; j++)
        numAtt = Math.max(numAtt, sparse ? Integer.parseInt(tokens[i][j].split(":")[0]) : j + 1);
    }
    boolean numeric = true;
    for (String label : sorted)
      numeric &= label.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    if (numeric)
      Collections.sort(sorted, Comparator.comparingDouble(Double::parseDouble));
    else
      Collections.sort(sorted);
    FastVector labels = new FastVector();
    for (String label : sorted)
      labels.addElement(label);
    m_relationName = relationName;
    m_attributes = new FastVector(numAtt + 1);
    for (int j = 0; j < numAtt; j++)
      m_attributes.addElement(new Attribute("att" + (j + 1)));
    m_attributes.addElement(new Attribute("class", labels));
    m_classIndex = numAtt;
    m_instances = new ArrayList<Instance>(tokens.length);
    for (int i = 0; i < tokens.length; i++) {
      // The class value is the label's position in the sorted list: labels "2" and "10" get 0 and
      // 1.
      double cls = labels.indexOf(labelLines.get(i).trim());
      Instance ins;
      if (sparse) {
        FastVector ids = new FastVector();
        FastVector vals = new FastVector();
        for (int j = 0; j < tokens[i].length; j++) {
          String[] idVal = tokens[i][j].split(":");
          // The file's 1-based indexes become 0-based, and the class is appended as the last id.
          ids.addElement(Integer.valueOf(Integer.parseInt(idVal[0]) - 1));
          vals.addElement(Double.valueOf(idVal[1]));
        }
        ids.addElement(Integer.valueOf(numAtt));
        vals.addElement(Double.valueOf(cls));
        SparseInstance sIns = new SparseInstance();
        sIns.setIdsVals(ids, vals);
        ins = sIns;
      } else {
        // A short dense row leaves its missing attributes at 0.
        double[] vals = new double[numAtt + 1];
        for (int j = 0; j < tokens[i].length; j++)
          vals[j] = Double.parseDouble(tokens[i][j]);
        vals[numAtt] = cls;
        ins = new Instance(1, vals);
      }
      ins.setDataset(this);
      m_instances.add(ins);
    }
  }

  public Instances(String name, FastVector attInfo, int capacity) {
    m_relationName = name;
    // The list is new, but it holds the same Attribute objects as attInfo, and the class index
    // stays -1.
    m_attributes = new FastVector(attInfo.size());
    for (int j = 0; j < attInfo.size(); j++)
      m_attributes.addElement(attInfo.elementAt(j));
    m_instances = new ArrayList<Instance>(capacity);
  }

  /** The same header, and copies of the instances. */
  public Instances(Instances dataset) {
    // add copies each instance and binds the copy to the new set.
    this(dataset, dataset.numInstances());
    for (int i = 0; i < dataset.numInstances(); i++)
      add(dataset.instance(i));
  }

  /** The same header (relation, attributes, class index), with no instances. */
  public Instances(Instances dataset, int capacity) {
    this(dataset.m_relationName, dataset.m_attributes, capacity);
    m_classIndex = dataset.m_classIndex;
  }

  private static ArrayList<String> readLines(String fileName) throws IOException {
    BufferedReader in = new BufferedReader(new FileReader(fileName));
    ArrayList<String> res = new ArrayList<String>();
    for (String line = in.readLine(); line != null; line = in.readLine())
      res.add(line);
    in.close();
    return res;
  }

  /** Takes the header and the instances of a set that a Weka reader built. */
  private void takeOver(Instances data) {
    // The lists themselves are taken, not copies.
    m_relationName = data.m_relationName;
    m_attributes = data.m_attributes;
    m_classIndex = data.m_classIndex;
    m_instances = data.m_instances;
    for (int i = 0; i < m_instances.size(); i++)
      m_instances.get(i).setDataset(this);
  }

  /** Adds a copy of instance that belongs to this set. */
  public void add(Instance instance) {
    // The original keeps its own dataset, because only the copy is rebound.
    Instance copy = (Instance) instance.copy();
    copy.setDataset(this);
    m_instances.add(copy);
  }

  /** Adds instance itself; its dataset stays as it is. */
  public void addNoCopy(Instance instance) {
    // The instance is shared and may still name another set as its dataset.
    m_instances.add(instance);
  }

  public void delete(int index) {
    m_instances.remove(index);
  }

  public void compactify() {
    m_instances.trimToSize();
  }

  public Attribute attribute(int index) {
    return (Attribute) m_attributes.elementAt(index);
  }

  public Enumeration enumerateAttributes() {
    return m_attributes.elements();
  }

  public boolean equalHeaders(Instances dataset) {
    if (numAttributes() != dataset.numAttributes())
      return false;
    for (int j = 0; j < numAttributes(); j++)
      if (!attribute(j).equals(dataset.attribute(j)))
        return false;
    return true;
  }

  public int numAttributes() {
    return m_attributes.size();
  }

  public int numInstances() {
    return m_instances.size();
  }

  public Instance instance(int index) {
    return m_instances.get(index);
  }

  public Enumeration enumerateInstances() {
    return Collections.enumeration(m_instances);
  }

  public int classIndex() {
    return m_classIndex;
  }

  public void setClassIndex(int classIndex) {
    m_classIndex = classIndex;
  }

  public Attribute classAttribute() {
    return attribute(m_classIndex);
  }

  public String relationName() {
    return m_relationName;
  }

  /** The number of instances of each class value. */
  public int[] classHistorgram() {
    // The class must be nominal, and instances with a missing class are skipped; class values 0,
    // 1, 1 over two labels give [1, 2].
    int[] res = new int[classAttribute().numValues()];
    for (int i = 0; i < m_instances.size(); i++)
      if (!Instance.isMissingValue(instance(i).classValue()))
        res[(int) instance(i).classValue()]++;
    return res;
  }

  /** ARFF text, which Instances(Reader) reads back. */
  public String toString() {
    StringBuffer text = new StringBuffer("@relation " + Utils.quote(m_relationName) + "\n\n");
    for (int j = 0; j < numAttributes(); j++)
      text.append(attribute(j)).append('\n');
    text.append("\n@data\n");
    for (int i = 0; i < m_instances.size(); i++)
      text.append(instance(i)).append('\n');
    return text.toString();
  }

  // DataContainer

  public void addInstance(InstanceContainer inst) {
    try {
      // For an Instance, toInstance gives a copy bound to this set, so the copy can be added
      // without copying again.
      addNoCopy(inst.toInstance(this));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void deleteInstance(int idx) {
    delete(idx);
  }

  public InstanceContainer getInstance(int i) {
    return instance(i);
  }

  public int size() {
    return numInstances();
  }

  public DataContainer makeEmptyCopy() {
    return emptySet();
  }

  // DataRealizator

  /**
   * Orders the instances so that every fold of n gets its share of each value of a nominal
   * class: sorted by class, instance j of the sorted list goes to fold j % n.
   */
  public void stratify(int n) {
    // Without a nominal class, the order is left unchanged.
    if (m_classIndex < 0 || !classAttribute().isNominal())
      return;
    ArrayList<Instance> byClass = new ArrayList<Instance>(m_instances);
    // Collections.sort is stable, so instances of the same class keep their relative order.
    Collections.sort(byClass, (a, b) -> Double.compare(a.classValue(), b.classValue()));
    m_instances.clear();
    // Sorted a, a, a, b, b, b with n = 2 becomes a, a, b, a, b, b; foldStart then cuts folds {a,
    // a, b} and {a, b, b}, since fold k receives as many instances as foldStart gives it.
    for (int fold = 0; fold < n; fold++)
      for (int j = fold; j < byClass.size(); j += n)
        m_instances.add(byClass.get(j));
  }

  public void randomize(Random rndm) {
    Collections.shuffle(m_instances, rndm);
  }

  /** Only a shuffle: the random folds are InstancesAscSet's mode. */
  public void randomize(Random rndm, int numRndFolds, int numRndInst) {
    randomize(rndm);
  }

  /** The first instance of fold k of n; the first numInstances % n folds are one larger. */
  private int foldStart(int n, int k) {
    // Ten instances in 3 folds start at 0, 4 and 7, with the end at 10, giving sizes 4, 3 and 3.
    return k * (numInstances() / n) + Math.min(k, numInstances() % n);
  }

  /**
   * The instances inside (or outside) the run of count instances from position from, which wraps
   * round; in their order here, copied or not.
   */
  private Instances part(int from, int count, boolean inside, boolean copy) {
    int num = numInstances();
    Instances res = new Instances(this, inside ? count : num - count);
    for (int i = 0; i < num; i++) {
      // This is i's offset forward from from, wrapping round: with 10 instances, from 8 and count
      // 4, the inside is 8, 9, 0 and 1.
      if (((i - from + num) % num < count) == inside) {
        if (copy)
          res.add(instance(i));
        else
          res.addNoCopy(instance(i));
      }
    }
    return res;
  }

  private Instances fold(int n, int k, boolean inside, boolean copy) {
    return part(foldStart(n, k), foldStart(n, k + 1) - foldStart(n, k), inside, copy);
  }

  public Instances trainCV(int n, int k) {
    // The NoCopy variants share the Instance objects, whose dataset still points at this set.
    return fold(n, k, false, true);
  }

  public Instances trainCVNoCopy(int n, int k) {
    return fold(n, k, false, false);
  }

  public Instances testCV(int n, int k) {
    return fold(n, k, true, true);
  }

  public Instances testCVNoCopy(int n, int k) {
    return fold(n, k, true, false);
  }

  /** The test part is the run of (1 - r) * numInstances instances from fold k's first. */
  private int ratioTestSize(double r) {
    // r is the training share: with r = 0.8 and 10 instances, about 2 instances are tested,
    // rounded from 1.9999999999999996.
    return (int) Math.round((1 - r) * numInstances());
  }

  public Instances trainCVRatio(int n, int k, double r) {
    return part(foldStart(n, k), ratioTestSize(r), false, true);
  }

  public Instances testCVRatio(int n, int k, double r) {
    return part(foldStart(n, k), ratioTestSize(r), true, true);
  }

  public int defaultNumFolds() {
    return 10;
  }

  public Instances emptySet() {
    // The empty set shares the header, so its instances have the same attributes and class index.
    return new Instances(this, 0);
  }
}
