package com.zalralor.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * A Gallery whose covers turn away from the centre: the selected cover faces the viewer, the
 * others are rotated around their vertical axis and pushed back, by up to MAX_ROTATION degrees.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery implements CoverAdapterView<SpinnerAdapter> {
	public static final String TAG = CoverFlow.class.getName();

	private static final int MAX_ROTATION = 60;
	/** How far back the outermost covers are pushed, in camera units. */
	private static final float MAX_DEPTH = 120f;

	private Camera camera = new Camera();

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, Gallery never calls getChildStaticTransformation and the covers are drawn
		// flat.
		setStaticTransformationsEnabled(true);
	}

	public void setOnItemClickListener(final CoverAdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(CoverFlow.this, view, position, id);
			}
		});
	}

	public void setOnItemSelectedListener(final CoverAdapterView.OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(CoverFlow.this, view, position, id);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(CoverFlow.this);
			}
		});
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = getWidth() / 2;
		int childCenter = child.getLeft() + child.getWidth() / 2;
		// At least 1, so a child that has not been measured yet (width 0) does not cause a
		// division by zero.
		int childWidth = Math.max(child.getWidth(), 1);

		// -1..1: how far the cover's centre is from the gallery's centre, in cover widths.
		float offset = Math.max(-1f, Math.min(1f, (float) (center - childCenter) / childWidth));

		// Resets whatever an earlier child left in the Transformation before the new matrix is
		// written.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		// save and restore return the shared camera to its untransformed state for the next child.
		camera.save();
		// Example: a 200 px cover whose centre is 100 px left of the gallery's centre gives offset
		// 0.5, so it turns 30 degrees and is pushed back 60 units.
		camera.translate(0, 0, MAX_DEPTH * Math.abs(offset));
		camera.rotateY(offset * MAX_ROTATION);
		camera.getMatrix(matrix);
		camera.restore();
		// Moves the pivot to the cover's centre. Otherwise the rotation and depth act around its
		// top-left corner.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
