/*
 * A custom ImageView that sizes itself from its drawable's intrinsic proportions. The constructor
 * reads XML attributes: a bit mask of fixed axes, an optional ancestor view id, and width and
 * height ratios. onMeasure first caps the available content area to a fraction of that ancestor's
 * size. It then derives the free dimension, or both dimensions, from the drawable's shape and
 * passes exact specs to ImageView. With no drawable, no fixed axis or a non-positive intrinsic
 * size, it measures with the incoming specs unchanged.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// Set height/width based on ratio of drawable to parent
public class AspectRatioImageView extends ImageView {
    private int parentViewId;
    private double widthRatio;
    private double heightRatio;
    private boolean widthFixed;
    private boolean heightFixed;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 0: fix width, bit 1: fix height
        int fixedAxis = typedArray.getInt(R.styleable.AspectRatioImageView_fixedAxis, 0);
        // A fixedAxis of 3 sets both flags. The default 0 leaves both false, so onMeasure defers
        // entirely to ImageView.
        widthFixed = (fixedAxis & 0x1) == 0x1;
        heightFixed = (fixedAxis & 0x2) == 0x2;

        // -1 is the "no ancestor" sentinel that onMeasure checks before walking the hierarchy.
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        // Both ratios default to 1, and when both are 1 the ancestor lookup is skipped even if an
        // id was given.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        //
        // Find out how big the contents want to be
        //

        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed so the ratios apply to the content area, and it is added back when
        // the exact specs are built.
        final int extraWidth = getPaddingLeft() + getPaddingRight();
        final int extraHeight = getPaddingTop() + getPaddingBottom();

        // This is the spec size minus padding, whatever the spec mode; e.g. 400 with 16 padding on
        // each side gives 368.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;

        // Adjust maxWidth and maxHeight based on position of this view w.r.t. parentView
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // See if parent view with id exists
            ViewParent v = this.getParent();
            // Walks up the parents until a view with the configured id is found; only that first
            // match is used, because of the break.
            while (v != null) {
                View parentView = (View)v;
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    // See if parent has resolved its width/height
                    if (params != null) {
                        // An explicit positive layout size is preferred; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead. E.g. a
                        // width of 600, widthRatio 0.5 and 32 padding give 268.
                        double w = (params.width > 0 ? params.width : parentView.getMeasuredWidth()) * widthRatio - extraWidth;
                        double h = (params.height > 0 ? params.height : parentView.getMeasuredHeight()) * heightRatio - extraHeight;

                        // The ancestor can only shrink the bounds, never enlarge them, and
                        // non-positive results are ignored.
                        if (w > 0 && maxWidth > w)
                            maxWidth = w;
                        if (h > 0 && maxHeight > h)
                            maxHeight = h;
                    }
                    break;
                }

                v = v.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (widthFixed && heightFixed) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();

                if (w > 0 && h > 0) {
                    // With maxWidth 300, maxHeight 400 and a 100x200 drawable, wr is 3 and hr is
                    // 2. The smaller ratio 2 gives a 200x400 content box that fits both bounds.
                    final double wr = Math.abs(maxWidth / w);
                    final double hr = Math.abs(maxHeight / h);

                    final double ratio = Math.min(wr, hr);

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(ratio * w + 0.5) + extraWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(ratio * h + 0.5) + extraHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (widthFixed) {
                // The incoming width spec is kept, and the height follows maxWidth; e.g. maxWidth
                // 300 with a 400x200 drawable gives 150 plus vertical padding.
                final double w = d.getIntrinsicWidth();

                if (w > 0) {
                    final double h = d.getIntrinsicHeight();
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth * h / w) + extraHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (heightFixed) {
                // This mirrors the width case: the height spec is kept, and the width is maxHeight
                // scaled by the drawable's width-to-height proportion.
                final double h = d.getIntrinsicHeight();

                if (h > 0) {
                    final double w = d.getIntrinsicWidth();
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight * w / h) + extraWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
