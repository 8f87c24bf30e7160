/*
 * Lets the user scratch away one picture laid over another. setImage puts the loadOriginal bitmap
 * into the ImageView and draws the getImage(false) bitmap, fitted and centred, onto a view-sized
 * overlay that onDraw paints on top. Touch gestures become strokes of short Path segments drawn
 * with a clearing paint, so the overlay turns transparent under the finger. undoStroke and
 * clearStrokes rebuild the overlay through prepareOverlay, and getOverlayedBitmap maps the strokes
 * back to image pixels to build the combined result.
 */
package com.bramerel.artboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import unnamed.StylizedImage;

public class ScratchImageView extends AppCompatImageView {

    /**
     * View-sized layer painted over the ImageView content; strokes clear pixels in it.
     */
    private Bitmap overlayBitmap;
    private Bitmap sourceBitmap;
    private Bitmap imageBitmap;
    private Canvas overlayCanvas;
    private Paint bitmapPaint;
    private Paint scratchPaint;
    private Paint scalePaint;
    private Path currentPath;
    /**
     * One inner list per touch gesture, holding its Path segments in drawing order, in view
     * coordinates.
     */
    private List<List> strokes = new ArrayList<>();
    private float lastX;
    private float lastY;
    /**
     * Fit mapping recomputed by prepareOverlay: view point p corresponds to source pixel (p -
     * offset) / scale.
     */
    private float scale;
    private BitmapDrawable backgroundDrawable;
    private StylizedImage imageSource;
    private int offsetX;
    private int offsetY;

    public ScratchImageView(Context context) {
        super(context);
    }

    public ScratchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScratchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Points closer than 4 px on both axes to the last kept point are dropped: from (10,10),
     * (12,13) is skipped but (14,10) adds a segment. Each kept segment is its own Path, stored in
     * the newest stroke, so ACTION_DOWN must have added one.
     */
    private void addStrokePoint(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            currentPath.lineTo(lastX, lastY);
            lastX = x;
            lastY = y;
            currentPath.lineTo(lastX, lastY);

            strokes.get(strokes.size() - 1).add(currentPath);
            overlayCanvas.drawPath(currentPath, scratchPaint);
            currentPath = new Path();
            currentPath.moveTo(lastX, lastY);

        }
        invalidate();
    }

    /**
     * Recreates the overlay at its current size, wiping every drawn stroke; callers that keep
     * strokes must replay them afterwards.
     */
    private void prepareOverlay() {
        scratchPaint = new Paint();
        scratchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        scratchPaint.setStyle(Paint.Style.STROKE);
        scratchPaint.setStrokeCap(Paint.Cap.ROUND);
        scratchPaint.setStrokeJoin(Paint.Join.ROUND);
        scratchPaint.setAntiAlias(true);
        // Blur radius and stroke width both equal getRevealSize(), e.g. 1080 / 25 = 43 px when
        // shortSide is 1080.
        scratchPaint.setMaskFilter(new BlurMaskFilter(this.getRevealSize(), BlurMaskFilter.Blur.NORMAL));
        scratchPaint.setDither(true);
        scratchPaint.setStrokeWidth(this.getRevealSize());

        scalePaint = new Paint();

        currentPath = new Path();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        overlayBitmap = Bitmap.createBitmap(overlayBitmap.getWidth(), overlayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);
        // Fits without cropping: a 720x480 source on a 1080x1500 overlay gives scale min(1.5,
        // 3.125) = 1.5, size 1080x720, offsets 0 and 390; the margins stay transparent.
        scale = Math.min((float)overlayBitmap.getWidth() / sourceBitmap.getWidth(), (float)overlayBitmap.getHeight() / sourceBitmap.getHeight());
        int scaledWidth = (int)(sourceBitmap.getWidth() * scale);
        int scaledHeight = (int)(sourceBitmap.getHeight() * scale);
        offsetX = (overlayBitmap.getWidth() - scaledWidth) / 2;
        offsetY = (overlayBitmap.getHeight() - scaledHeight) / 2;
        Rect destination = new Rect(offsetX, offsetY, scaledWidth + offsetX, scaledHeight + offsetY);
        Rect source = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        overlayCanvas.drawBitmap(sourceBitmap, source, destination, scalePaint);

        // Draws the current sourceBitmap again, fitted and centred where the strokes are mapped.
        backgroundDrawable = new BitmapDrawable(getResources(), sourceBitmap);
        backgroundDrawable.setBounds(destination);
        backgroundDrawable.draw(overlayCanvas);
    }

    private int getRevealSize() {
        return ApplicationStart.shortSide / 25;
    }

    public final void undoStroke(){
        if(strokes.size() > 0) {
            List lastStroke = strokes.get(strokes.size() - 1);
            // Removes up to five segments from the newest stroke, e.g. 12 become 7, while 3 become
            // 0 and the stroke itself goes.
            int minSize = Math.min(lastStroke.size(), 5);
            for(int i = 0;i < minSize;i++)
                lastStroke.remove(lastStroke.size() - 1);
            if(lastStroke.size() == 0)
                strokes.remove(strokes.size() - 1);
        }
        prepareOverlay();
        for(List stroke : strokes) {
            for (Object pathObj : stroke) {
                Path path = (Path) pathObj;
                overlayCanvas.drawPath(path, scratchPaint);
            }
        }
        invalidate();
    }

    public final void clearStrokes(){
        strokes.clear();
        prepareOverlay();
    }

    public Bitmap getOverlayedBitmap(){
        // Works at sourceBitmap's resolution: the loadRendered bitmap is drawn over a copy of it,
        // then strokes are cleared from that copy.
        Bitmap result = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        Matrix originalImageMatrix = new Matrix();
        originalImageMatrix.postScale(1f / scale, 1f / scale);
        Canvas overlayCanvas = new Canvas(result);
        overlayCanvas.drawBitmap(imageSource.loadRendered(), getMatrix(), bitmapPaint);
        // Offset then scale turns view coordinates into source pixels: with the numbers above,
        // view point (540, 750) lands at (360, 240). Stroke width shrinks by the same matrix.
        overlayCanvas.setMatrix(originalImageMatrix);
        for(List stroke : strokes) {
            for (Object pathObj : stroke) {
                // offset moves a copy, so the stored strokes stay in view coordinates.
                Path path = new Path((Path) pathObj);
                path.offset(-1 * offsetX, -1 * offsetY);
                overlayCanvas.drawPath(path, scratchPaint);
            }
        }
        Bitmap imageBitmapCopy = imageBitmap.copy(imageBitmap.getConfig(), true);
        Canvas imageBitmapCanvas = new Canvas(imageBitmapCopy);
        imageBitmapCanvas.drawBitmap(imageBitmap, getMatrix(), bitmapPaint);
        // The cleared areas of result let this copy of imageBitmap show through.
        imageBitmapCanvas.drawBitmap(result, getMatrix(), bitmapPaint);
        return imageBitmapCopy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The overlay is recreated at the new size and a set image is drawn onto it again; earlier
        // strokes are not redrawn onto it.
        overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);

        Rect bounds = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());

        try {
            backgroundDrawable = new BitmapDrawable(getResources(), sourceBitmap);
            backgroundDrawable.setBounds(bounds);
        } catch (Throwable t){

        }
        if (sourceBitmap != null) {
            prepareOverlay();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                lastX = x;
                lastY = y;
                strokes.add(new ArrayList<>());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                addStrokePoint(x, y);
                break;
        }
        // Returning true keeps the rest of the gesture coming here. A tap without movement adds an
        // empty stroke; other actions, such as cancel, are ignored.
        return true;
    }

    public void setImage(StylizedImage image) {
        imageSource = image;
        imageBitmap = image.loadOriginal();
        sourceBitmap = image.getImage(false);
        setImageBitmap(imageBitmap);
        // Needs overlayBitmap, which only exists after onSizeChanged has run.
        prepareOverlay();
    }
}
