package tv.renlera.fxconverter.view;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.R;

public class GestureController {
  private int triggerDistance;

  public enum GestureMode{
    NONE, BRIGHT, VOLUME, SEEK, ZOOM, SPEED
  }

  public enum SwipeDirection {
    NONE, UP, DOWN;
  }

  public GestureController() {
    GestureMode currentMode = GestureMode.NONE;
    SwipeDirection swipeDirection = SwipeDirection.NONE;
    // Twice the dimen value, in pixels. For example, a 20 px dimen gives a 40 px trigger distance.
    triggerDistance = MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.gesture_trigger_distance) * 2;
  }

  public GestureCallback listener;


  public interface GestureCallback {
  }

}
