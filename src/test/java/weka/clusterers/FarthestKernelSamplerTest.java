/*
 * Checks that FarthestKernelSampler, started with a pool and an initial set of converted rows,
 * returns the pool row whose distance to the whole initial set is largest.
 */
package weka.clusterers;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

import weka.classifiers.libsvm.SvmLib;
import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.Instances;

public class FarthestKernelSamplerTest {

  @Test
  public void nextReturnsThePoolRowFarthestFromTheInitialSet() throws Exception {
    Instances d = new Instances(new StringReader("@relation r\n@attribute x numeric\n"
      + "@attribute y numeric\n@attribute c {a,b}\n@data\n0,0,a\n4,4,b\n4,3,b\n3,0,a\n1,1,a\n"));
    d.setClassIndex(2);
    SvmLib svm = new SvmLib();
    // Sets gamma to 1 for the kernel parameters that next receives.
    svm.setGamma(1);
    DataContainer rows = svm.convertData(d);
    FastVector initial = new FastVector();
    FastVector pool = new FastVector();
    for (int i = 0; i < rows.size(); i++)
      (i < 2 ? initial : pool).addElement(rows.getInstance(i));
    // (4,3) is farthest from (0,0) but next to (4,4); (3,0) is 3 from the set.
    FarthestKernelSampler sampler = new FarthestKernelSampler();
    sampler.start(pool.elements(), null, initial);
    // Index 3 is the row (3,0), as opposed to (4,3), which lies right next to (4,4).
    assertEquals(3, sampler.next(svm.getParams()).getIndex());
  }
}
