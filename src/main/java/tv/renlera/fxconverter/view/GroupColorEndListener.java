/*
 * Animation listener that, when its animation ends, paints the last child of the subtitle view's
 * color group with the final entry of the colors array.
 */
package tv.renlera.fxconverter.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class GroupColorEndListener extends AnimatorListenerAdapter {

  final EditableSubtitleView subtitleView;

  GroupColorEndListener(EditableSubtitleView view) {
    this.subtitleView = view;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // Needs at least one child and a non-empty colors array; if either is empty, the index becomes
    // -1.
    subtitleView.groupColor.getChildAt(subtitleView.groupColor.getChildCount() - 1).setBackgroundColor(subtitleView.colors[subtitleView.colors.length -1]);

  }
}
