package weka.classifiers.libsvm;

/**
 * libsvm's parameter class under this package's name, so that it goes to libsvm as it is.
 */
public class svm_parameter extends libsvm.svm_parameter {
}
