/*
 * Turns flings into four swipe callbacks. A horizontal swipe needs vertical drift of at most 250
 * px, more than 120 px of travel and a speed above 200; vertical swipes use the same limits with
 * the axes swapped. Horizontal is checked first. The listener's return value tells the detector
 * whether the event was consumed.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
{
    private final SwipeListener listener;

    public interface SwipeListener {
        boolean onSwipeLeft();
        boolean onSwipeRight();
        boolean onSwipeUp();
        boolean onSwipeDown();
    }

    public SwipeGestureListener(SwipeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        try {
            // E.g. a fling from (300,500) to (100,520) with velocityX -800 has a drift of 20 and
            // travel of 200, so it calls onSwipeLeft.
            if (Math.abs(e1.getY() - e2.getY()) <= 250) {
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    return listener.onSwipeLeft();
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    return listener.onSwipeRight();
                }
            }
            if (Math.abs(e1.getX() - e2.getX()) <= 250) {
                if (e1.getY() - e2.getY() > 120 && Math.abs(velocityY) > 200) {
                    return listener.onSwipeUp();

                } else if (e2.getY() - e1.getY() > 120 && Math.abs(velocityY) > 200) {
                    return listener.onSwipeDown();
                }
            }
        } catch (Exception e) {
            // nothing
        }
        // Any exception, such as a null start event, also ends with false.
        return false;
    }
}
