package weka.core;

/**
* InstanceContainer is an element of a DataContainer.
* An InstanceContainer should know how to convert itself to  <code>Instance</code>.
* This makes sense when a data reader produce a DataContainer instead of 
* <code>Instances</code> directly, in order to make possible to make
* computations on it, ignoring the actual realization of <code>Instances</code>,
* and then convrt the result to <code>Instances</code> of the given realization.
*/
public  interface InstanceContainer{
	
	public double classValue() throws Exception;
	/**
	 * The class value is stored as a double, as in Instance.
	 */
	public void setClassValue(double val) throws Exception;
	public double weight();
	public void setWeight(double w);
    /** To set an index of a data container */
	public void setIndex(int n);
	public int getIndex();

	/**
	 * Builds the Instance in the realization of ds, the dataset it is meant for.
	 */
	public Instance toInstance(Instances ds) throws Exception;
}
