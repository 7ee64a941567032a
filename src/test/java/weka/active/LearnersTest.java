/*
 * Exercises the weka.active learners through their main methods and ActiveEvaluation. It covers
 * cross-validation, a separate test file and fold directories, the parameter-tuning modes selected
 * by -M, the polynomial flag, and query intervals with gaps in the plots. It also runs the
 * ml.active learners through XActiveEvaluationPlotter and checks the name factory and option
 * copying. Tuned parameters are saved under params/ and read back by later runs, so clearParams
 * deletes them before and after every test to keep results from leaking between tests.
 */
package weka.active;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ml.Captured;
import ml.active.LearnersFactory;
import ml.active.XActiveEvaluation;
import ml.active.XActiveEvaluationPlotter;
import weka.classifiers.libsvm.SvmLib;
import weka.classifiers.libsvm.svm_parameter;
import weka.core.FastVector;

public class LearnersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** SvmActiveLearner reads the tuned parameters of an earlier run back: every run tunes anew. */
  @Before
  @After
  public void clearParams() {
    for (String name : new String[] {"params/sample_cls", "params/sample_poly_cls",
                                     "params/20/samplebest_20", "params/20/sampleworstAll_20"})
      new File(name).delete();
  }

  private static String read(String file) throws Exception {
    return new String(Files.readAllBytes(Paths.get(file)));
  }

  /** Runs a learner's main; returns its summary after checking that it wrote its three files. */
  private String runMain(Class<?> learner, String... options) throws Exception {
    // Every run writes to the temporary folder under the learner's simple class name, followed by
    // .m, _entropy.m or .txt.
    String out = tmp.getRoot() + "/" + learner.getSimpleName();
    List<String> args = new ArrayList<String>(Arrays.asList(options));
    args.addAll(Arrays.asList("-o", out));
    // The query count defaults to 6 unless the caller passes its own -m.
    if (!args.contains("-m"))
      args.addAll(Arrays.asList("-m", "6"));
    // main is static, so the target is null. The array is cast to Object so it is passed as the
    // single String[] argument rather than spread as varargs.
    learner.getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
    assertTrue(learner.getName(), new File(out + ".m").length() > 0);
    assertTrue(learner.getName(), new File(out + "_entropy.m").length() > 0);
    String txt = read(out + ".txt");
    // With -m 6, queries are numbered 0 to 5, so a line beginning "5 " shows the last query was
    // reported.
    assertTrue(learner.getName(), txt.contains("\n5 "));
    // Removed so a later run under the same learner name cannot pass on a stale file.
    new File(out + ".txt").delete();
    return txt;
  }

  @Test
  public void eachMainWritesItsCurveByCrossValidation() throws Exception {
    for (Class<?> learner : new Class<?>[] {SvmSimpleInfo.class, SvmRandomInfo.class,
        SvmKfarInfo.class, SvmMaxCEMInfo.class, SvmMAB3Info.class, SvmMAB4Info.class}) {
      String txt = runMain(learner, "-t", "data/sample.arff", "-x", "3");
      assertTrue(learner.getName(), txt.contains("Testing with 3-fold cross validation"));
    }
  }

  @Test
  public void aSeparateTestFileIsJoinedToTheLearner() throws Exception {
    String txt = runMain(SvmSimpleInfo.class, "-t", "data/sample.arff", "-T", "data/sample.arff");
    assertTrue(txt.contains("Testing on test file data/sample.arff"));
  }

  @Test
  public void theOtherModesRun() throws Exception {
    String[][] modes = {{"-M", "11"}, {"-M", "1"}, {"-M", "2"}, {"-M", "12"}};
    for (String[] mode : modes)
      runMain(SvmSimpleInfo.class, "-t", "data/sample.arff", "-x", "3", mode[0], mode[1]);
    runMain(SvmSimpleInfo.class, "-t", "data/sample.arff", "-x", "3", "-m", "21", "-M", "3");
    // Mode 3 with 21 queries must save its best parameter under params/20.
    assertTrue(new File("params/20/samplebest_20").exists());
  }

  /** Records every SVM parameter that the learner scores or sets. */
  static class Recording extends SvmSimpleInfo {
    /**
     * Collects each value passed to either hook, in call order. The values are forwarded unchanged
     * to the real methods.
     */
    final List<Double> params = new ArrayList<Double>();

    protected void setParam(double p) {
      params.add(p);
      super.setParam(p);
    }

    protected void setSvmParam(SvmLib svm, double p) {
      params.add(p);
      super.setSvmParam(svm, p);
    }
  }

  @Test
  public void thePolynomialFlagTunesAndUsesDegrees() throws Exception {
    // self estimate (11), model selection (3) and leave-one-out selection (2); -P is a flag
    String[][] runs = {{"11", "6"}, {"3", "21"}, {"2", "6"}};
    for (String[] run : runs) {
      Recording learner = new Recording();
      ActiveEvaluation.evaluateModel(learner, new String[] {"-t", "data/sample.arff", "-x", "3",
          "-m", run[1], "-o", tmp.getRoot() + "/poly", "-M", run[0], "-P"});
      assertTrue(run[0], !learner.params.isEmpty());
      for (double p : learner.params)
        assertTrue(run[0] + ": " + p, p >= 1 && p == Math.rint(p));
      assertEquals(run[0], svm_parameter.POLY, learner.m_svm.getParams().kernel_type);
    }
  }

  @Test
  public void worstAllSelectsTheLowestScoreWithThePoolAddedOnce() throws Exception {
    final Recording learner = new Recording();
    String out = Captured.output(() -> ActiveEvaluation.evaluateModel(learner, new String[] {
        "-t", "data/sample.arff", "-T", "data/sample.arff", "-m", "20", "-M", "10",
        "-o", tmp.getRoot() + "/worstAll"}));
    // the 20 labelled instances and the 20 left in the pool
    assertEquals(40, learner.m_fullTrainingSet.size());
    double lowest = Double.MAX_VALUE, chosen = Double.NaN;
    // The chosen parameter is the token after "BestParam=". Each "param=" line is then read for
    // its "suc=" score, and the chosen one must have the minimum score.
    String best = out.substring(out.indexOf("BestParam=") + 10).split("\\s")[0];
    for (String line : out.split("\n"))
      if (line.startsWith("param=")) {
        double suc = Double.parseDouble(line.substring(line.indexOf("suc=") + 4));
        lowest = Math.min(lowest, suc);
        // The trailing space keeps, for example, "param=1" from matching "param=10".
        if (line.startsWith("param=" + best + " "))
          chosen = suc;
      }
    assertEquals(lowest, chosen, 0);
  }

  /** A run of four queries whose second was not done. */
  private static FastVector queriesWithAGap() {
    FastVector run = new FastVector();
    for (int q = 0; q < 4; q++) {
      FastVector folds = new FastVector();
      // Query 1 gets an empty fold list, which stands for a query that was not done.
      if (q != 1) {
        folds.addElement(new Double(50 + q));
        folds.addElement(new Double(60 + q));
      }
      run.addElement(folds);
    }
    return run;
  }

  @Test
  public void aQueryThatWasNotDoneSkipsOnlyItself() throws Exception {
    // interval 2 evaluates slots 0, 2, 4 and the last, 5
    runMain(SvmSimpleInfo.class, "-t", "data/sample.arff", "-x", "3", "-i", "2");
    String m = read(tmp.getRoot() + "/SvmSimpleInfo.m");
    // The plotter writes next to the last output file, which is why getLastOutFileName is read
    // right after the run above.
    ActiveEvaluationPlotter.Plot(queriesWithAGap(), "gap");
    String gap = read(ActiveEvaluation.getLastOutFileName() + "_gap.m");

    String out = tmp.getRoot() + "/SIMPLE";
    XActiveEvaluationPlotter.evaluateModelAndPlot(
        new LearnersFactory().create("SIMPLE", key -> "-K 2 -C 10"), new String[] {
            "-t", "data/sample.arff", "-T", "data/sample.arff", "-m", "6", "-i", "2", "-o", out});
    String xm = read(out + ".m");
    XActiveEvaluationPlotter.Plot(queriesWithAGap(), "gap");
    String xgap = read(XActiveEvaluation.getLastOutFileName() + "_gap.m");

    for (int q : new int[] {0, 2, 4, 5}) {
      assertTrue(m, m.contains("query_" + q + " = ["));
      assertTrue(xm, xm.contains("query_" + q + " = ["));
    }
    for (String plot : new String[] {gap, xgap}) {
      assertTrue(plot, plot.contains("query_2 = [") && plot.contains("query_3 = ["));
      // The empty query 1 is left out, but queries 2 and 3 after it are still written.
      assertTrue(plot, !plot.contains("query_1 = ["));
    }
  }

  /** ARFF folds of data/sample.arff: fold k tests on the rows i with i % (folds + 2) == k. */
  private String foldDirectory(int folds) throws Exception {
    List<String> lines = Files.readAllLines(Paths.get("data/sample.arff"));
    int data = lines.indexOf("@data") + 1;
    File dir = tmp.newFolder("sample");
    for (int k = 0; k < folds; k++) {
      StringBuilder train = new StringBuilder(), test = new StringBuilder();
      for (int i = 0; i < lines.size(); i++) {
        String line = lines.get(i) + "\n";
        // Header lines go to both files: to test here, and to train through the next line, whose
        // condition is false for i < data.
        if (i < data)
          test.append(line);
        (i >= data && (i - data) % (folds + 2) == k ? test : train).append(line);
      }
      Files.write(new File(dir, "sample_train_data_" + (k + 1) + ".arff").toPath(),
                  train.toString().getBytes());
      Files.write(new File(dir, "sample_test_data_" + (k + 1) + ".arff").toPath(),
                  test.toString().getBytes());
    }
    return dir.getPath();
  }

  @Test
  public void aDirectoryOfFoldsAndRandomFoldsOfOne() throws Exception {
    String txt = runMain(SvmSimpleInfo.class, "-t", foldDirectory(2));
    assertTrue(txt.contains("Testing with 2-fold cross validation"));
    // Recreating the folder clears "sample", since newFolder refuses to create an existing name.
    tmp.delete();
    tmp.create();
    // A directory with a single fold is split at random into the 2 folds asked for with -x, and -y
    // is passed along.
    txt = runMain(SvmSimpleInfo.class, "-t", foldDirectory(1), "-x", "2", "-y", "20");
    assertTrue(txt.contains("Testing with 2-fold cross validation"));
  }

  @Test
  public void theMlLearnersRunOnASeparateTestFile() throws Exception {
    for (String alg : new String[] {"SIMPLE", "KFF", "SELF_CONF", "BALANCED_EE"}) {
      String out = tmp.getRoot() + "/" + alg;
      String txt = XActiveEvaluationPlotter.evaluateModelAndPlot(
          new LearnersFactory().create(alg, key -> "-K 2 -C 10"),
          new String[] {"-t", "data/sample.arff", "-T", "data/sample.arff", "-m", "5", "-o", out});
      assertTrue(alg, txt.contains("Testing on test file"));
      assertTrue(alg, new File(out + ".m").exists());
    }
  }

  @Test
  public void factoryForNameAndCopies() throws Exception {
    assertTrue(ActiveLearningAlgsFactory.create("SIMPLE") instanceof SvmSimpleInfo);
    try {
      // Names are case-sensitive: "simple" is rejected with the exact message checked.
      ActiveLearningAlgsFactory.create("simple");
      fail();
    } catch (Exception e) {
      assertEquals("Unknown learner type: simple", e.getMessage());
    }

    ActiveLearner learner = ActiveLearner.forName("weka.active.SvmKfarInfo",
                                                  new String[] {"-S", "5", "-M", "11"});
    ActiveLearner[] copies = ActiveLearner.makeCopies(learner, 2);
    assertEquals(2, copies.length);
    for (ActiveLearner copy : copies) {
      assertTrue(copy instanceof SvmKfarInfo && copy != learner);
      // The copies are distinct objects with identical options. The learner's defaults, here -R
      // 0.5, are listed alongside the given -S and -M, in getOptions order.
      assertArrayEquals(new String[] {"-M", "11", "-R", "0.5", "-S", "5"},
                        ((SvmKfarInfo) copy).getOptions());
    }

    // -D is a flag: the option after it keeps its value
    learner = ActiveLearner.forName("weka.active.SvmMAB3Info", new String[] {"-D", "-H", "2"});
    SvmMAB3Info copy = (SvmMAB3Info) ActiveLearner.makeCopies(learner, 1)[0];
    List<String> options = Arrays.asList(copy.getOptions());
    // A flag must not consume the next token: -H must still be followed by "2".
    assertTrue(options.toString(), options.contains("-D")
        && options.get(options.indexOf("-H") + 1).equals("2"));
  }
}
