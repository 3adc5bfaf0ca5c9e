// Stand-in for the Sensey library (com.github.nisrulz.sensey), which no registry serves.
// Holds the listener interface of the Shake gestures; Sensey keeps the registered ones.
package com.github.nisrulz.sensey;

public class ShakeDetector
{
    public interface ShakeListener
    {
        void onShakeDetected();

        void onShakeStopped();
    }
}
