// Stand-in for the Sensey library (com.github.nisrulz.sensey), which no registry serves.
// Holds the listener interface of the Flip gestures; Sensey keeps the registered ones.
package com.github.nisrulz.sensey;

public class FlipDetector
{
    public interface FlipListener
    {
        void onFaceUp();

        void onFaceDown();
    }
}
