/*
 * End-to-end tests of the command-line programs and the ml API. They run the Experimenter once for
 * each learner name, each time with a copy of config/config.xml rewritten so that results go to
 * the temporary folder. They also check the failure path and help text, the ActiveLearning entry
 * point and its create/init/classify/indexToQuery calls, missing config keys, and a Learner that
 * reads its config from a relative activeLearning/config directory.
 */
package ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ml.active.CreationException;
import ml.util.config.XmlReadOnlyConfig;
import weka.core.DataContainer;

public class ProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String read(String file) throws Exception {
    return new String(Files.readAllBytes(Paths.get(file)));
  }

  /** config/config.xml with another learner and the results in the temporary folder. */
  private String config(String alg) throws Exception {
    // Relies on the shipped config containing exactly "<alg>SIMPLE</alg>" and the output prefix
    // "res/experiment". If either text changes, the replace does nothing and the test runs the
    // shipped settings.
    String xml = read("config/config.xml")
        .replace("<alg>SIMPLE</alg>", "<alg>" + alg + "</alg>")
        .replace("res/experiment", tmp.getRoot() + "/" + alg);
    File file = tmp.newFile(alg + ".xml");
    Files.write(file.toPath(), xml.getBytes());
    return file.getPath();
  }

  @Test
  public void experimenterWritesTheCurveOfEachLearner() throws Exception {
    for (final String alg : new String[] {"SIMPLE", "KFF", "SELF_CONF", "BALANCED_EE"}) {
      final String config = config(alg);
      String out = Captured.output(() -> new Experimenter().run(config));
      assertTrue(alg, out.contains("Testing with 3-fold cross validation"));
      // Requires some output line to begin with "9 ".
      assertTrue(alg, out.contains("\n9 "));
      String txt = read(tmp.getRoot() + "/" + alg + ".txt");
      // The result text must name the learner by its fully qualified class in ml.active.
      assertTrue(alg, txt.contains("ml.active." + alg));
      assertTrue(alg, new File(tmp.getRoot(), alg + ".m").length() > 0);
    }
  }

  @Test
  public void experimenterReportsAnUnknownLearnerAndPrintsHelp() throws Exception {
    final String config = config("NONE");
    String out = Captured.output(() -> new Experimenter().run(config));
    assertTrue(out.contains("Experimenter - Failure"));
    // An unknown learner name is reported in the captured output rather than thrown out of run.
    assertTrue(out.contains("CreationException: ILL Learner String: NONE"));

    out = Captured.output(() -> Experimenter.main(new String[] {"-h"}));
    assertTrue(out.contains("Experimenter Help"));
  }

  @Test
  public void activeLearningMainRunsTheConfiguration() throws Exception {
    // Deleting the file first makes the later exists check prove that this run wrote it.
    new File("res/experiment.m").delete();
    String out = Captured.output(() -> ActiveLearning.main(new String[0]));
    assertTrue(out.contains("Testing with 3-fold cross validation"));
    assertTrue(new File("res/experiment.m").exists());
  }

  @Test
  public void activeLearningApiLearnsClassifiesAndQueries() throws Exception {
    ActiveLearning learning = new ActiveLearning();
    DataContainer file = learning.create("data/blocks10RGB.libsvm");
    assertEquals(20, file.size());
    learning.init(file);
    double[] labels = learning.classify(file);
    for (int i = 0; i < labels.length; i++)
      assertEquals(i % 2, labels[i], 0);

    learning.init(learning.create(new double[][] {{0, 0}, {0, 1}, {3, 3}, {3, 4}},
                                  new double[] {-1, -1, 1, 1}));
    DataContainer pool = learning.create(new double[][] {{0, 0.5}, {9, 9}, {3, 3.5}},
                                         new double[3]);
    // The pool's zero labels only fill the label argument. The expected labels follow the side of
    // the training clusters each point is nearer.
    assertArrayEquals(new double[] {-1, 1, 1}, learning.classify(pool), 0);
    assertEquals(1, learning.indexToQuery(pool));
  }

  @Test
  public void aConfigKeyThatIsNotThereIsNull() throws Exception {
    XmlReadOnlyConfig config = new XmlReadOnlyConfig();
    config.init("config/config.xml");
    assertEquals("SIMPLE", config.get("run/alg"));
    assertNull(config.get("run/none"));
  }

  @Test
  public void learnerReadsItsConfigUnderActiveLearning() throws Exception {
    File dir = new File("activeLearning/config");
    dir.mkdirs();
    // Files.copy fails if the target already exists, so the finally block must remove it for later
    // runs.
    Files.copy(Paths.get("config/config.xml"), Paths.get("activeLearning/config/config.xml"));
    try {
      Learner learner = new Learner();
      learner.init("SIMPLE");
      learner.learn(learner.create(new double[][] {{0, 0}, {4, 4}}, new double[] {0, 1}));
      DataContainer pool = learner.create(new double[][] {{0, 0.5}, {2, 2.1}, {4, 3.5}},
                                          new double[3]);
      assertArrayEquals(new double[] {0, 1, 1}, learner.classify(pool), 0);
      assertEquals(1, learner.indexToQuery(pool));

      Learner failed = new Learner();
      try {
        failed.init("NONE");
        fail();
      } catch (CreationException e) {
        assertTrue(e.getMessage().contains("NONE"));
      }
      // After a failed init there is no learner, so learn must throw instead of silently doing
      // nothing.
      try {
        failed.learn(pool);
        fail();
      } catch (Exception e) {
        // no learner to train
      }
    } finally {
      // Deletes the file, then the config directory, then activeLearning. Each directory delete
      // succeeds only when that directory is empty.
      new File("activeLearning/config/config.xml").delete();
      dir.delete();
      dir.getParentFile().delete();
    }
  }
}
