/*
 * Runs active-learning evaluations through XActiveEvaluation and turns their per-query accuracy
 * results into a MATLAB script that plots mean accuracy against query index, with error bars and a
 * dashed baseline. evaluateModelAndPlot evaluates the learner once, or m_numRuns times with fresh
 * seeded copies when it is a RandomUser. It writes the joined text report to a .txt file, then
 * writes query, timing, per-fold and class-histogram arrays to a .m file. Plot does the same from
 * a single run's result vector, and both share outputMatlabProgram for the plotting code.
 */
package ml.active;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Random;

import weka.active.RandomUser;
import weka.core.FastVector;
import weka.core.Utils;

public class XActiveEvaluationPlotter {

  /**
   * Seeds the generator that draws each run's own seed, so a given m_seed always gives the same
   * run seeds.
   */
  private static int m_seed = 1;
  private static int m_numRuns = 1;
  /**
   * Index of the run being evaluated, set just before each evaluateModel call in the RandomUser
   * branch.
   */
  public static int m_currRun = 0;

  public static String evaluateModelAndPlot(XActiveLearner learner,
										   String [] options)
     throws Exception {

	FastVector evalResults = new FastVector();
    FastVector histogramByFold = new FastVector();

	StringBuffer matlab = new StringBuffer();
	StringBuffer evalStrings = new StringBuffer();
	// one learner and one copy of the options per run
	XActiveLearner learners[] = new XActiveLearner[m_numRuns];
	String [][] optionsCopies = new String[m_numRuns][];

	// set the evaluator so it dosn't dump results to files
	XActiveEvaluation.setDoNotWriteToFile( true );

	// Only RandomUser learners are run repeatedly; any other learner is evaluated once with the
	// caller's own object and options, which leaves evalResults with one entry.
	if( learner instanceof RandomUser ){
	  int i, j;
	  Random rand = new Random(m_seed);

	  // crate a copy for each run
	  for(i = 0; i < learners.length;i++){
		// Each run gets a new instance made by reflection, so the class needs an accessible
		// no-argument constructor; the passed-in learner only supplies its class here.
		learners[i] = (XActiveLearner)
										learner.getClass().newInstance();
		// Each run gets its own options array, so changes one evaluation makes to its array do not
		// reach the next.
		optionsCopies[i] =  new String[options.length];
		for(j = 0; j < options.length; j++){
		  optionsCopies[i][j] = new String(options[j]);
		}
	  }

	  for(i = 0; i < m_numRuns; i++){
		((RandomUser)learners[i]).setSeed(rand.nextInt());
		m_currRun = i;
		evalStrings.append("\n----------------------------------\n" +
						   XActiveEvaluation.evaluateModel(learners[i],
														   optionsCopies[i]));
		// These getters report the most recent evaluation, so they must be read right after each
		// evaluateModel call.
		evalResults.addElement(XActiveEvaluation.getLastRunResult());
        histogramByFold.addElement( XActiveEvaluation.getHistogramByFold() );
	  }
	} else{
	  evalStrings.append(XActiveEvaluation.evaluateModel(learner, options));
	  evalResults.addElement(XActiveEvaluation.getLastRunResult());
      histogramByFold.addElement( XActiveEvaluation.getHistogramByFold() );
	}

	// set the evaluator so it dumps results to a file
	XActiveEvaluation.setDoNotWriteToFile( false );
	// The report goes to the evaluator's last output file name with .txt appended; finally closes
	// the stream even if the write fails.
	FileOutputStream outFileString =
	  new FileOutputStream(XActiveEvaluation.getLastOutFileName() + ".txt");

	try {
	  outFileString.write (evalStrings.toString().getBytes());
	} finally {
	  outFileString.close();
	}

	int runCount = 0;
	int foldCount = 0;
	int queryCount = 0;
	int numRuns = evalResults.size();
	FastVector [][] totalFoldResults = new FastVector[numRuns][];
	FastVector xVec = new FastVector();
	XActiveEvaluation [] oneRunQueryResult
	  =(XActiveEvaluation [])evalResults.elementAt(0);
	// Fold and query counts come from the first run, whose query 0 must be non-null; every later
	// run is read with these sizes.
	FastVector oneQueryResult = oneRunQueryResult[0].getPctCorrectVec();
	FastVector oneQueryTimeSec = oneRunQueryResult[0].getRoundTimeSec();
	int numFolds = oneQueryResult.size();
	int numQueries = oneRunQueryResult.length;

	for(runCount = 0; runCount < numRuns; runCount++){
	  totalFoldResults[runCount] = new FastVector[numFolds];
	  for(foldCount = 0; foldCount < numFolds; foldCount++){
		totalFoldResults[runCount][foldCount] = new FastVector();
	  }
	}

	for(queryCount=0; queryCount < numQueries; queryCount++){
	  // a little staggered in the way the series are dealt with.
	  // we add to the matlab string array at the same time we (possibly)
	  // reget the oneRunQueryResult
	  if( oneRunQueryResult[queryCount] == null){
		continue;
	  } else {
		// xVec keeps only the query indices that had results; it drives the X axis and the
		// per-query averages.
		xVec.addElement(new Integer(queryCount));
		// Each query_N column lists run 0's fold values, then run 1's, and so on; with 2 runs and
		// 3 folds, query_5 holds 6 numbers.
		matlab.append("query_" + queryCount + " = [\n");

		// for each run of this experiment at one round
		for(runCount = 0; runCount < numRuns; runCount++){
		  // for each reigon in this experiment
		  oneRunQueryResult = (XActiveEvaluation [])evalResults.elementAt(runCount);
		  oneQueryResult =
			oneRunQueryResult[queryCount].getPctCorrectVec();

		  // append the results
		  Enumeration doubleEnum = oneQueryResult.elements();
		  foldCount = 0;
		  while( doubleEnum.hasMoreElements() ){
			Double d = (Double)doubleEnum.nextElement();
			// Width 10 with 4 decimals, so 87.5 is written as 87.5000 padded to 10 characters.
			matlab.append(""+Utils.doubleToString(d.doubleValue(), 10, 4) + "\n");
			// append the results to the list for this fold;
			totalFoldResults[runCount][foldCount].addElement(new Double(d.doubleValue()));
			foldCount++;
		  }
		}
		matlab.append(" ];\n");

		// for each run of this experiment at one round
		matlab.append("time_sec_" + queryCount + " = [\n");
		for(runCount = 0; runCount < numRuns; runCount++){
		  oneRunQueryResult = (XActiveEvaluation [])evalResults.elementAt(runCount);
		  // time_sec_N uses the same run-then-fold layout, but these values are not added to the
		  // per-fold series.
		  oneQueryTimeSec = oneRunQueryResult[queryCount].getRoundTimeSec();
		  // append the results
		  Enumeration doubleEnum = oneQueryTimeSec.elements();
		  foldCount = 0;
		  while( doubleEnum.hasMoreElements() ){
			Double d = (Double)doubleEnum.nextElement();
			matlab.append(""+Utils.doubleToString(d.doubleValue(), 10, 4) + "\n");
		  }
		}
		matlab.append(" ];\n");
	  }
	}

	for(runCount = 0; runCount < numRuns; runCount++){
	  for(foldCount = 0; foldCount < numFolds; foldCount++){
		// fold_r_f holds the accuracy of run r, fold f over each query that had results, in query
		// order: one learning curve per run and fold.
		matlab.append("fold_" + runCount + "_" + foldCount + "= [\n");

		// append the results
		Enumeration doubleEnum = totalFoldResults[runCount][foldCount].elements();
		while( doubleEnum.hasMoreElements() ){
		  Double d = (Double)doubleEnum.nextElement();
		  matlab.append(""+Utils.doubleToString(d.doubleValue(), 10, 4) + "\n");
		}

		matlab.append(" ];\n");
	  }
	}

    // now we want to output the total fold class histograms
    matlab.append("foldClassHist = [\n");
    int i = histogramByFold.size();
    for( i = 0; i < histogramByFold.size(); i++ ) {
      // Each int[] in a fold's list becomes one space-separated row of foldClassHist.
      FastVector foldH = (FastVector) histogramByFold.elementAt(i);
      for( int fh = 0; fh < foldH.size();fh++){
        int h[] = (int[])foldH.elementAt(fh);
        for( int v =0 ; v < h.length;v++){
        matlab.append(h[v]).append(' ');
      }
      matlab.append('\n');
    }
  }
  matlab.append("];\n");
  // After transposing, each histogram is a column; all entries are divided by the first column's
  // total, and avrg_rand_hit is 100 times the mean of each column's largest share. Counts 30 and
  // 10 give shares 0.75 and 0.25, so 75.
  matlab.append("foldClassHist = foldClassHist';\n");
  matlab.append("t1 = sum(foldClassHist);\n");
  matlab.append("foldClassHist = 1/t1(1) *foldClassHist;\n");
  matlab.append("avrg_rand_hit = 100 * mean(max(foldClassHist));");

  matlab.append(outputMatlabProgram(learner.getClass().getName(),
									xVec, numFolds));
	FileOutputStream outFileMatlab =
	  new FileOutputStream(XActiveEvaluation.getLastOutFileName() + ".m");
	try {
	  outFileMatlab.write (matlab.toString().getBytes());
	} finally {
	  outFileMatlab.close();
	}
	// Only the text report is returned; the MATLAB script exists only in the .m file.
	return evalStrings.toString();
  }

  private static String outputMatlabProgram(String className, FastVector xVec,
											int numFolds){
	// The generated code relies on the query_N arrays and avrg_rand_hit being defined earlier in
	// the same script.
	StringBuffer text = new StringBuffer();

	// avrage the results
	text.append("\n\n");
	Enumeration indxEnum = xVec.elements();
	while(indxEnum.hasMoreElements()){
	  Integer x = (Integer)indxEnum.nextElement();
	  text.append("query_" + x.intValue() + "_avg = mean(query_" + x.intValue() + ");\n");
	  // The standard error divides by sqrt(numFolds) whatever the number of runs filling the
	  // column.
	  text.append("query_" + x.intValue() + "_sd = (std(query_" + x.intValue() + ") / sqrt(" + numFolds + "));\n");
	}

	// now make the vectors
	text.append("\nX_vector = [\n");
	indxEnum = xVec.elements();
	while(indxEnum.hasMoreElements()){
	  Integer x = (Integer)indxEnum.nextElement();
	  text.append("\t" + x.intValue() + " \n");
	}
	text.append("];\n");

	// avg_vec and sd_vec follow the same xVec order as X_vector, so the three line up point by
	// point.
	text.append("avg_vec = [\n");
	indxEnum = xVec.elements();
	while(indxEnum.hasMoreElements()){
	  Integer x = (Integer)indxEnum.nextElement();
	  text.append("\tquery_" + x.intValue() + "_avg \n");
	}
	text.append("];\n");

	text.append("sd_vec = [\n");
	indxEnum = xVec.elements();
	while(indxEnum.hasMoreElements()){
	  Integer x = (Integer)indxEnum.nextElement();
	  text.append("\tquery_" + x.intValue() + "_sd \n");
	}
	text.append("];\n");

	// plot it
	text.append("figure(1);\n");

	text.append("errorbar(X_vector, avg_vec, sd_vec);\n");
	text.append("hold on;\n");
    // add tthe random vector
    text.append("rand_y = avrg_rand_hit * ones(1," ).append(xVec.size()).append(");\n");
    text.append("plot(X_vector,rand_y,'--r');\n");

	text.append("title('" + className + "');\n");
	text.append("xlabel('size of training set');\n" +
				"ylabel('pct on testing set');\n");
	text.append("axis auto;\n");
	text.append("hold on;\n");
	return text.toString();
  }

  /**
   * Takes one run as a vector of per-query fold-accuracy vectors; the fold count is read from
   * element 2, so at least three entries are needed, and empty query vectors are skipped.
   */
  public static void Plot(FastVector oneRunResult, String suffix)
  throws Exception{
	StringBuffer matlab = new StringBuffer();

	int foldCount = 0;
	int queryCount = 0;
	FastVector xVec = new FastVector();
	FastVector oneQueryResult =
	  (FastVector)oneRunResult.elementAt(2);
	int numFolds = oneQueryResult.size();
	int numQueries = oneRunResult.size();

	FastVector [] totalFoldResults = new FastVector[numFolds];
	for(foldCount = 0; foldCount < numFolds; foldCount++){
	  totalFoldResults[foldCount] = new FastVector();
	}

	for(queryCount=0; queryCount < numQueries; queryCount++){

	  oneQueryResult = (FastVector)oneRunResult.elementAt(queryCount);

	  if( oneQueryResult.size() == 0){
		continue;
	  } else {
		xVec.addElement(new Integer(queryCount));
		matlab.append("query_" + queryCount + " = [\n");

		Enumeration doubleEnum = oneQueryResult.elements();
		foldCount = 0;
		while( doubleEnum.hasMoreElements() ){
		  Double d = (Double)doubleEnum.nextElement();
		  matlab.append(""+Utils.doubleToString(d.doubleValue(), 10, 4) + "\n");
		  totalFoldResults[foldCount].addElement(new Double(d.doubleValue()));
		  foldCount++;
		}
		matlab.append(" ];\n");
	  }
	}

	for(foldCount = 0; foldCount < numFolds; foldCount++){
	  matlab.append("fold_0_" + foldCount + "= [\n");

	  // append the results
	  Enumeration doubleEnum = totalFoldResults[foldCount].elements();
	  while( doubleEnum.hasMoreElements() ){
		Double d = (Double)doubleEnum.nextElement();
		matlab.append(""+Utils.doubleToString(d.doubleValue(), 10, 4) + "\n");
	  }
	  matlab.append(" ];\n");
	}

	matlab.append(outputMatlabProgram("selfTest", xVec, numFolds));
	// The suffix is appended to the last output file name, so different suffixes give separate
	// scripts.
	FileOutputStream outFileMatlab =
	  new FileOutputStream(
	    XActiveEvaluation.getLastOutFileName() + "_" + suffix + ".m");
	try {
	  outFileMatlab.write (matlab.toString().getBytes());
	} finally {
	  outFileMatlab.close();
	}
  }

}
