/*
 * One sparse vector entry, pairing an attribute index with its value.
 */
package weka.classifiers.libsvm;

import java.io.Serializable;

public class svm_node implements Serializable
{
  public int index;
  public double value;
}
