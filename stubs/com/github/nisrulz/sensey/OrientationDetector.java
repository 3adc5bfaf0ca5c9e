// Stand-in for the Sensey library (com.github.nisrulz.sensey), which no registry serves.
// Holds the listener interface of the Orientation gestures; Sensey keeps the registered ones.
package com.github.nisrulz.sensey;

public class OrientationDetector
{
    public interface OrientationListener
    {
        void onTopSideUp();

        void onBottomSideUp();

        void onRightSideUp();

        void onLeftSideUp();
    }
}
