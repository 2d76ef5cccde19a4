/*
 * Holds alpha, pivot, rotation, scale and translation values for one view and draws them by
 * installing itself as that view's animation. A zero duration with fill-after keeps the result of
 * applyTransformation applied on every draw. wrap keeps one instance per view in a weak map. Each
 * transform setter follows the same order: record the view's current transformed bounds in
 * originalBounds, store the new value, then invalidate the parent over the union of the old and
 * new bounds. buildMatrix is shared by that bounds calculation and by drawing, so the invalidated
 * area and the drawn result come from the same transform.
 */
package com.calldorado.android.ui.wic.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Applies alpha, pivot, rotation, scale and translation to a view through a
 * zero-length animation that is kept after it ends.
 */
public final class ViewTransformAnimation extends Animation {
	/**
	 * True when the platform SDK level, parsed from the string form of Build.VERSION.SDK, is below
	 * 11.
	 */
	public static final boolean PRE_HONEYCOMB = Integer
			.valueOf(Build.VERSION.SDK).intValue() < 11;

	/**
	 * Keys are weak, so an entry goes away once its view is collected. The value reaches the view
	 * only through viewRef, so the value does not keep its own key alive.
	 */
	private static final WeakHashMap<View, ViewTransformAnimation> animatorsByView = new WeakHashMap();
	private final Camera camera = new Camera();
	/**
	 * Held weakly; every accessor does nothing, or returns 0, once the view has been collected.
	 */
	private final WeakReference<View> viewRef;
	private float alpha = 1.0F;

	private float pivotX;

	private float pivotY;

	private float rotationZ;

	private float rotationX;

	private float rotationY;

	private float scaleX = 1.0F;

	private float scaleY = 1.0F;

	private float translationX;

	private float translationY;

	/**
	 * Parent-space bounds under the transform as it was before the latest change. invalidateParent
	 * joins them with the new bounds so the area the view leaves is redrawn too.
	 */
	private final RectF originalBounds = new RectF();
	/**
	 * Scratch rectangle for the new bounds, reused so invalidation does not allocate.
	 */
	private final RectF tempBounds = new RectF();
	/**
	 * Scratch matrix for computeBounds; it is reset before each use.
	 */
	private final Matrix matrix = new Matrix();

	/**
	 * Until a pivot setter runs, buildMatrix uses the view's centre, recomputed from the current
	 * size on each call. Once it is set, the stored pivotX and pivotY are used for both axes.
	 */
	private boolean pivotSet;

	/**
	 * Returns the cached instance only while it is still the view's current animation. If the
	 * view's animation was replaced or cleared, a new instance is created and installed, and it
	 * starts again from identity values (alpha 1, scale 1, everything else 0).
	 */
	public static ViewTransformAnimation wrap(View view) {
		ViewTransformAnimation animation = (ViewTransformAnimation) animatorsByView
				.get(view);
		if ((animation == null) || (animation != view.getAnimation())) {
			animation = new ViewTransformAnimation(view);

			animatorsByView.put(view, animation);
		}

		return animation;
	}

	/**
	 * A duration of zero finishes the animation at once, and fill-after keeps its final
	 * transformation applied afterwards. Together they make the stored values act as a lasting
	 * transform.
	 */
	private ViewTransformAnimation(View view) {
		setDuration(0L);

		setFillAfter(true);

		view.setAnimation(this);

		this.viewRef = new WeakReference(view);
	}

	public final float getAlpha() {
		return this.alpha;
	}

	public final void setAlpha(float alpha) {
		// Alpha does not change the bounds, so only the view itself is invalidated, not a region
		// of the parent.
		if (this.alpha != alpha) {
			this.alpha = alpha;

			View view = (View) this.viewRef.get();
			if (view != null) {
				view.invalidate();
			}
		}
	}

	public final float getPivotX() {
		return this.pivotX;
	}

	public final void setPivotX(float pivotX) {
		// The !pivotSet test lets the first call take effect even when the value equals the stored
		// 0, because until then the pivot in use was the centre. Example: for a 100-pixel-wide
		// view, setPivotX(0) moves the pivot from 50 to 0. This also marks pivotY as set, so the Y
		// pivot jumps from height/2 to the stored pivotY.
		if ((!this.pivotSet) || (this.pivotX != pivotX)) {
			View view = (View) this.viewRef.get();
			if (view != null) {
				computeBounds(this.originalBounds, view);
			}

			this.pivotSet = true;

			this.pivotX = pivotX;

			invalidateParent();
		}
	}

	public final float getPivotY() {
		return this.pivotY;
	}

	public final void setPivotY(float pivotY) {
		// Same rule as setPivotX. It also switches the X pivot from the centre to the stored
		// pivotX, which is 0 unless it was set.
		if ((!this.pivotSet) || (this.pivotY != pivotY)) {
			View view = (View) this.viewRef.get();
			if (view != null) {
				computeBounds(this.originalBounds, view);
			}

			this.pivotSet = true;

			this.pivotY = pivotY;

			invalidateParent();
		}
	}

	public final float getRotationZ() {
		return this.rotationZ;
	}

	public final void setRotationZ(float rotationZ) {
		if (this.rotationZ != rotationZ) {
			// The bounds are captured before the field changes so that originalBounds describes
			// the old rotation. invalidateParent then computes the new bounds after the field has
			// changed.
			View view = (View) this.viewRef.get();
			if (view != null) {
				computeBounds(this.originalBounds, view);
			}

			this.rotationZ = rotationZ;

			invalidateParent();
		}
	}

	public final float getRotationX() {
		return this.rotationX;
	}

	public final void setRotationX(float rotationX) {
		if (this.rotationX != rotationX) {
			View view = (View) this.viewRef.get();
			if (view != null) {
				computeBounds(this.originalBounds, view);
			}

			this.rotationX = rotationX;

			invalidateParent();
		}
	}

	public final float getRotationY() {
		return this.rotationY;
	}

	public final void setRotationY(float rotationY) {
		if (this.rotationY != rotationY) {
			View view = (View) this.viewRef.get();
			if (view != null) {
				computeBounds(this.originalBounds, view);
			}

			this.rotationY = rotationY;

			invalidateParent();
		}
	}

	public final float getScaleX() {
		return this.scaleX;
	}

	public final void setScaleX(float scaleX) {
		if (this.scaleX != scaleX) {
			View view = (View) this.viewRef.get();
			if (view != null) {
				computeBounds(this.originalBounds, view);
			}

			this.scaleX = scaleX;

			invalidateParent();
		}
	}

	public final float getScaleY() {
		return this.scaleY;
	}

	public final void setScaleY(float scaleY) {
		if (this.scaleY != scaleY) {
			View view = (View) this.viewRef.get();
			if (view != null) {
				computeBounds(this.originalBounds, view);
			}

			this.scaleY = scaleY;

			invalidateParent();
		}
	}

	public final int getScrollX() {
		View view = (View) this.viewRef.get();
		if (view == null) {
			return 0;
		}

		return view.getScrollX();
	}

	/**
	 * Scrolling goes straight to the view's own scroll offset and is not part of the stored
	 * transform or the matrix.
	 */
	public final void setScrollX(int scrollX) {
		View view = (View) this.viewRef.get();
		if (view != null) {
			view.scrollTo(scrollX, view.getScrollY());
		}
	}

	public final int getScrollY() {
		View view = (View) this.viewRef.get();
		if (view == null) {
			return 0;
		}

		return view.getScrollY();
	}

	public final void setScrollY(int scrollY) {
		View view = (View) this.viewRef.get();
		if (view != null) {
			view.scrollTo(view.getScrollX(), scrollY);
		}
	}

	public final float getTranslationX() {
		return this.translationX;
	}

	public final void setTranslationX(float translationX) {
		if (this.translationX != translationX) {
			View view = (View) this.viewRef.get();
			if (view != null) {
				computeBounds(this.originalBounds, view);
			}

			this.translationX = translationX;

			invalidateParent();
		}
	}

	public final float getTranslationY() {
		return this.translationY;
	}

	public final void setTranslationY(float translationY) {
		if (this.translationY != translationY) {
			View view = (View) this.viewRef.get();
			if (view != null) {
				computeBounds(this.originalBounds, view);
			}

			this.translationY = translationY;

			invalidateParent();
		}
	}

	/**
	 * Layout left plus translationX; scale and rotation are not taken into account.
	 */
	public final float getX() {
		View view = (View) this.viewRef.get();
		if (view == null) {
			return 0.0F;
		}

		return view.getLeft() + this.translationX;
	}

	public final void setX(float x) {
		View view = (View) this.viewRef.get();
		// Converts an absolute x into a translation from the layout left. Example: left 40 and
		// setX(100) give translationX 60.
		if (view != null)
			setTranslationX(x - view.getLeft());
	}

	public final float getY() {
		View view = (View) this.viewRef.get();
		if (view == null) {
			return 0.0F;
		}

		return view.getTop() + this.translationY;
	}

	public final void setY(float y) {
		View view = (View) this.viewRef.get();
		// Example: top 20 and setY(5) give translationY -15.
		if (view != null)
			setTranslationY(y - view.getTop());
	}

	// Invalidates the union of the old and the new transformed bounds in the parent.
	private void invalidateParent() {
		View view = (View) this.viewRef.get();
		if ((view == null) || (view.getParent() == null)) {
			return;
		}

		// Nothing is invalidated when there is no parent or the view has been collected.
		RectF bounds = this.tempBounds;

		computeBounds(bounds, view);
		bounds.union(this.originalBounds);

		((View) view.getParent()).invalidate(
				(int) Math.floor(bounds.left), (int) Math
						.floor(bounds.top), (int) Math
						.ceil(bounds.right), (int) Math
						.ceil(bounds.bottom));
	}

	/**
	 * Maps the local rectangle (0, 0, width, height) through the current transform, then offsets
	 * it by the layout left/top to get parent coordinates.
	 */
	private void computeBounds(RectF bounds, View view) {
		bounds.set(0.0F, 0.0F, view.getWidth(), view.getHeight());

		Matrix matrix = this.matrix;

		matrix.reset();

		buildMatrix(matrix, view);

		matrix.mapRect(bounds);

		bounds.offset(view.getLeft(), view.getTop());
		// Normalize the rectangle when the transform flipped it.
		float swap;
		if (bounds.right < bounds.left) {
			swap = bounds.right;
			bounds.right = bounds.left;
			bounds.left = swap;
		}
		if (bounds.bottom < bounds.top) {
			swap = bounds.top;
			bounds.top = bounds.bottom;
			bounds.bottom = swap;
		}
	}

	/**
	 * Camera rotations turn about the origin, so the camera matrix is wrapped in a translate to
	 * -pivot and back to the pivot. Camera.rotateZ receives -rotationZ, so rotationZ's sign is the
	 * opposite of the camera's. Translation is posted last, so it is neither rotated nor scaled.
	 */
	private void buildMatrix(Matrix matrix, View view) {
		float width = view.getWidth();
		float height = view.getHeight();
		float centerX = this.pivotSet ? this.pivotX : width / 2.0F;

		float centerY = this.pivotSet ? this.pivotY : height / 2.0F;

		float rotationX = this.rotationX;
		float rotationY = this.rotationY;
		float rotationZ = this.rotationZ;

		if ((rotationX != 0.0F) || (rotationY != 0.0F) || (rotationZ != 0.0F)) {
			Camera camera = this.camera;
			camera.save();
			camera.rotateX(rotationX);
			camera.rotateY(rotationY);
			camera.rotateZ(-rotationZ);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}

		float scaleX = this.scaleX;
		float scaleY = this.scaleY;
		if ((scaleX != 1.0F) || (scaleY != 1.0F)) {
			// postScale scales about the origin, and dx/dy then move the pivot back to where it
			// was. Example: width 100, pivot 50, scaleX 2 give dx = -(50/100)*(200-100) = -50, so
			// x 50 goes to 100 and then back to 50.
			matrix.postScale(scaleX, scaleY);
			float dx = -(centerX / width) * (scaleX * width - width);
			float dy = -(centerY / height) * (scaleY * height - height);

			matrix.postTranslate(dx, dy);
		}

		matrix.postTranslate(this.translationX, this.translationY);
	}

	/**
	 * interpolatedTime is ignored; every frame applies the same stored alpha and matrix.
	 */
	@Override
	protected final void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		View view = (View) this.viewRef.get();
		if (view != null) {
			transformation.setAlpha(this.alpha);

			buildMatrix(transformation.getMatrix(), view);
		}
	}
}
