/*
 * Extends ImageView to tint its drawable with a color chosen from a ColorStateList read from XML
 * attributes. The constructors read the tint once in init and apply it as a color filter.
 * drawableStateChanged re-applies it whenever the drawable state changes, so states such as
 * pressed can get their own color.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that applies a color-state tint taken from its attributes.
 */
public class TintableImageView extends ImageView {

  // Tint colors; null when no tint is set.
  private ColorStateList tintList;
  /**
   * SRC_IN keeps the drawable's alpha and replaces its color with the tint.
   */
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  private void applyTint() {
    if (tintList != null)
      setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
  }

  private void init(Context context, AttributeSet attrs, int defStyle) {
    try {
      if (context != null) {
        TintTypedArray typedArray
            = TintTypedArray.obtainStyledAttributes(context, attrs,
            R.styleable.TintableImageView, defStyle, 0);
        // Index 0 is tried as a resource id first so that AppCompatResources can resolve color
        // selector files. For a plain color value getResourceId returns 0, and the raw
        // ColorStateList is read instead.
        int tint = typedArray.getResourceId(0, 0);

        if (tint != 0) tintList = AppCompatResources.getColorStateList(context, tint);
        else tintList = typedArray.getColorStateList(0);
  
        typedArray.recycle();
        applyTint();
      }
    } catch (Resources.NotFoundException ex) {
      // A missing tint resource is ignored.
    }
  }

  @Override protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only stateful lists need re-tinting, because a single-color list gives the same color in
    // every state.
    if (tintList != null && tintList.isStateful()) applyTint();
  }
}
