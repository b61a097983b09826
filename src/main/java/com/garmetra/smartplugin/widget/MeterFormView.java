/*
 * Draws a line chart of float readings over a grid. Two bitmaps hold the drawing: the background
 * bitmap gets the page fill, the white chart area, the grid, the axis labels and the connecting
 * lines, and a transparent bitmap on top gets the point circles. initDrawCanvas builds the
 * bitmaps, paints and paddings from the current view size; it runs on every layout and whenever
 * draw finds a bitmap or mDrawCanvas missing, which updateView forces. Before plotting,
 * getValueOfY builds a seven-step Y scale, using readings times mPowerPrice when
 * PlugMeterActivity.getFormType() is MONEY. Setters only store values: colors reach the paints at
 * the next initDrawCanvas, and data, price and style at the next draw.
 */
package com.garmetra.smartplugin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;

import com.garmetra.smartplugin.PlugMeterActivity;
import com.garmetra.smartplugin.R;

import java.util.ArrayList;

public class MeterFormView extends View {

    public enum form_style {
        normal,
        circle_in_middle,
        circle_txt_in_middle,
        txt_in_middle,
    }

    private final int DAY = 0;
    private final int WEEK = 1;
    private final int MONTH = 2;


    private int mDataMode;
    private int X_Row;
    private int Y_Row;

    private float mLeftPadding;
    private float mRightPadding;
    private float mBottomHeight;

    private int mBackgoundColor;
    private int mBackgroundLineColor;
    private int mXRowTextColor;
    private int mYRowTextColor;
    private int mLineColor;
    private int mPointColor;

    private String mXUnit;
    private String mYUnit;

    private String[] mXRowTextArray;
    private ArrayList<Float> mDataList = new ArrayList<Float>();
    /**
     * Y labels from the top grid line down; getValueOfY overwrites all seven before each plot, and
     * draw reads index n - 1 for grid line n, so Y_Row above 8 runs past the array.
     */
    private String[] mYTXTValue = new String[]{"0", "0", "0", "0", "0", "0", "0"};

    private float mHeight;
    private float mWidth;

    /**
     * Top of the plotted range, always 7 times the label step once getValueOfY has run, so that
     * value lands at y = 0.
     */
    private float MAXValueOfY;

    /**
     * Headroom factor: the highest reading is scaled by 1.2 before the step is chosen, so the peak
     * sits below the top edge.
     */
    private float mDrawRangeRate = 1.2f;

    private form_style mStyle = form_style.normal;

    private Paint mBackgoundPaint;
    private Paint mBackgroundLinePaint;

    private Paint mCirclePaint;
    private Paint mLinePaint;

    private Paint mXRowTextPaint;
    private Paint mYRowTextPaint;

    private Bitmap mBackgroundBitmap;
    private Bitmap mDrawBitmap;

    private Canvas mDrawCanvas;

    private float mPowerPrice;
    /**
     * When true, draw paints only the chart area and horizontal grid lines, with no labels, points
     * or lines.
     */
    private boolean isBackground = false;

    public MeterFormView(Context context, int x_row, int y_row) {
        super(context);
        X_Row = x_row;
        Y_Row = y_row;
        init();
    }

    public MeterFormView(Context context, int x_row, int y_row, boolean isbackground) {
        super(context);
        X_Row = x_row;
        Y_Row = y_row;
        isBackground = isbackground;
        init();
    }


    /**
     * Copies the readings element by element, so later edits to the caller's list do not change
     * the chart; a null list leaves the 24 zero placeholders from init.
     */
    public MeterFormView(Context context, ArrayList<Float> listdata, float price, int x_row, int y_row) {
        super(context);
        X_Row = x_row;
        Y_Row = y_row;
        if (listdata != null) {
            for (int n = 0; n < listdata.size(); n++) {
                mDataList.add(listdata.get(n));
            }
        }
        mPowerPrice = price;
        init();
    }

    private void init() {
        mBackgoundColor = Color.WHITE;
        mBackgroundLineColor = this.getResources().getColor(R.color.page_bg);
        mYRowTextColor = this.getResources().getColor(R.color.top_bar_tittle);
        mXRowTextColor = Color.parseColor("#6D6E70");
        mPointColor = Color.parseColor("#F6921E");
        mLineColor = Color.BLACK;

        // An empty list is padded with 24 zeros so the chart still plots a flat row of points;
        // updateArray does not repeat this padding.
        if (mDataList.size() < 1) {
            for (int n = 0; n < 24; n++) {
                mDataList.add(0f);
            }
        }
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The first draw after construction or updateView lands here; if bitmap allocation runs
        // out of memory nothing is drawn this frame.
        if (mDrawBitmap == null || mBackgroundBitmap == null || mDrawCanvas == null) {
            if (!initDrawCanvas()) {
                return;
            }
        }

        if (!isBackground) {
            int x_row = X_Row;
            // Non-normal styles add one grid column so points or labels shifted half a cell still
            // fit, e.g. X_Row 24 gives 25 lines and 24 cells.
            if (mStyle != form_style.normal)
                x_row = X_Row + 1;
            float line_width = (mWidth - (mLeftPadding + mRightPadding)) / (x_row - 1);
            // The chart height is always split into eight bands whatever Y_Row is; grid line n
            // sits at n bands from the top.
            float line_height = (mHeight - mBottomHeight) / 8;


            int type = PlugMeterActivity.getFormType();

            getValueOfY();

            mDrawCanvas = new Canvas(mDrawBitmap);

            Canvas tmpCanvas = new Canvas(mBackgroundBitmap);
            tmpCanvas.drawColor(this.getContext().getResources().getColor(R.color.page_bg));
            tmpCanvas.drawRect(0, 0, mWidth, mHeight - mBottomHeight, mBackgoundPaint);

            // Y labels are right-aligned against the width of the top label, with the leftover
            // padding split two thirds before the text.
            float _txt_x = (mLeftPadding - mYRowTextPaint.measureText(mYTXTValue[0])) * 2 / 3;

            float first_txt_w = mYRowTextPaint.measureText(mYTXTValue[0]);

            Rect rect = new Rect();
            mYRowTextPaint.getTextBounds(mYTXTValue[0], 0, mYTXTValue[0].length(), rect);

            for (int n = 1; n < Y_Row; n++) {

                tmpCanvas.drawLine(0, n * line_height, mWidth, n * line_height, mBackgroundLinePaint);

                String _txt = mYTXTValue[n - 1];
                float txt_w = mYRowTextPaint.measureText(_txt);
                // Half the text height is added so each label is vertically centred on its grid
                // line.
                tmpCanvas.drawText(mYTXTValue[n - 1], first_txt_w - txt_w + _txt_x,
                        n * line_height + rect.height() / 2,
                        mYRowTextPaint);
            }
            String typetext = mYUnit;
            float txt_w = mYRowTextPaint.measureText(typetext);
            // Needs mYUnit set, since its width is measured; it is drawn just above the bottom of
            // the chart area.
            tmpCanvas.drawText(typetext, first_txt_w - txt_w + _txt_x, mHeight - mBottomHeight - 3, mYRowTextPaint);

            int _x_txt_Height = 0;
            for (int n = 0; n < x_row; n++) {
                float x = mLeftPadding + n * line_width;
                tmpCanvas.drawLine(x, 0, x, mHeight - mBottomHeight, mBackgroundLinePaint);

                String label = "";
                // With a label array, columns past its end stay blank; with no array, columns are
                // labelled by index from 0.
                if (mXRowTextArray != null) {
                    if (n < mXRowTextArray.length) {
                        label = mXRowTextArray[n];
                    }
                } else {
                    label = "" + n;
                }

                if (mStyle == form_style.txt_in_middle || mStyle == form_style.circle_txt_in_middle) {
                    x += line_width / 2;
                }

                mXRowTextPaint.getTextBounds(label, 0, label.length(), rect);
                if (_x_txt_Height < rect.height()) {
                    _x_txt_Height = rect.height();
                }
                // Labels are centred horizontally on x with their baseline at the view's bottom
                // edge, inside the bottom strip.
                tmpCanvas.drawText(label, x - mXRowTextPaint.measureText(label) / 2, mHeight, mXRowTextPaint);
            }

            // Needs mXUnit set; its baseline is shifted by half the height difference against the
            // tallest column label so the two line up.
            mXRowTextPaint.getTextBounds(mXUnit, 0, mXUnit.length(), rect);
            tmpCanvas.drawText(mXUnit, mWidth - mRightPadding + mXRowTextPaint.measureText(mXUnit) / 2,
                    mHeight - (rect.height() - _x_txt_Height) / 2, mXRowTextPaint);

            // The point bitmap is cleared to transparent so circles from the previous frame do not
            // remain.
            mDrawCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            int _listSize = mDataList.size();
            // Each segment takes four floats, so N points need (N - 1) * 4; an empty list draws none.
            float[] drawarray = new float[Math.max(_listSize - 1, 0) * 2 * 2];
            int array_n = 0;
            for (int n = 0; n < _listSize; n++) {
                float value = mDataList.get(n);


                if (type == PlugMeterActivity.MONEY) {
                    // Money mode plots price times reading rounded to one decimal, e.g. price 0.5
                    // and reading 3.37 give round(16.85) / 10 = 1.7.
                    value = (float) Math.round(mPowerPrice * value * 10) / 10;
                }

                float x = mLeftPadding + n * line_width;

                if (mStyle == form_style.circle_in_middle || mStyle == form_style.circle_txt_in_middle) {
                    x += line_width / 2;
                }
                float rate_y = (mHeight - mBottomHeight - line_height) / MAXValueOfY;
                float y = mHeight - mBottomHeight - line_height - rate_y * value;

                mDrawCanvas.drawCircle(x, y, line_height / 6, mCirclePaint);

                // Only reached with a single reading, where the array is empty and no segment
                // exists.
                if (drawarray.length <= array_n + 1)
                    break;
                // inner points are stored twice: as end of one segment and start of the next
                if (n != 0 && n != _listSize - 1) {
                    drawarray[array_n] = x;
                    drawarray[array_n + 1] = y;
                    array_n += 2;
                }

                drawarray[array_n] = x;
                drawarray[array_n + 1] = y;

                array_n += 2;
            }
            // Segments go onto the background bitmap, so the circles on the point bitmap are drawn
            // over them.
            tmpCanvas.drawLines(drawarray, mLinePaint);

            canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
            canvas.drawBitmap(mDrawBitmap, 0, 0, null);
        } else {
            // The background bitmap is cleared first, so whatever lies under the view shows
            // through outside the white chart area.
            Canvas tmpCanvas = new Canvas(mBackgroundBitmap);
            tmpCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            tmpCanvas.drawRect(0, 0, mWidth, mHeight - mBottomHeight, mBackgoundPaint);

            float line_height = (mHeight - mBottomHeight) / 8;
            for (int n = 1; n < Y_Row; n++) {
                tmpCanvas.drawLine(0, n * line_height, mWidth, n * line_height, mBackgroundLinePaint);
            }
            canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
        }
    }

    /**
     * Every layout rebuilds the bitmaps, paints and paddings to the new size, dropping earlier
     * contents.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initDrawCanvas();
    }

    /**
     * Returns false only on OutOfMemoryError; with a zero width or height it returns true without
     * allocating bitmaps or setting paddings.
     */
    private boolean initDrawCanvas() {
        mHeight = this.getHeight();
        mWidth = this.getWidth();

        mBackgoundPaint = new Paint();
        mBackgoundPaint.setColor(mBackgoundColor);

        mBackgroundLinePaint = new Paint();
        mBackgroundLinePaint.setColor(mBackgroundLineColor);
        mBackgroundLinePaint.setStrokeWidth(2);

        mYRowTextPaint = new Paint();
        mYRowTextPaint.setTextSize(18);
        mYRowTextPaint.setColor(mYRowTextColor);
        mYRowTextPaint.setAntiAlias(true);

        mXRowTextPaint = new Paint();
        mXRowTextPaint.setColor(mXRowTextColor);
        mXRowTextPaint.setAntiAlias(true);

        mCirclePaint = new Paint();
        mCirclePaint.setColor(mPointColor);
        mCirclePaint.setStrokeWidth(1);
        mCirclePaint.setAntiAlias(true);

        mLinePaint = new Paint();
        mLinePaint.setColor(mLineColor);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setAntiAlias(true);


        if (mHeight > 0 && mWidth > 0) {
            try {
                mDrawBitmap = Bitmap.createBitmap((int) mWidth, (int) mHeight, Bitmap.Config.ARGB_8888);
                mBackgroundBitmap = Bitmap.createBitmap((int) mWidth, (int) mHeight, Bitmap.Config.ARGB_8888);
                mDrawCanvas = new Canvas(mDrawBitmap);
            } catch (OutOfMemoryError e) {
                return false;
            }
            // Paddings and the bottom strip scale with the view, e.g. a 600 by 300 view gets 60
            // left, 40 right and 20 for the bottom strip.
            mLeftPadding = mWidth / 10;
            mRightPadding = mWidth / 15;

            mBottomHeight = mHeight / 15;

            // Text sizes follow the space they fill: X labels two thirds of the bottom strip, Y
            // labels a fifth of the left padding, replacing the 18 set above.
            mXRowTextPaint.setTextSize(mBottomHeight * 2 / 3);
            mYRowTextPaint.setTextSize(mLeftPadding / 5);
        }
        return true;

    }



	/* 外部接口设置 */

    public void setDataMode(int mode) {
        mDataMode = mode;
    }

    public int getDataMode() {
        return mDataMode;
    }

    /**
     * Takes effect on the next draw, both in the Y scale and in the plotted money values.
     */
    public void updatePrice(float price) {
        mPowerPrice = price;
    }

    /**
     * Nulling mDrawCanvas makes the next draw rebuild the bitmaps and paints, so color changes
     * made by setters show up.
     */
    public void updateView() {
        mDrawCanvas = null;
        invalidate();
    }

    /**
     * A null argument keeps the current readings; an empty list clears them without padding to 24
     * zeros.
     */
    public void updateArray(ArrayList<Float> data) {
        if (data != null) {
            mDataList.clear();
            for (int n = 0; n < data.size(); n++) {
                mDataList.add(data.get(n));
            }
        }
    }

    /**
     * Step example: peak 23 becomes 27.6, and ceil(27.6 / 7) = 4, so the top is 28 and the labels
     * are 24 down to 0 in steps of 4.
     */
    public void getValueOfY() {
        if (mDataList != null) {
            MAXValueOfY = 0;

            int type = PlugMeterActivity.getFormType();
            for (int n = 0; n < mDataList.size(); n++) {
                float value = mDataList.get(n);

                if (type == PlugMeterActivity.MONEY) {
                    // Money values are truncated to whole units here, so the scale can sit
                    // slightly below the rounded values plotted in draw.
                    value = (int) (mPowerPrice * value);
                }

                if (value > MAXValueOfY) {
                    MAXValueOfY = (int) value;
                }
            }

            MAXValueOfY = MAXValueOfY * mDrawRangeRate;

            int line_y = (int) Math.ceil(MAXValueOfY / mYTXTValue.length);
            // An all-zero or sub-unit peak gives step 0, replaced by 2 so the scale is 0 to 14 and
            // no division by zero occurs in draw.
            if (line_y == 0) {
                line_y = 2;
            }

            MAXValueOfY = 7 * line_y;

            mYTXTValue[0] = "" + line_y * 6;
            mYTXTValue[1] = "" + line_y * 5;
            mYTXTValue[2] = "" + line_y * 4;
            mYTXTValue[3] = "" + line_y * 3;
            mYTXTValue[4] = "" + line_y * 2;
            mYTXTValue[5] = "" + line_y * 1;
            mYTXTValue[6] = "" + 0;

        }
    }

    /* 外部接口设置 */

    /**
     * 设置X轴向的网格数量
     */
    public void setXRow(int x) {
        X_Row = x;
    }

    /**
     * 设置Y轴向的网格数量
     */
    public void setYRow(int y) {
        Y_Row = y;
    }

    /**
     * 设置背景颜色
     */
    @Override
    public void setBackgroundColor(int color) {
        // Does not call super, so the View's own background stays as it is; only the paint for the
        // chart area changes, at the next initDrawCanvas.
        mBackgoundColor = color;
    }

    /**
     * 设置背景线的颜色
     */
    public void setBackgroundLineColor(int color) {
        mBackgroundLineColor = color;
    }

    /**
     * 设置主要线条的颜色 (一般默认为黑色)
     */
    public void setLineColor(int color) {
        mLineColor = color;
    }

    /**
     * 设置节点的颜色
     */
    public void setPointColor(int color) {
        mPointColor = color;
    }

    /**
     * 设置X轴的文字颜色
     */
    public void setXRowTextColor(int color) {
        mXRowTextColor = color;
    }

    /**
     * 设置Y轴的文字颜色
     */
    public void setYRowTextColor(int color) {
        mYRowTextColor = color;
    }

    /**
     * 设置X轴的单位
     */
    public void setXUnit(String unit) {
        mXUnit = unit;
    }

    /**
     * 设置Y轴的单位
     */
    public void setYUnit(String unit) {
        mYUnit = unit;
    }

    /**
     * 设置X轴显示的文字
     */
    public void setXRowTextArray(String[] array) {
        // The array is stored by reference, so later changes to it appear in the next draw.
        mXRowTextArray = array;
    }

    /**
     * circle_in_middle shifts points half a cell right, txt_in_middle shifts X labels, and
     * circle_txt_in_middle shifts both.
     */
    public void setFormStyle(form_style style) {
        mStyle = style;
    }


}
