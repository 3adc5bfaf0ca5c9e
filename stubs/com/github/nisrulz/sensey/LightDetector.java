// Stand-in for the Sensey library (com.github.nisrulz.sensey), which no registry serves.
// Holds the listener interface of the Light gestures; Sensey keeps the registered ones.
package com.github.nisrulz.sensey;

public class LightDetector
{
    public interface LightListener
    {
        void onDark();

        void onLight();
    }
}
