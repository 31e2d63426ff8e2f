package tv.renlera.fxconverter.view;

import android.view.MotionEvent;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.R;

public class GestureController {
  private int triggerDistance;
  private GestureMode currentMode;
  private SwipeDirection swipeDirection;
  private float lastX, lastY, lastSpan;

  public enum GestureMode{
    NONE, BRIGHT, VOLUME, SEEK, ZOOM, SPEED
  }

  public enum SwipeDirection {
    NONE, UP, DOWN;
  }

  public GestureController() {
    currentMode = GestureMode.NONE;
    swipeDirection = SwipeDirection.NONE;
    // Twice the dimen value, in pixels. For example, a 20 px dimen gives a 40 px trigger distance.
    triggerDistance = MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.gesture_trigger_distance) * 2;
  }

  public GestureCallback listener;

  /**
   * Reads the swipes of one touch sequence on a view of the given width. One finger moving
   * sideways seeks (UP is forward); moving up or down sets brightness on the left third, speed in
   * the middle and volume on the right third (UP is the finger going up). Two fingers zoom (UP is
   * spreading). Each trigger distance moved sends one step; lifting the fingers sends NONE.
   * Returns true while a gesture is going on.
   */
  public boolean onTouchEvent(MotionEvent event, int width) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        currentMode = GestureMode.NONE;
        lastX = event.getX();
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        if (currentMode == GestureMode.NONE && event.getPointerCount() == 2) {
          currentMode = GestureMode.ZOOM;
          lastSpan = span(event);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (currentMode == GestureMode.ZOOM) {
          if (event.getPointerCount() >= 2 && Math.abs(span(event) - lastSpan) >= triggerDistance) {
            step(span(event) > lastSpan ? SwipeDirection.UP : SwipeDirection.DOWN);
            lastSpan = span(event);
          }
          break;
        }
        float dx = event.getX() - lastX;
        float dy = event.getY() - lastY;
        if (currentMode == GestureMode.NONE) {
          if (Math.abs(dx) >= triggerDistance && Math.abs(dx) > Math.abs(dy)) {
            currentMode = GestureMode.SEEK;
          } else if (Math.abs(dy) >= triggerDistance) {
            currentMode = lastX < width / 3f ? GestureMode.BRIGHT : (lastX > width * 2 / 3f ? GestureMode.VOLUME : GestureMode.SPEED);
          }
        }
        if (currentMode == GestureMode.SEEK && Math.abs(dx) >= triggerDistance) {
          lastX = event.getX();
          step(dx > 0 ? SwipeDirection.UP : SwipeDirection.DOWN);
        } else if (currentMode != GestureMode.SEEK && currentMode != GestureMode.NONE && Math.abs(dy) >= triggerDistance) {
          lastY = event.getY();
          step(dy < 0 ? SwipeDirection.UP : SwipeDirection.DOWN);
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (currentMode != GestureMode.NONE) {
          currentMode = GestureMode.NONE;
          step(SwipeDirection.NONE);
        }
        break;
    }
    return currentMode != GestureMode.NONE;
  }

  private void step(SwipeDirection direction) {
    swipeDirection = direction;
    if (listener != null) {
      listener.onGesture(currentMode, swipeDirection);
    }
  }

  private static float span(MotionEvent event) {
    return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
  }

  public interface GestureCallback {
    void onGesture(GestureMode mode, SwipeDirection direction);
  }

}
