// Stand-in for the Sensey library (com.github.nisrulz.sensey), which no registry serves.
// Holds the listener interface of the Proximity gestures; Sensey keeps the registered ones.
package com.github.nisrulz.sensey;

public class ProximityDetector
{
    public interface ProximityListener
    {
        void onNear();

        void onFar();
    }
}
