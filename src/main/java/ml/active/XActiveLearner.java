/*
 * Declares what an active learner must add to ActiveLearner: building a DataContainer from
 * Instances, a file name or input and target arrays, optionally from an older container, and
 * initialising from a container or a read-only configuration.
 */
package ml.active;

import ml.util.config.ReadOnlyConfiguration;

import weka.active.ActiveLearner;
import weka.core.DataContainer;
import weka.core.Instances;

public abstract class XActiveLearner extends ActiveLearner{

  public abstract DataContainer create(Instances data) throws Exception;

  public abstract DataContainer create(Instances data, DataContainer oldContainer) throws Exception;

  public abstract void init(DataContainer d) throws Exception;

  public abstract DataContainer create( String fileName ) throws Exception; 

  public abstract DataContainer create ( double [][] inputs, double [] targets) throws Exception;


  public abstract void init(ReadOnlyConfiguration config) throws CreationException;
}
