/*
 * Tests loading of fold directories. Dense and sparse .asc folds each hold data and label files,
 * and ARFF folds hold train and test files. The tests check the printed summary, the fold count,
 * attribute and class layout, and that sparse folds drop empty rows. They also cover random
 * refolding and the uniting tool, which writes each distinct instance once. ascDir builds both
 * .asc variants from the same rows and labels, and a SPARSE marker file turns on sparse reading.
 */
package weka.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstancesAscSetTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Fold f (0-based) tests rows 2f and 2f+1, and trains on the other two in reverse order, so
   * that its training labels begin with -1 and its test labels with +1 (first as a string).
   */
  static final String[] ROWS = {"1 0 2", "0.5 0.5 0", "3 1 1", "0 0 4"};
  /**
   * The same rows as ROWS in index:value form. The fourth row is empty.
   */
  static final String[] SPARSE_ROWS = {"1:1 3:2", "2:0.5", "1:3 2:1", ""};
  static final String[] LABELS = {"+1", "-1", "+1", "-1"};

  static void write(File f, String text) throws Exception {
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  static String lines(String[] a, int i, int j) {
    return a[i] + "\n" + a[j] + "\n";
  }

  File ascDir(String[] rows, boolean sparse) throws Exception {
    File dir = tmp.newFolder("toy");
    for (int f = 0; f < 2; f++) {
      String p = dir + "/toy_";
      // Fold f trains on rows 3-2f, then 2-2f. For example, fold 0 trains on rows 3 and 2, and
      // fold 1 on rows 1 and 0.
      write(new File(p + "train_data_" + (f + 1) + ".asc"), lines(rows, 3 - 2 * f, 2 - 2 * f));
      write(new File(p + "train_labels_" + (f + 1) + ".asc"), lines(LABELS, 3 - 2 * f, 2 - 2 * f));
      write(new File(p + "test_data_" + (f + 1) + ".asc"), lines(rows, 2 * f, 2 * f + 1));
      write(new File(p + "test_labels_" + (f + 1) + ".asc"), lines(LABELS, 2 * f, 2 * f + 1));
    }
    if (sparse)
      write(new File(dir, "SPARSE"), "");
    return dir;
  }

  @Test
  public void denseAscFoldsAndPrintedSets() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    InstancesAscSet set;
    try {
      set = new InstancesAscSet(ascDir(ROWS, false).getPath());
    } finally {
      System.setOut(out);
    }
    // Three feature columns make the class attribute index 3.
    assertTrue(printed.toString().contains("Relation toy\nTotal number of instances: 2\n"
        + "Positive instances: 1\nNegative instances: 1\nClass index 3\n"));
    assertEquals(2, set.defaultNumFolds());
    // Fold index 1 tests rows 2 and 3, so the first test row is "3 1 1" and the second is labelled
    // -1.
    Instances test = set.testCV(2, 1);
    assertEquals(4, test.numAttributes());
    assertEquals(3, test.instance(0).value(0), 0);
    assertEquals("-1", test.classAttribute().value((int) test.instance(1).classValue()));
    Instances train = set.trainCV(2, 1);
    assertEquals(2, train.numInstances());
    assertEquals(0.5, train.instance(0).value(1), 0);
    // The "+1" label has index 1 in both the train and the test class attribute, which is what
    // lets labels be compared across sets.
    assertEquals(1, train.classAttribute().indexOfValue("+1"));
    assertEquals(1, test.classAttribute().indexOfValue("+1"));
    assertFalse(train.instance(0) instanceof SparseInstance);
  }

  @Test
  public void sparseAscFoldsDropEmptyInstances() throws Exception {
    InstancesAscSet set = new InstancesAscSet(ascDir(SPARSE_ROWS, true).getPath());
    // Fold 0 trains on rows 3 and 2. Row 3 is empty and is dropped, leaving "1:3 2:1", whose file
    // index 1 becomes attribute 0.
    Instances train = set.trainCV(2, 0);
    assertEquals(1, train.numInstances());
    SparseInstance ins = (SparseInstance) train.instance(0);
    assertEquals(3, ins.value(0), 0);
    assertEquals(1, ins.classValue(), 0);
    StringBuffer svmLight = new StringBuffer();
    ins.toStringBuffSvmLight(svmLight);
    assertEquals("+1 1:3 2:1\n", svmLight.toString());
    // Test rows 0 and 1 both have values, so neither is dropped.
    assertEquals(2, set.testCV(2, 0).numInstances());
  }

  @Test
  public void arffFolds() throws Exception {
    File dir = tmp.newFolder("toy");
    String head = "@relation toy\n@attribute x numeric\n@attribute c {n,p}\n@data\n";
    for (int f = 1; f <= 3; f++) {
      write(new File(dir, "toy_train_data_" + f + ".arff"), head + f + ",p\n0,n\n");
      write(new File(dir, "toy_test_data_" + f + ".arff"), head + (10 * f) + ",n\n");
    }
    InstancesAscSet set = new InstancesAscSet(dir.getPath());
    assertEquals(3, set.defaultNumFolds());
    assertEquals(2, set.trainCVNoCopy(3, 1).numInstances());
    // Fold index 1 reads toy_train_data_2.arff, whose first row has x = 2. The class is the last
    // attribute.
    assertEquals(2, set.trainCV(3, 1).instance(0).value(0), 0);
    assertEquals(1, set.trainCV(3, 1).classIndex());
    // Fold index 2 tests on toy_test_data_3.arff, whose only row has x = 30.
    assertEquals(30, set.testCV(3, 2).instance(0).value(0), 0);
  }

  @Test
  public void randomFoldsDrawEveryInstance() throws Exception {
    File dir = tmp.newFolder("toy");
    String head = "@relation toy\n@attribute x numeric\n@attribute c {n,p}\n@data\n";
    write(new File(dir, "toy_train_data_1.arff"), head + "1,p\n2,n\n");
    write(new File(dir, "toy_test_data_1.arff"), head + "3,n\n");
    InstancesAscSet set = new InstancesAscSet(dir.getPath());
    // Redraws 20 folds from the one file pair with seed 1, so the outcome is repeatable.
    set.randomize(new java.util.Random(1), 20, 1);
    boolean[] drawn = new boolean[3];
    for (int f = 0; f < 20; f++)
      drawn[(int) set.trainCVNoCopy(20, f).instance(0).value(0)] = true;
    assertTrue(drawn[1] && drawn[2]);
  }

  @Test
  public void uniteWritesEachInstanceOnce() throws Exception {
    File out = new File(tmp.getRoot(), "all.arff");
    InstancesAscSetUnite.main(new String[] {ascDir(ROWS, false).getPath(), out.getPath()});
    Instances all = new Instances(new FileReader(out));
    // Each row is in one fold's training set and the other's test set, yet it is written only
    // once.
    assertEquals(4, all.numInstances());
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < i; j++)
        assertNotEquals(all.instance(i).toString(), all.instance(j).toString());

    // an instance with a missing value, in the training set of both folds
    File dir = tmp.newFolder("gaps");
    String head = "@relation gaps\n@attribute x numeric\n@attribute c {n,p}\n@data\n?,p\n";
    for (int f = 1; f <= 2; f++) {
      write(new File(dir, "gaps_train_data_" + f + ".arff"), head + f + ",n\n");
      // Every file starts with "?,p", including the test files, which hold nothing else. With
      // "1,n" and "2,n" that makes 3 distinct instances.
      write(new File(dir, "gaps_test_data_" + f + ".arff"), head);
    }
    InstancesAscSetUnite.main(new String[] {dir.getPath(), out.getPath()});
    assertEquals(3, new Instances(new FileReader(out)).numInstances());
  }
}
