package weka.active;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Random;

import weka.core.FastVector;
import weka.core.Utils;

/** This controls the plotting of the results using matlab. */
public class ActiveEvaluationPlotter
{
    /**
     * Seed for the generator that hands out one seed per run, so repeating an evaluation gives
     * every run the same seed as before.
     */
    private static int m_seed = 1;
    /** how many times to run the creation of the active learning model,
     * for stochastic algorithms. */
    private static int m_numRuns = 1;
    /** m_currRun is set during evaluation to allow
     * the active learning model to know what run this currently is. */
    public static int m_currRun = 0;

    /** Run the algorithm specified by <code>learner</code> using the command-line
     * params in <code>options</code> and write the results and a Matlab plotting
     * script to files.
     * If an algorithm that requires Random numbers is run
     * then the learning model will perform <code>m_numRuns</code> runs of the algorithm. */
    public static String evaluateModelAndPlot(ActiveLearner learner, 
                                              String[] options) 
        throws Exception 
    {
	
        FastVector evalResults = new FastVector();
	
        StringBuffer matlab = new StringBuffer();
        StringBuffer evalStrings = new StringBuffer();
	
        // check whether this is an RNG and multiple runs should be performed
        ActiveLearner learners[] = new ActiveLearner[m_numRuns];
        // Each run gets its own copy of the options, since option parsing may consume entries of
        // the array it is given.
        String optionsCopies[][] = new String[m_numRuns][];
	
        // Evaluation does not write its own files during the runs; writing is switched back on
        // only after all runs, and then this method writes the .m and .txt files itself.
        ActiveEvaluation.setDoNotWriteToFile(true);
        if (learner instanceof RandomUser)
        {
            // create m_numRuns copies of the learner
            Random random = new Random(m_seed);
            int i;
            for (i = 0; i < learners.length; i++) {
                // A fresh instance per run, so no state carries over between runs; the class needs
                // a public no-argument constructor.
                learners[i] = (ActiveLearner) learner.getClass().
                    newInstance();
		
                // copy options to the optionsCopies
                optionsCopies[i] = new String[options.length];
                for (int j = 0; j < options.length; j++)
                    optionsCopies[i][j] = new String(options[j]);
            }
	    
            // run the learner m_numRuns times
            for (i = 0; i < m_numRuns; i++) {
		
                // seed the seed generator of the copy
                ((RandomUser)learners[i]).setSeed(random.nextInt());
				
                // Set before evaluateModel so the model can read which run it is in.
                m_currRun = i;
                evalStrings.append("\n----------------------------------\n" +
                                   ActiveEvaluation.evaluateModel
                                   (learners[i], optionsCopies[i]));
                // getLastRunResult only holds the most recent run, so it is read straight after
                // each evaluation.
                evalResults.addElement(ActiveEvaluation.getLastRunResult());
            }
        }
        else
        {
            evalStrings.append(ActiveEvaluation.evaluateModel(learner, 
                                                              options));
            evalResults.addElement(ActiveEvaluation.getLastRunResult());
        }
	

        ActiveEvaluation.setDoNotWriteToFile(false);
        // Both output files share the base name of the last evaluation, with .m and .txt added.
        FileOutputStream outFileString = 
            new FileOutputStream( ActiveEvaluation.getLastOutFileName()+".txt");
	
        // write the string results
        try {
            outFileString.write(evalStrings.toString().getBytes() );
        } finally {
            outFileString.close();
        }
		
        // get the run count
        int runCount = 0, foldCount = 0, queryCount = 0;
        // m_numRuns for a RandomUser, otherwise 1.
        int numRuns = evalResults.size();
		
        // prepare the vector for the averaging the runs
        FastVector totalFoldResults[][] = new FastVector[numRuns][];

        // Not efficient, but simple: use an extra vec just
        // for queries asked.
        FastVector xVec = new FastVector();
		
        // Query and fold counts come from the first run, and every other run is read with the same
        // counts. Its first query result must be non-null, because the fold count is read from it.
        ActiveEvaluation oneRunQueryResult[] = 
            (ActiveEvaluation[])evalResults.elementAt(0);
        FastVector oneQueryResult = oneRunQueryResult[0].getPctCorrectVec();
		
        int numFolds = oneQueryResult.size();
        int numQueries = oneRunQueryResult.length;
		
        // init the arrays
        for (runCount = 0; runCount < numRuns; runCount++)
        {
            // totalFoldResults[run][fold] gathers that fold's accuracy after each query, in query
            // order.
            totalFoldResults[runCount] = new FastVector[numFolds];
            for (foldCount = 0; foldCount < numFolds; foldCount++)
                totalFoldResults[runCount][foldCount] = new FastVector();
        }
		
		
        // pool the results of the folds after each query across each run, and
        // write out the file
        for (queryCount = 0; queryCount < numQueries; queryCount++) {
		
            // check that this query was done
            if (oneRunQueryResult[queryCount] == null) {
                continue;
            }
            else 
            {
                xVec.addElement(new Integer(queryCount));
		    
                // One Matlab matrix per completed query holding numRuns * numFolds values, run by
                // run. For example, 2 runs of 3 folds give 6 rows.
                matlab.append("query_" + queryCount + " = [\n");
		    
                // for each run on this query
                for (runCount = 0; runCount < numRuns; runCount++)
                {
                    oneRunQueryResult = 
                        (ActiveEvaluation[])evalResults.elementAt(runCount);
                    oneQueryResult = 
                        oneRunQueryResult[queryCount].getPctCorrectVec();
                    Enumeration doubleEnum = oneQueryResult.elements();
                    foldCount=0;
                    while ( doubleEnum.hasMoreElements()) {
                        Double d = (Double) doubleEnum.nextElement();
                        // Width 10, 4 decimal places.
                        matlab.append("" + Utils.
                                      doubleToString(d.doubleValue(),10, 4) + 
                                      "\n");
			
                        // pool results
                        totalFoldResults[runCount][foldCount].addElement(new Double(d.doubleValue()));
                        // The fold index must stay below numFolds, the count taken from the first
                        // run.
                        foldCount++;
                    }
                }
                matlab.append(" ];\n");
            }
        }
	
        // print the pooled results
        for (runCount = 0; runCount < numRuns; runCount++)
            {
                for (foldCount=0; foldCount < numFolds; foldCount++) 
                    {
                        // One vector per run and fold, named fold_<run>_<fold>, tracing accuracy
                        // across the completed queries.
                        matlab.append("fold_" + runCount +"_" + foldCount + 
                                      "= [\n");
			
                        Enumeration doubleEnum = 
                            totalFoldResults[runCount][foldCount].elements();
                        while ( doubleEnum.hasMoreElements()) 
                            {
                                Double d = (Double) doubleEnum.nextElement();
                                matlab.append(""  + 
                                              Utils.
                                              doubleToString(d.doubleValue(),10, 4) + "\n");
                            }
                        matlab.append(" ];\n");
                    }
            }
 	
        // output matlab program to draw the graph
        matlab.append(outputMatlabProgram(learner.getClass().getName(), 
                                          xVec, 
                                          numFolds));
        FileOutputStream outFileMatlab = 
            new FileOutputStream( ActiveEvaluation.getLastOutFileName()+".m");
        try {
            outFileMatlab.write(matlab.toString().getBytes());
        } finally {
            outFileMatlab.close();
        }
	
        // Returns the evaluation text of all runs; in the multi-run case each run starts with a
        // dashed line.
        return evalStrings.toString();
    }
	
	
    /**
     * Builds the Matlab code that plots the mean accuracy per completed query with error bars. The
     * bar is std / sqrt(numFolds) over all values of query_q; with 10 folds that is std /
     * sqrt(10). The x axis is the size of the training set, the query index from xVec plus one.
     */
    private static String outputMatlabProgram(String className, 
                                              FastVector xVec, 
                                              int numFolds) 
    {
        StringBuffer text = new StringBuffer();
        text.append("\n\n");
        Enumeration indxEnum;
	
        // calculate the averages
        indxEnum = xVec.elements();
        while ( indxEnum.hasMoreElements())
	    {
                Integer x = (Integer) indxEnum.nextElement();
                text.append("query_" + x.intValue() + "_avg = mean(query_" + 
                            x.intValue() + ");\n");
		// confidence intervals rather than std dev
                text.append("query_" + x.intValue() + 
                            "_sd = (std(query_" + x.intValue() + ")" + 
                            " / sqrt(" + numFolds + "));\n");
	    }
	
        // make the plot vectors
        // make the x axis vector with indxs
        text.append("\nX_vector = [\n");
        // X_vector, avg_vec and sd_vec are all built from xVec in the same order, so errorbar gets
        // vectors of equal length.
        indxEnum = xVec.elements();
        while ( indxEnum.hasMoreElements())
	    {
                Integer x = (Integer) indxEnum.nextElement();
                text.append("\t" + (x.intValue() + 1) + " \n");
	    }
        text.append("];\n");
	
        // the y axis
 	text.append("avg_vec = [\n");
        indxEnum = xVec.elements();
        while ( indxEnum.hasMoreElements())
	    {
                Integer x = (Integer) indxEnum.nextElement();
                text.append("\tquery_" + x.intValue() + "_avg \n");
	    }
        text.append("];\n");
 	text.append("sd_vec = [\n");
        indxEnum = xVec.elements();
        while ( indxEnum.hasMoreElements())
	    {
                Integer x = (Integer) indxEnum.nextElement();
                text.append("\tquery_" + x.intValue() + "_sd \n");
  	    }
        text.append("];\n");
	
	
        // the axis labels and other settings
        text.append("figure(1);\n");		
        text.append("errorbar(X_vector, avg_vec, sd_vec);\n");
        text.append("title('" + className + "');\n" + 
                    "xlabel('size of training set');\n" +
                    "ylabel('pct on testing set');\n" );
        text.append("axis auto;\n");
        // hold on lets a later script draw into the same figure.
        text.append("hold on;\n");
	
        return text.toString();
    }
	
	
    /**
     * Writes a Matlab script for a single run. oneRunResult holds one vector of per-fold
     * accuracies per query, and an empty vector marks a query that was not done. The output file
     * is the last output name plus "_" plus suffix plus ".m".
     */
    public static void Plot(FastVector oneRunResult, String suffix) 
        throws Exception
    {
        StringBuffer matlab = new StringBuffer();
	
        int foldCount = 0, queryCount = 0;
		
        // prepare the vector for pooling the folds
        FastVector totalFoldResults[] = null;

        // Not efficient, but simple: use an extra vec just
        // for queries asked.
        FastVector xVec = new FastVector();
		
        // The fold count comes from the query at index 2, so oneRunResult needs at least three
        // entries.
        FastVector oneQueryResult = (FastVector)oneRunResult.elementAt(2);
		
        int numFolds = oneQueryResult.size();
        int numQueries = oneRunResult.size();
		
        totalFoldResults = new FastVector[numFolds];
        for (foldCount = 0; foldCount < numFolds; foldCount++)
        {
            totalFoldResults[foldCount] = new FastVector();
        }

		
        // pool the results of the folds after each query, and
        // write out the file
        for (queryCount = 0; queryCount < numQueries; queryCount++) 
        {
		
            // check that this query was done
            oneQueryResult = (FastVector)oneRunResult.elementAt(queryCount);
            if (oneQueryResult.size() == 0)
                continue;
            else 
            {
                xVec.addElement(new Integer(queryCount));
		    
                matlab.append("query_" + queryCount + " = [\n");
		    
                // for each fold on this query
                Enumeration doubleEnum = oneQueryResult.elements();
                foldCount=0;
                while ( doubleEnum.hasMoreElements()) 
                {
                    Double d = (Double) doubleEnum.nextElement();
                    matlab.append("" + Utils.
                                  doubleToString(d.doubleValue(),10, 4) + 
                                  "\n");
			
                    // pool results
                    totalFoldResults[foldCount].addElement(new Double(d.doubleValue()));
                    foldCount++;
                }
                matlab.append(" ];\n");
            }
        }
	
	
        // print the pooled results
        for (foldCount=0; foldCount < numFolds; foldCount++) 
	{
		// The run index is fixed at 0, so the names match the fold_<run>_<fold> form of the
		// multi-run script.
		matlab.append("fold_" + 0 +"_" + foldCount + 
			      "= [\n");
			
		Enumeration doubleEnum = 
			totalFoldResults[foldCount].elements();
		while ( doubleEnum.hasMoreElements()) 
		{
			Double d = (Double) doubleEnum.nextElement();
			matlab.append(""  + 
				      Utils.
				      doubleToString(d.doubleValue(),10, 4) + "\n");
		}
		matlab.append(" ];\n");
	}
	

        // output matlab program to draw the graph
        matlab.append(outputMatlabProgram("selfTest", 
                                          xVec, 
                                          numFolds));
        FileOutputStream outFileMatlab = 
            new FileOutputStream( ActiveEvaluation.getLastOutFileName() + "_" + 
                                  suffix+".m");
        try {
            outFileMatlab.write(matlab.toString().getBytes());
        } finally {
            outFileMatlab.close();
        }
	
    }
	
}
