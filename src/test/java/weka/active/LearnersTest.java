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

import ml.active.LearnersFactory;
import ml.active.XActiveEvaluationPlotter;

public class LearnersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** SvmActiveLearner reads the tuned parameters of an earlier run back: every run tunes anew. */
  @Before
  @After
  public void clearParams() {
    for (String name : new String[] {"params/sample_cls", "params/sample_poly_cls",
                                     "params/20/samplebest_20"})
      new File(name).delete();
  }

  private static String read(String file) throws Exception {
    return new String(Files.readAllBytes(Paths.get(file)));
  }

  /** Runs a learner's main; returns its summary after checking that it wrote its three files. */
  private String runMain(Class<?> learner, String... options) throws Exception {
    String out = tmp.getRoot() + "/" + learner.getSimpleName();
    List<String> args = new ArrayList<String>(Arrays.asList(options));
    args.addAll(Arrays.asList("-o", out));
    if (!args.contains("-m"))
      args.addAll(Arrays.asList("-m", "6"));
    learner.getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
    assertTrue(learner.getName(), new File(out + ".m").length() > 0);
    assertTrue(learner.getName(), new File(out + "_entropy.m").length() > 0);
    String txt = read(out + ".txt");
    assertTrue(learner.getName(), txt.contains("\n5 "));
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
    String[][] modes = {{"-M", "11"}, {"-M", "1"}, {"-M", "2"}, {"-M", "12"}, {"-P", "1"}};
    for (String[] mode : modes)
      runMain(SvmSimpleInfo.class, "-t", "data/sample.arff", "-x", "3", mode[0], mode[1]);
    runMain(SvmSimpleInfo.class, "-t", "data/sample.arff", "-x", "3", "-m", "21", "-M", "3");
    assertTrue(new File("params/20/samplebest_20").exists());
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
    tmp.delete();
    tmp.create();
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
      assertArrayEquals(new String[] {"-S", "5"}, ((SvmKfarInfo) copy).getOptions());
    }
  }
}
