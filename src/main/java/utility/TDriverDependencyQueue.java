package utility;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import utility.security.TPasswordService;

public class TDriverDependencyQueue
{
    Hashtable hashQueuedUpdates = new Hashtable();  
    long nextSequence = 0;
    
    public class TDriverDependencyQueueObj
    {
        String QueueID = "";
        String DependencyID = "";
        long TimeAdded = new Date().getTime();
        long Sequence = nextSequence++;
        
        public TDriverDependencyQueueObj(String queueID, String dependencyID)
        {
            QueueID = queueID;
            DependencyID = dependencyID;
        }
    }
    
    /*
    *   Adds a new update request to the queue
    *   queueID is returned. QueueID must be saved and used later
    *       to remove entry from queue.
    */
    synchronized public String addToQueue(String dependencyID)
    {
        String queueID = TPasswordService.generateSalt(4).toUpperCase();
        
        TDriverDependencyQueueObj queueObj = new TDriverDependencyQueueObj(queueID, dependencyID);
        hashQueuedUpdates.put(queueID, queueObj);
            
        return queueID;
    }
    
    /*
    *   Removes an update from the queue
    */
    synchronized public void removeFromQueue(String queueID)
    {
        if (hashQueuedUpdates.containsKey(queueID))
        {
            hashQueuedUpdates.remove(queueID);
        }
    }
    
    /*
    *   Counts prior running updates
    */
    synchronized public int countPriorRunningUpdates(String queueID)
    {
        int priorJobs = 0;
        
        if (hashQueuedUpdates.containsKey(queueID))
        {
            // Locate record in hashtable that called this function
            TDriverDependencyQueueObj queueObjCalling = (TDriverDependencyQueueObj) hashQueuedUpdates.get(queueID);
            
            // Scan through for any calls that match the same DependencyID. 
            // If matches are found, then queueID with the earliest entry time wins
            Enumeration enumList = hashQueuedUpdates.keys();
            while (enumList.hasMoreElements())
            {
                String enumKey = (String) enumList.nextElement();
                TDriverDependencyQueueObj queueObjEnum = (TDriverDependencyQueueObj) hashQueuedUpdates.get(enumKey);
                if (queueObjCalling.DependencyID.equals(queueObjEnum.DependencyID))
                {
                    if (queueObjEnum.TimeAdded < queueObjCalling.TimeAdded
                            || (queueObjEnum.TimeAdded == queueObjCalling.TimeAdded && queueObjEnum.Sequence < queueObjCalling.Sequence))
                    {
                        priorJobs += 1;
                    }
                }
            }
        }
        return priorJobs;
    }
}
