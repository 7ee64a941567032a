/*
 * Merges all training and testing folds of a cross-validation directory into one set without
 * duplicate instances and writes its text form to a file. main passes the directory and output
 * name to unite, which walks the folds in order, adding each instance that isMember does not find
 * already present; equality is decided value by value in isInstanceEqual. The output header comes
 * from the first training fold.
 */
package weka.core;

import java.io.FileOutputStream;
import java.util.Enumeration;

/**
* Reads an instance set from a cross-validation dir,
* and creates a nofolded training set. 
* @see Instances
* @see Instance
*/

public class InstancesAscSetUnite
{

	private void unite (String dir, String outFileName) throws Exception
	{
		InstancesAscSet set = new InstancesAscSet (dir);
		int numFolds = set.defaultNumFolds();
		Instances res = null;
		System.out.println ("\n\nSTART");
		for (int i=0; i<numFolds; i++)
		{
			System.out.print ("\n!!!!! "+i+" !!!!!!!");
			// Loading fold i evicts fold i-1 from the set's cache, but instances already added to
			// res stay referenced there.
			Instances currFoldTrain = set.trainCVNoCopy (numFolds, i);
			Instances currFoldTest = set.testCVNoCopy (numFolds, i);
			if (res==null)
			{
				System.out.println ("INIT RES");
				res = new Instances (currFoldTrain, 0);
			}
			System.out.print ("train");
			Enumeration instEnum = currFoldTrain.enumerateInstances();
			while (instEnum.hasMoreElements())
			{
				Instance ins = (Instance) instEnum.nextElement();
				// isMember scans res linearly, so the merge costs time quadratic in the total
				// number of instances.
				if ( ! isMember (ins, res))
					res.addNoCopy (ins);
				System.out.print (".");
			}
			System.out.print ("\ntest");
			instEnum = currFoldTest.enumerateInstances();
			while (instEnum.hasMoreElements())
			{
				Instance ins = (Instance) instEnum.nextElement();
				if ( ! isMember (ins, res))
					res.addNoCopy (ins);
				System.out.print (".");
			}
			System.out.println ("\n$$$$$ CURR SIZE = "+res.size()+ " $$$$");
		}
		System.out.print ("\nwriting to file");
		FileOutputStream outFile = new FileOutputStream (outFileName);
		outFile.write (res.toString().getBytes());
		outFile.close ();
		System.out.println ("END");
	}

	private boolean isMember (Instance ins, Instances data)
	{
		Enumeration instEnum = data.enumerateInstances();
		while (instEnum.hasMoreElements())
		{
			Instance currIns = (Instance) instEnum.nextElement();
			if (isInstanceEqual (ins, currIns))
				return true;
		}
		return false;
	}

	/**
	 * All attribute values, the class included, are compared with Utils.eq; two missing values
	 * are equal.
	 */
	private boolean isInstanceEqual (Instance ins1, Instance ins2)
	{	
		int numAtt = ins1.numAttributes();
		// Instances with different attribute counts are never equal.
		if (numAtt != ins2.numAttributes())
			return false;
		for (int i=0; i<numAtt; i++)
		{
			double val1 = ins1.value(i);
			double val2 = ins2.value(i);
			if (!Utils.eq(val1,val2) && !(Instance.isMissingValue(val1) && Instance.isMissingValue(val2)))
					return false;
		}
		return true;	
	}

    public static void main (String [] args)
    {
        try
        {
			InstancesAscSetUnite uniter = new InstancesAscSetUnite();
			// args[0] is the fold directory and args[1] the output file; failures are printed, not
			// rethrown.
			uniter.unite (args[0], args[1]);
        } catch (Exception e)
        {
            System.err.println (e.getMessage());
            e.printStackTrace();
        }
    }

}
