// Stand-in for the Sensey library (com.github.nisrulz.sensey), which no registry serves.
// Holds the listener interface of the Movement gestures; Sensey keeps the registered ones.
package com.github.nisrulz.sensey;

public class MovementDetector
{
    public interface MovementListener
    {
        void onMovement();

        void onStationary();
    }
}
