package weka.active;

import java.io.Serializable;

import weka.core.DataContainer;
import weka.core.InstanceContainer;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/* Abstract class to implement a AL classifier */
public abstract class ActiveLearner
  implements Serializable {

  /** 
   * A flag to indicate the lack of a class for an example.*/
  protected final int NO_CLASS = -1;

  /** invoke at beginning of classification session to perform initialization */
  public abstract void startActiveLearningSession() throws Exception;

  /** Sets the initial labeled data and the unlabeled pool. The incoming data are converted (if necessary) to the format
   * used in the classifier.
   * 
   * @param the initial labeled data set <code>labeledData</code> and the data in the unlabeled <code>pool</code>
   * @throws Exception if the model cannot be built properly
   */
  public abstract void setDataAndPool(Instances labeledData, 
                                      DataContainer pool) 
                                      throws Exception;

  /** Method for finding a classifier. The incoming data are converted (if necessary) to the format
   * used in the classifier.
   * 
   * @param the labeled data set <code>labeledData</code> 
   * @throws Exception if the model cannot be built properly
   */
  public abstract void buildClassifier(DataContainer labeledData) throws Exception;

  /** Classifies the given instance. */
  public abstract double classifyInstance(InstanceContainer inst) throws Exception;

  /** Chooses the next instance to query. */
   public abstract int instanceToQuery(DataContainer pool) throws Exception;

  
  /**
   * Creates a new active learner given it's class name and
   * (optional) arguments to pass to it's setOptions method. If the
   * active learner implements OptionHandler and the options parameter is
   * non-null, the learner will have it's options set.
   *
   * @param learnerName the class name of the active learner.
   * @param options an array of strings containing options.
   * @return a active learner
   * @exception Exception if the learner name is invalid, or the
   * options supplied are not acceptable to the learner.
   */
  public static ActiveLearner forName (String learnerName, String [] options)
    throws Exception {

    // Utils.forName checks that learnerName is a subclass of ActiveLearner and passes it the
    // options.
    return (ActiveLearner) Utils.forName(ActiveLearner.class, learnerName, options);
  }

  /**
   * Creates copies of the current active learner.
   *
   * @param model the learner that should be used for making the copies.
   * @param num the number of learner copies to create.
   * @return an array of learners.
   * @exception Exception if an error occurs 
   */
  public static ActiveLearner [] makeCopies(ActiveLearner model, 
                                  int num) throws Exception {

    if (model == null) {
      throw new Exception("No model classifier set");
    }
    ActiveLearner [] learners = new ActiveLearner [num];
    String [] options = null;
    if (model instanceof OptionHandler) {
      options = ((OptionHandler) model).getOptions();
    }
    for(int i = 0; i < learners.length; i++) {
      // Needs a public no-argument constructor on the model's class.
      learners[i] = model.getClass().newInstance();
      if (options != null) {
	// Each copy parses its own clone, because setOptions may consume entries.
	// checkForRemainingOptions throws if an option was left unused.
	String [] tempOptions = options.clone();
	((OptionHandler)learners[i]).setOptions(tempOptions);
	Utils.checkForRemainingOptions(tempOptions);
      }
    }
    return learners;
  }

 
}
