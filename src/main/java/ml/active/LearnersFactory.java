package ml.active;

import ml.util.config.ReadOnlyConfiguration;

/**
 * A generator of active learning learners.
 */
public class LearnersFactory {

  /**
   *   Generates an active learner
   * @throws CreationException when the given "id" is illegal
   */
  public XActiveLearner create(String learner,
                               ReadOnlyConfiguration config)
                                throws CreationException{
    XActiveLearner activeLearner = null;

    System.out.println("loading learner: " + learner);

    // A null learner id throws NullPointerException here, before any match.
    if (learner.equals(SIMPLE.ID)) {
      activeLearner = new SIMPLE();
    } else if (learner.equals("KFF")) {
      activeLearner = new KFF();
    } else if (learner.equals("SELF_CONF")) {
      activeLearner = new SELF_CONF();
    } else if (learner.equals("BALANCED_EE")){
      activeLearner = new BALANCED_EE();
    } else throw new CreationException("ILL Learner String: " + learner);

    // Configured before return; a CreationException from init reaches the caller.
    activeLearner.init(config);

    return activeLearner;
  }
}
