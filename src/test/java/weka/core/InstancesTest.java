/*
 * Tests the Instances dataset class: reading ARFF text and writing it back with toString,
 * cross-validation and ratio splits, stratification with class histograms, and whether the add
 * methods copy an instance. Each test builds its own data from text through a StringReader, so no
 * state is shared between tests. The static helpers build the 23-row dataset, collect the id
 * values, and compare two datasets value by value.
 */
package weka.core;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class InstancesTest {

  /** 23 instances: attribute id = i, class b for every third one (8 b, 15 a). */
  static Instances data() throws Exception {
    StringBuffer arff = new StringBuffer(
        "@relation r\n@attribute id numeric\n@attribute class {a,b}\n@data\n");
    for (int i = 0; i < 23; i++)
      arff.append(i + "," + (i % 3 == 0 ? "b" : "a") + "\n");
    Instances d = new Instances(new StringReader(arff.toString()));
    // The class attribute must be set for classHistorgram, stratify and classValue to work in the
    // tests below.
    d.setClassIndex(1);
    return d;
  }

  static Set<Integer> ids(Instances d) {
    // A set ignores row order, so comparisons check which rows are present, not their order; ids
    // run from 0 to 22 and are unique, so nothing collapses.
    Set<Integer> res = new HashSet<Integer>();
    for (int i = 0; i < d.numInstances(); i++)
      res.add((int) d.instance(i).value(0));
    return res;
  }

  static void assertSameData(Instances a, Instances b) {
    assertEquals(a.numAttributes(), b.numAttributes());
    assertEquals(a.numInstances(), b.numInstances());
    for (int i = 0; i < a.numInstances(); i++) {
      // A delta of 0 requires exact equality, so numbers such as 0.1234567891 and 1e-7 must be
      // printed with full precision to survive a round trip.
      assertEquals(a.instance(i).weight(), b.instance(i).weight(), 0);
      for (int j = 0; j < a.numAttributes(); j++)
        assertEquals(a.instance(i).value(j), b.instance(i).value(j), 0);
    }
  }

  @Test
  public void arffWrittenWithToStringReadsBackEqual() throws Exception {
    // The dense text covers a quoted relation name, a string with a space, a date, quoted nominal
    // labels, missing values and an instance weight in braces.
    String dense = "@relation 'my rel'\n@attribute x numeric\n@attribute s string\n"
        + "@attribute d date yyyy-MM-dd\n@attribute c {'a b',c}\n@data\n"
        + "0.1234567891,'hi there',2020-01-31,'a b'\n-3,?,?,c,{2.5}\n1e-7,x,2021-12-01,?\n";
    String sparse = "@relation sp\n@attribute x numeric\n@attribute y numeric\n"
        + "@attribute c {p,q}\n@data\n{0 1.5,2 q}\n{1 -2}\n{}\n";
    for (String text : new String[] {dense, sparse}) {
      Instances first = new Instances(new StringReader(text));
      Instances back = new Instances(new StringReader(first.toString()));
      assertSameData(first, back);
      // Comparing the text of both datasets checks that writing a second time gives the same
      // output.
      assertEquals(first.toString(), back.toString());
      assertEquals(first.relationName(), back.relationName());
    }
    Instances d = new Instances(new StringReader(dense));
    assertEquals(0.1234567891, d.instance(0).value(0), 0);
    assertEquals(2.5, d.instance(1).weight(), 0);
    assertEquals("hi there", d.attribute(1).value((int) d.instance(0).value(1)));
    Instances s = new Instances(new StringReader(sparse));
    assertTrue(s.instance(0) instanceof SparseInstance);
    // Index 1 is left out of the first sparse row, so it reads as 0.
    assertEquals(0, s.instance(0).value(1), 0);
    assertEquals(-2, s.instance(1).value(1), 0);
  }

  @Test
  public void cvFoldsSplitTheData() throws Exception {
    Instances d = data();
    // 23 / 5 is 4 with a remainder of 3, so the first three folds each take one extra row.
    int[] sizes = {5, 5, 5, 4, 4};
    Set<Integer> all = ids(d);
    Set<Integer> tested = new HashSet<Integer>();
    for (int k = 0; k < 5; k++) {
      Instances test = d.testCV(5, k);
      Instances train = d.trainCV(5, k);
      assertEquals(sizes[k], test.numInstances());
      assertEquals(23 - sizes[k], train.numInstances());
      assertEquals(ids(test), ids(d.testCVNoCopy(5, k)));
      assertEquals(ids(train), ids(d.trainCVNoCopy(5, k)));
      Set<Integer> union = ids(train);
      union.addAll(ids(test));
      assertEquals(all, union);
      tested.addAll(ids(test));
    }
    // Every row is tested in exactly one fold, so the tested ids together must cover all ids.
    assertEquals(all, tested);
  }

  @Test
  public void ratioSplitIsARunFromTheFoldStartThatWrapsRound() throws Exception {
    Instances d = data();
    // fold 4 of 5 starts at instance 19; (1 - 0.6) * 23 rounds to 9 test instances
    Instances test = d.testCVRatio(5, 4, 0.6);
    Instances train = d.trainCVRatio(5, 4, 0.6);
    Set<Integer> expected = new HashSet<Integer>();
    // Ids 19 to 22 followed by 0 to 4 after wrapping give 9 ids.
    for (int i = 19; i < 28; i++)
      expected.add(i % 23);
    assertEquals(expected, ids(test));
    assertEquals(14, train.numInstances());
    Set<Integer> both = ids(train);
    both.retainAll(ids(test));
    assertTrue(both.isEmpty());
  }

  @Test
  public void stratifyKeepsClassProportionsAndHistogramCounts() throws Exception {
    Instances d = data();
    // Rows 0, 3, ..., 21 give 8 b's, and 15 a's remain; counts follow the declared order {a,b}.
    assertArrayEquals(new int[] {15, 8}, d.classHistorgram());
    d.randomize(new Random(1));
    d.stratify(5);
    assertEquals(ids(data()), ids(d));
    for (int k = 0; k < 5; k++) {
      int[] h = d.testCV(5, k).classHistorgram();
      // 15 a's over 5 folds gives 3 per fold, and 8 b's gives 1 or 2, so each fold may be off by
      // at most one.
      assertTrue(h[0] == 3 || h[0] == 4);
      assertTrue(h[1] == 1 || h[1] == 2);
    }
  }

  @Test
  public void addNoCopyKeepsTheObjectAndAddInstanceCopies() throws Exception {
    Instances d = data();
    Instances other = d.emptySet();
    Instance ins = d.instance(3);
    other.addNoCopy(ins);
    assertSame(ins, other.instance(0));

    // The index set here must carry over to the copy that addInstance makes.
    ins.setIndex(7);
    other.addInstance(ins);
    Instance copy = other.instance(1);
    assertNotSame(ins, copy);
    assertSame(other, copy.dataset());
    assertEquals(7, copy.getIndex());
    assertEquals(3, copy.value(0), 0);
    // Row 3 has class b, so the original keeps class value 1 after the copy is changed.
    copy.setClassValue(0);
    assertEquals(1, ins.classValue(), 0);

    other.add(ins);
    assertNotSame(ins, other.instance(2));
    assertEquals(3, other.size());
  }
}
