package weka.clusterers;

import java.util.Enumeration;
import java.util.Random;

import weka.classifiers.libsvm.SvmLibPair;
import weka.classifiers.libsvm.svm;
import weka.classifiers.libsvm.svm_node;
import weka.classifiers.libsvm.svm_parameter;
import weka.core.DataContainer;
import weka.core.FastVector;
import weka.core.InstanceContainer;
import weka.core.Utils;

/** Implements an SVM-based distance FarthestFirst sampler
 * using libsvm.
 */

public class FarthestKernelSampler {

  /**
   * Points already chosen; candidate distances are measured to this set.
   */
  private FastVector m_sampled = null;
  /**
   * Candidates not yet chosen.
   */
  private FastVector m_toSampleFrom = null;

  /**
   * If initial is given, it must be a FastVector of containers. Its entries are added to m_sampled
   * without being removed from the candidates. Otherwise one candidate is moved over, so an empty
   * enumeration throws.
   */
  public void start(Enumeration instEnum,
		    Random rndm,
		    Object initial)
    throws Exception {

    // allocating new memory for m_sampled and m_toSampleFrom
    m_sampled = new FastVector();
    m_toSampleFrom = new FastVector();

    // copying all of the instances to m_toSampleFrom
    while (instEnum.hasMoreElements())
      m_toSampleFrom.addElement((InstanceContainer)
				                instEnum.nextElement());

    // initializing m_sampled
    // if initial is not null, we got an initialization from the user/
    if (initial != null) {
      FastVector initialSampled = (FastVector)initial;
      Enumeration initEnum = initialSampled.elements();
      while (initEnum.hasMoreElements())
	m_sampled.addElement((InstanceContainer)
			                  initEnum.nextElement());
    }

    else { // if we get a random object we will randmoly pick one instance more
      if (rndm != null) {
	      // ceil((n-1)*r) with r in [0,1) gives 0..n-1. Example: n=5 and r=0.3 give 2. Index 0
	      // comes only when r is exactly 0.
	      int first = (int)Math.ceil((m_toSampleFrom.size()-1) * rndm.nextDouble());
	      m_sampled.addElement((InstanceContainer)
			                    m_toSampleFrom.elementAt(first));
	      m_toSampleFrom.removeElementAt(first);
      }
      else { // user didn't choose initial points, no random mode - add the first instance
	       m_sampled.addElement((InstanceContainer)
			                        m_toSampleFrom.elementAt(0));
	       m_toSampleFrom.removeElementAt(0);
      }
    }
  }

  /** return the next instance, which is far apart from the given set
   * of points (start, initial, etc.).
   */
  public InstanceContainer next(svm_parameter kernelParams)
    throws Exception {

    // Farthest-first step: the candidate whose nearest sampled point is farthest moves to
    // m_sampled. Ties keep the earlier candidate. An empty pool leaves -1, and elementAt throws.
    int farthestIndx = -1;
    int size = m_toSampleFrom.size();

    double maxDist = - Double.MAX_VALUE;
    InstanceContainer farthestIns = null;

    for (int i = 0; i < size; i++) {
      // for each instance of the to sample we check how far it is from
      // the other instances sampled. We save the tightest distance as a
      // sample of distance to this instnace.
      // After calculating all of the distances, we save the largest distance
      // and return the appropriate slice of the data

      InstanceContainer ins = (InstanceContainer)m_toSampleFrom.elementAt(i);
      double currDist = distFromSet(ins, m_sampled, kernelParams);
      if (Utils.gr(currDist, maxDist)) {
	      maxDist = currDist;
	      farthestIndx = i;
      }
    }

    farthestIns = (InstanceContainer)m_toSampleFrom.elementAt(farthestIndx);

    m_toSampleFrom.removeElementAt(farthestIndx);
    m_sampled.addElement(farthestIns);

    return farthestIns;
  }

  /**
   * Just as in next, but generating a distribution while taking spread into
   * account
   */
  public double[] nextDistribution(svm_parameter kernelParams,
				   DataContainer pool,
				   FastVector initSample)
    throws Exception {

    // The default scaling is 100.
    return nextDistribution(kernelParams, pool, initSample, 100);
  }

  /**
   * Just as in next, but generating a distribution while taking spread into
   * account
   */
  public double[] nextDistribution(svm_parameter kernelParams,
				   DataContainer pool,
				   FastVector initSample,
				   double scaling)
    throws Exception {

    // Pool points far from initSample get more weight: p is proportional to exp(-scaling*(1-d)),
    // with d the distance rescaled to 0..1. Example: distances 2, 4, 6 give d of 0, 0.5, 1 and
    // weights e^-100, e^-50, 1, so nearly all mass goes to the farthest.
    int size = pool.size();
    double lowestDist = Double.MAX_VALUE;
    double highestDist = - Double.MAX_VALUE;
    double[] prob = new double[size];

    // The higher the range of the distances, the more the
    // distribution becomes distinct.
    // This is achieved by scaling probabilities this way:
    // we will first scale the distances to the 0..1 scale -
    // 0 being the min dist and 1 being the max.
    // And then we calc (1-dist) and multiply it by the dist range
    // (=scaling) in order to create a more contrasting/smooth prob.
    // distribution.
    // when morning comes, we handle all of the exceptions, where
    // some distances can be below 0 or above 1.
    // TODO: make scaling a class property, instead of a default
    // scaling=100
    System.out.println("kfar dist");
    int i;
    for (i = 0; i < size; i++){
      // for each instance of the to sample we check how far it is from
      // the other instances sampled. We save the tightest distance as a
      // sample of distance to this instnace.
      // After calculating all of the distances, we save the largest distance
      // and return the appropriate slice of the data

      InstanceContainer ins = pool.getInstance(i);
      double currDist = distFromSet(ins, initSample, kernelParams);

      prob[i] = currDist;

      if (Utils.sm(prob[i], lowestDist)) {
	      lowestDist = prob[i];
      }

      if (Utils.gr(prob[i], highestDist)) {
	      highestDist = prob[i];
      }
    }

    // scaling by the range lowestDist-highestDist and by (1-prob)
    // and standardising the dists
    for (i =0; i < size; i++){

      // lowest=highest -> all of the probs will be equal - 0.5
      if (Utils.eq(lowestDist, highestDist)) {
        // Equal distances give every point the same weight, so each ends at 1/size.
        prob[i] = 0.5;
      }
      else {
        // Actual scaling to 0..1
        prob[i] = (prob[i] - lowestDist) / (highestDist - lowestDist);

        // handling the results that are out of the 0..1 range.
        // because rounding errors can cause this...
        if (Utils.sm(prob[i], 0)) {
          prob[i] = 0;
        }
        if (Utils.gr(prob[i],1)) {
          prob[i] = 1;
        }
      }
    }

    // We do all of the following in prob non-log
    for (i = 0; i < size; i++)
      prob[i] = 1 - prob[i];

    // Scaling...
    double scale = scaling;
    for (i = 0; i < size; i++)
      prob[i] *= scale;

    // Using exp, and then dividing by the sum, for "fair" probabilities
    double sum = 0;
    for (i = 0; i < size; i++) {
      // When distances differ, the farthest term is exp(0)=1, so the sum is at least 1.
      prob[i] = Math.exp(-1 * prob[i]);
      sum += prob[i];
    }
    for (i = 0; i < size; i++) {
      prob[i] /= sum;
    }

    for (i = 0; i < size; i++) {
      if (Utils.grOrEq(prob[i],0.01))
      System.out.println("prob["+i+"]="+prob[i]);
    }

    // testing the distribution - sum=1?
    sum = 0;
    for (i = 0; i < size; i++)
      sum += prob[i];
    // An empty pool gives sum 0 and throws here.
    if (!Utils.eq(sum, 1)) {
      throw new Exception("sum probs is not 1.0 - sum=" +
			  sum + "size=" + size);
    }

    return prob;
  }

  public void end() throws Exception {
    m_sampled = null;
    m_toSampleFrom = null;
  }

  /** return a distance from instance x to a set of points (instances)
   */
  private double distFromSet(InstanceContainer ins,
			     FastVector instSet,
			     svm_parameter kernelParams)
    throws Exception {

    // An empty set returns Double.MAX_VALUE.
    double minDist = Double.MAX_VALUE;
    Enumeration setEnum = instSet.elements();

    while (setEnum.hasMoreElements()) {
      InstanceContainer setIns = (InstanceContainer)
	                                  setEnum.nextElement();
      double currDist = distance(ins, setIns, kernelParams);

      if (Utils.sm(currDist, minDist))
	      minDist = currDist;
    }

    return minDist;
  }

  /** Return distance from 2 instances.
   *  kernel = SVM Kernel that will be based for the distance
   */
  private double distance(InstanceContainer ins1,
			                    InstanceContainer ins2,
			                    svm_parameter kernelParams)
    throws Exception {

    // TODO: T(ins) caching to prevent calculating the K(ins,ins) each time
    svm_node[] x = ((SvmLibPair) ins1).getNodes();
    svm_node[] y = ((SvmLibPair) ins2).getNodes();

    // The same g_maxFix is added to both self-kernels, so the squared distance is
    // K(x,x)+K(y,y)-2K(x,y) plus 2*g_maxFix.
    double kxx = svm.kernelEval(x, x, kernelParams, false);
    kxx += svm.g_maxFix; // for making sure that the kernel diagonal is positive
    double kyy = svm.kernelEval(y, y, kernelParams, false);
    kyy += svm.g_maxFix; // for making sure that the kernel diagonal is positive
    double kxy = svm.kernelEval(x, y, kernelParams, false);

    // the squared distance is: ||L(x) - L(y)||^2 = K(x,x) + K(y,y) - 2K(x,y)
    double dist = kxx + kyy - 2 * kxy;
    // A negative squared distance makes sqrt return NaN.
    dist = Math.sqrt(dist);

    return dist;
  }

  /** We could use a regular euclidian distance to test if the previous distance
   * calculation was well done
   */
  private double noKernelDistance(InstanceContainer ins1,
			    InstanceContainer ins2)
    throws Exception {

    // Plain Euclidean distance on the same node arrays, without a kernel.
    svm_node[] x = ((SvmLibPair) ins1).getNodes();
    svm_node[] y = ((SvmLibPair) ins2).getNodes();

    double dist = SvmLibPair.distance(x, y);

    return dist;
  }
}
