package weka.core;

/**
* DataContainer is a set of <code>InstanceContainers</code>.
* A DataContainer should know how to convert its <code>InstanceContainers</code>
* to  <code>Instances</code>.
*/

public  interface DataContainer{
     /**
      * Converting the stored containers to Instances is the implementing class's job.
      */
     public void addInstance(InstanceContainer inst) ;
     public void deleteInstance (int idx);
     public InstanceContainer getInstance(int i);
     public int size();
     public DataContainer makeEmptyCopy();
	
}
