package weka.active;

/** Interface to designate that this algorithm makes use of a RNG
 * through its seed method. This allows ensemble evaluations to be performed
 * by the tester.
 */
public interface RandomUser 
{
        /** set the seed */
        void setSeed(int seed);
}
