package utility;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TDriverDependencyQueueTest
{
    @Test
    void ofTwoUpdatesOfOneDependencyAddedTogetherTheSecondWaitsForTheFirst()
    {
        TDriverDependencyQueue queue = new TDriverDependencyQueue();
        String first = queue.addToQueue("DriverID=Stores");
        String second = queue.addToQueue("DriverID=Stores");
        assertEquals(0, queue.countPriorRunningUpdates(first));
        assertEquals(1, queue.countPriorRunningUpdates(second));
        queue.removeFromQueue(first);
        assertEquals(0, queue.countPriorRunningUpdates(second));
    }
}
