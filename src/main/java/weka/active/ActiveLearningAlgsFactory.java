package weka.active;

/**
 * Class for creating ActiveLearningAlgs objects.
 *
 */
public class ActiveLearningAlgsFactory
{

    /**
     * Constant for the SIMPLE classifier.
     */
    private final static String SIMPLE = "SIMPLE";

    /**  
     * Default constructor.  It is private because this class shouldn't
     * be instantiated.
     */
    private ActiveLearningAlgsFactory() { }

    /**
     * Method for creating an ActiveLearningAlgs based on String input.
     * @param learnerName A string containing the name of the learner to be
     * created.
     * @return The ActiveLearner created.
     */
    public static ActiveLearner create (String learnerName) 
    	throws Exception {
    		
        // check classifier type
        if (learnerName.equals(SIMPLE)) {
            // The only name recognised; the match is case-sensitive. Any other name throws, and a
            // null name fails at equals.
            return new SvmSimpleInfo();
        }
        else {
        	throw new Exception("Unknown learner type: " + learnerName);
        }
    }
}
