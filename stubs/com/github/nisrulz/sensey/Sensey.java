// Stand-in for the Sensey library (com.github.nisrulz.sensey), which no registry serves.
// Keeps the listeners registered for each kind of gesture; it reads no sensor. A caller fires an
// event by calling the listeners it gets from getShakeListeners() and the like.
package com.github.nisrulz.sensey;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only records listeners, with no sensor behind them: start and stop calls work whether or not
 * init ran, and the stored context is never read. A listener hears an event only when the caller
 * walks the list from getShakeListeners() or the matching getter, and Sensey has no such getters.
 * The lists are copy-on-write, so a listener may stop itself while that walk is running.
 */
public class Sensey
{
    private static final Sensey instance = new Sensey();

    private Context context;
    private final List<ShakeDetector.ShakeListener> shakeListeners = new CopyOnWriteArrayList<>();
    private final List<MovementDetector.MovementListener> movementListeners = new CopyOnWriteArrayList<>();
    private final List<OrientationDetector.OrientationListener> orientationListeners = new CopyOnWriteArrayList<>();
    private final List<ProximityDetector.ProximityListener> proximityListeners = new CopyOnWriteArrayList<>();
    private final List<LightDetector.LightListener> lightListeners = new CopyOnWriteArrayList<>();
    private final List<FlipDetector.FlipListener> flipListeners = new CopyOnWriteArrayList<>();

    public static Sensey getInstance()
    {
        return instance;
    }

    public void init(Context context)
    {
        this.context = context;
    }

    /**
     * Forgets the context and every registered listener.
     */
    public void stop()
    {
        context = null;
        shakeListeners.clear();
        movementListeners.clear();
        orientationListeners.clear();
        proximityListeners.clear();
        lightListeners.clear();
        flipListeners.clear();
    }

    public void startShakeDetection(ShakeDetector.ShakeListener listener)
    {
        shakeListeners.add(listener);
    }

    public void stopShakeDetection(ShakeDetector.ShakeListener listener)
    {
        shakeListeners.remove(listener);
    }

    public List<ShakeDetector.ShakeListener> getShakeListeners()
    {
        return shakeListeners;
    }

    public void startMovementDetection(MovementDetector.MovementListener listener)
    {
        movementListeners.add(listener);
    }

    public void stopMovementDetection(MovementDetector.MovementListener listener)
    {
        movementListeners.remove(listener);
    }

    public List<MovementDetector.MovementListener> getMovementListeners()
    {
        return movementListeners;
    }

    public void startOrientationDetection(OrientationDetector.OrientationListener listener)
    {
        orientationListeners.add(listener);
    }

    public void stopOrientationDetection(OrientationDetector.OrientationListener listener)
    {
        orientationListeners.remove(listener);
    }

    public List<OrientationDetector.OrientationListener> getOrientationListeners()
    {
        return orientationListeners;
    }

    public void startProximityDetection(ProximityDetector.ProximityListener listener)
    {
        proximityListeners.add(listener);
    }

    public void stopProximityDetection(ProximityDetector.ProximityListener listener)
    {
        proximityListeners.remove(listener);
    }

    public List<ProximityDetector.ProximityListener> getProximityListeners()
    {
        return proximityListeners;
    }

    public void startLightDetection(LightDetector.LightListener listener)
    {
        lightListeners.add(listener);
    }

    public void stopLightDetection(LightDetector.LightListener listener)
    {
        lightListeners.remove(listener);
    }

    public List<LightDetector.LightListener> getLightListeners()
    {
        return lightListeners;
    }

    public void startFlipDetection(FlipDetector.FlipListener listener)
    {
        flipListeners.add(listener);
    }

    public void stopFlipDetection(FlipDetector.FlipListener listener)
    {
        flipListeners.remove(listener);
    }

    public List<FlipDetector.FlipListener> getFlipListeners()
    {
        return flipListeners;
    }
}
