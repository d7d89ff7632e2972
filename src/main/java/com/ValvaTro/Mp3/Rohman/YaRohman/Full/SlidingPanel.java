/*
 * Builds a LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation resource when constructed. It also holds a listener that sets the view to GONE when an
 * animation it listens to ends, and a parcelable state class that carries one visibility integer
 * through a Parcel.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A layout with a fade animation and a listener that hides the panel when an animation ends.
 */
public class SlidingPanel extends LinearLayout {

  /** The animation duration in ms. */
  private int animationDuration = 300;

  private boolean isHidden = false;

  // How we animate the view.
  private Animation animation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Reads index 0 of the SlidingPanel styleable and falls back to 300 ms when the attribute is
    // absent. The typed array is recycled once it has been read.
    TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    animationDuration = styledAttributes.getInt(0, 300);
    styledAttributes.recycle();

    animation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  /**
   * When registered on an animation, this listener hides the panel and removes it from layout at
   * the end of each run; the start and repeat callbacks do nothing.
   */
  Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override public void onAnimationEnd(Animation animation) {
      setVisibility(View.GONE);
    }

    @Override public void onAnimationRepeat(Animation animation) { }
    @Override public void onAnimationStart(Animation animation) { }
  };

  static class SavedState extends BaseSavedState {
    int visibility;

    /**
     * The parent state is read first and visibility after it, which matches the order
     * writeToParcel writes them. Reordering either method would misread the parcel.
     */
    private SavedState(Parcel in) {
      super(in);
      visibility = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(visibility);
    }

    /**
     * Android rebuilds Parcelable objects through this static CREATOR field; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<SavedState> CREATOR
        = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
