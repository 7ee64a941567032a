/*
 * Runs one active-learning experiment from an XML config. run reads the file, builds flag/value
 * evaluation arguments, creates the learner named by run/alg through LearnersFactory and prints
 * what XActiveEvaluationPlotter.evaluateModelAndPlot returns. Exceptions and Errors are caught and
 * printed between delimiter lines, so run does not throw them to its caller. main runs with
 * config/config.xml when given no arguments and otherwise only prints help.
 */
package ml;

import ml.active.LearnersFactory;
import ml.active.XActiveEvaluationPlotter;
import ml.active.XActiveLearner;
import ml.util.config.XmlReadOnlyConfig;

public class Experimenter {

  /**
   * Frames failure reports so they stand out from the evaluation output.
   */
  private static final String H_DELIM = "----------------------------";


  public void run(String configFileName) {

      try {
        // Read config file
        XmlReadOnlyConfig config = new XmlReadOnlyConfig();
        config.init(configFileName);

        // Run arguments
        String[] run_args = new String[8];
        // -t dataset, -o result file, -x folds, -m number of queries; the values are copied from
        // the config as strings.
        run_args[0] = "-t";
        run_args[1] = config.get("run/dataset");
        run_args[2] = "-o";
        run_args[3] = config.get("run/resFile");
        run_args[4] = "-x";
        run_args[5] = config.get("run/folds");
        run_args[6] = "-m";
        run_args[7] = config.get("run/num_query");

        // Learner algorithm
        LearnersFactory factory = new LearnersFactory();
        XActiveLearner learner = factory.create(config.get("run/alg"), config);

        // run
        System.out.println(XActiveEvaluationPlotter.evaluateModelAndPlot(learner, run_args));

        } catch (Exception exp) {
          System.out.println("");
          System.out.println(H_DELIM);
          System.out.println("Experimenter - Failure \n\n");
          exp.printStackTrace();
          System.out.println(H_DELIM);
        } catch (Error err) {
          System.out.println("");
          System.out.println(H_DELIM);
          System.out.println("Experimenter - Error \n\n");
          System.out.println(err.toString());
          System.out.println(H_DELIM);
        }
  }

  private static void printHelp() {
    System.out.println("Experimenter Help: ");
    System.out.println("------------------");
    System.out.println("Usage: \nml.Experimenter");
    System.out.println("Info: \nfor configuration see/edit config/config.xml");
    System.out.println("the running will produce two files under the 'res' folder:");
    System.out.println("\t1) a matlab file which produce the corresponding learning curve;\n\t 2) a txt file with a summary.");
    System.out.println("(!) for more info regarding running setup consult config/config.xml");

  }

    public static void main(String[] args) {
    // Any argument at all, whatever its value, shows help instead of running the experiment.
    if (args.length > 0) {
      printHelp();
    } else {
      Experimenter experimenter = new Experimenter();
      experimenter.run("config/config.xml");
    }
  }

}
