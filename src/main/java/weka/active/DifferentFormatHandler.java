package weka.active;

import weka.core.DataContainer;
import weka.core.Instances;

/** An algorithm that is capable of converting the
  * data to another form must be able to convert
  * instances from the test set to a common format.
  */
public interface DifferentFormatHandler 
{
	/** Convert the incoming container to the current container's format. */
	DataContainer convertData(Instances newData) throws Exception;

	/** Convert the incoming container to the given 
        * container's format. */
	DataContainer convertData(Instances newData, 
							  DataContainer convertTo) throws Exception;
}
