/*
 * Draws divider lines between RecyclerView items. getItemOffsets reserves a strip of
 * mDividerHeight pixels after each item, below it in a vertical list and to its right in a
 * horizontal one. onDraw then paints into that same strip for each attached child. The drawable
 * comes from the theme's listDivider attribute unless a drawable resource replaces it, and the
 * colour constructor adds a filled Paint drawn over the same rectangle. The skipLastItem flag,
 * read by both the offset and the drawing paths, leaves the final adapter item without a line.
 */
package com.selnovio.common.recycle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 给 列表 加水平分割线或竖直分割线
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration{

    /**
     * Single-attribute array, so obtainStyledAttributes returns the theme's list divider at index
     * 0.
     */
    private static final int [] ATTRS= new int []{android.R.attr.listDivider};

    /**
     * When true, the last adapter item gets no offset and no line, and
     * vertical-list lines are inset 42 px on each side.
     */
    private  boolean skipLastItem =true;

    /**
     * Holds RecyclerView.HORIZONTAL or RecyclerView.VERTICAL; the constructors reject any other
     * value.
     */
    private int mOrientation;//列表的方向

    private Drawable mDivider;//分割线的Drawable

    /**
     * Thickness in pixels of both the reserved offset and the drawn line; it stays 2 unless a
     * constructor replaces it.
     */
    private int mDividerHeight =2;//分割线的高度

    /**
     * Null unless the colour constructor creates it; when set, a solid rectangle is drawn after
     * any drawable.
     */
    private Paint mPaint;

    public RecycleViewDivider(Context context, int orientation){
        if(orientation!= RecyclerView.HORIZONTAL && orientation!= RecyclerView.VERTICAL){
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        mOrientation=orientation;
        // The TypedArray is recycled as soon as the drawable is read; mDivider can be null when
        // the theme defines no list divider, which both draw methods check.
        final TypedArray a=context.obtainStyledAttributes(ATTRS);
        mDivider=a.getDrawable(0);
        a.recycle();
    }

    /**
     * Same as the two-argument constructor, but sets skipLastItem first; the other constructors
     * chain to the two-argument one and keep the default of true.
     */
    public RecycleViewDivider(Context context, int orientation,boolean skipLastItem){
        this.skipLastItem=skipLastItem;
        if(orientation!= RecyclerView.HORIZONTAL && orientation!= RecyclerView.VERTICAL){
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        mOrientation=orientation;
        final TypedArray a=context.obtainStyledAttributes(ATTRS);
        mDivider=a.getDrawable(0);
        a.recycle();
    }

    public RecycleViewDivider(Context context, int orientation, int drawableId){
        this(context,orientation);
        // Replaces the theme drawable loaded by the chained constructor.
        mDivider =ContextCompat.getDrawable(context,drawableId);
        // Thickness follows the drawable; getIntrinsicHeight returns -1 for a drawable that has no
        // intrinsic size, in which case the default height is kept.
        int intrinsicHeight=mDivider.getIntrinsicHeight();
        if(intrinsicHeight>=0) mDividerHeight=intrinsicHeight;
    }

    /**
     * Sets an explicit thickness and a fill Paint; the theme drawable, if any, is still drawn
     * first and the colour rectangle is painted over it.
     */
    public RecycleViewDivider(Context context, int orientation, int dividerHeight, int dividerColor){
        this(context,orientation);
        mDividerHeight=dividerHeight;
        mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(dividerColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if(mOrientation== RecyclerView.VERTICAL){
            outRect.set(0,0,0,mDividerHeight);
        }else{
            outRect.set(0,0,mDividerHeight,0);
        }

        // Layout position is compared with the state's item count, e.g. with 5 items the view at
        // position 4 gets an all-zero rect.
        int itemCount = state.getItemCount();
        int position = parent.getChildLayoutPosition(view);
        // All offsets of the last item are cleared.
        if (skipLastItem && position == itemCount-1){
            outRect.right = 0;
            outRect.bottom = 0;
            outRect.top = 0; //最后一个item 的下分割线高度是0
        }


    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // A vertical list needs horizontal lines and a horizontal list needs vertical ones, hence
        // the crossed method names.
        if(mOrientation== RecyclerView.VERTICAL){
            drawHorizontal(c,parent);
        }else{
            drawVertical(c,parent);
        }
    }

    /**
     * 画水平分割线，即每个item下方有分割线（竖直列表用）
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {

        final int left = parent.getPaddingLeft();
        // Lines span the list's width inside its left and right padding.
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childSize = parent.getChildCount();
        // Skips the last adapter item when the flag is set.
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            if (skipLastItem && isLastItem(parent, child)) continue;
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts just past the child's bottom margin, filling the strip that
            // getItemOffsets reserved.
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + mDividerHeight;
            // With skipLastItem set, the drawable is inset 42 px from each side, e.g. no padding
            // and a width of 1080 gives bounds 42 to 1038; the Paint rectangle below keeps the
            // full width.
            if (skipLastItem){
                //画出分割线
                if (mDivider != null){
                    mDivider.setBounds(left+42, top, right-42, bottom);
                    mDivider.draw(canvas);
                }
            }else {
                if (mDivider != null){
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(canvas);
                }

            }
            //画出距离
            if(null!=mPaint)
                canvas.drawRect(left,top,right,bottom,mPaint);

        }


    }

    /**
     * 画竖直分割线，即每个item右侧有分割线（水平列表用）
     */
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();

        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            if (skipLastItem && isLastItem(parent, child)) continue;
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // No inset is applied here, whatever skipLastItem is.
            final int left = child.getRight() + layoutParams.rightMargin;
            final int right = left + mDividerHeight;
            if (mDivider != null){
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }

            //画出距离，同水平
            if (null != mPaint)
                canvas.drawRect(left, top, right, bottom, mPaint);
        }
    }

    /**
     * Compares against the adapter count, not the child count, so only the true final item matches
     * rather than the last visible child; with no adapter nothing matches.
     */
    private boolean isLastItem(RecyclerView parent, View child) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        return adapter != null && parent.getChildLayoutPosition(child) == adapter.getItemCount() - 1;
    }

}
