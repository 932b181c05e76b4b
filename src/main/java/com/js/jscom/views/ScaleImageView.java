/*
 * ImageView that draws its picture scaled around a pivot and can load that picture from a file
 * path. scale stores the factors and redraws only when one of them changed; onDraw applies them to
 * the canvas before the normal drawing.
 */
package com.js.jscom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

    private int pivotX;
    private int pivotY;
    /**
     * The factors start at 0, so nothing visible is drawn until scale sets them.
     */
    private float scaleX;
    private float scaleY;


    private String lastPath;

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void scale(float scaleX, float scaleY, int pivotX, int pivotY) {
        if(this.scaleX==scaleX&&this.scaleY==scaleY&&this.pivotX==pivotX&&this.pivotY==pivotY) return;
        this.scaleX=scaleX;
        this.scaleY=scaleY;
        this.pivotX=pivotX;
        this.pivotY=pivotY;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.scale(scaleX,scaleY,pivotX,pivotY);
        super.onDraw(canvas);
    }

    /**
     * A repeat of the same non-null path is skipped. A null path, or a file BitmapFactory cannot
     * decode, clears the image.
     */
    public void setImagePath(String path){
        if(path!=null&&path.equals(lastPath)) return;
        lastPath=path;
        Bitmap bitmap=null;
        if(path!=null)
            try {
                bitmap=BitmapFactory.decodeFile(path);
            }catch (Exception e){

            }
        setImageBitmap(bitmap);
    }
}
