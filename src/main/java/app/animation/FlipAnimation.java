/*
 * Rotates a view about its vertical axis by 180 degrees, swapping which of two views is visible
 * halfway through. The constructor fixes a one-second, accelerate-then-decelerate run that holds
 * its last frame, showing fromView and hiding toView. initialize() puts the pivot at the view's
 * centre and creates the Camera. applyTransformation() runs once per frame, turning the
 * interpolated time into an angle and building a 3D rotation matrix around that pivot. The Camera
 * is only created in initialize(), so the framework must call initialize() before the first frame.
 */
package app.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 水平翻转动画
 */
public class FlipAnimation extends Animation {

    /** 标记是否反向翻转 */
    private boolean reverse;
    /**
     * Null until initialize() runs; applyTransformation() dereferences it on every frame.
     */
    private Camera camera;
    private View fromView, toView;
    /** 旋转中心x坐标*/
    private float pivotX;
    /** 旋转中心y坐标*/
    private float pivotY;

    /**
     * The direction flag is always set to true here, and nothing shown changes it later.
     */
    public FlipAnimation(View fromView, View toView) {
        this.reverse = true;
        this.fromView = fromView;
        this.toView = toView;
        setDuration(1000);
        setFillAfter(true);
        fromView.setVisibility(View.VISIBLE);
        toView.setVisibility(View.GONE);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        //0度时  先执行from  180度执行to
        float degree = (float) (interpolatedTime * Math.PI * 180 / Math.PI);
        // 当旋转到90度正好侧面时，隐藏当前view，显示另一个过来
        if (interpolatedTime >= 0.5) {
            // From the halfway point the angle runs from -90 back to 0 instead of 90 to 180. At
            // time 0.75 it is 135 - 180 = -45, so the incoming view ends facing the viewer, not
            // mirrored.
            degree -= 180.f;
            // These calls repeat on every frame after halfway. When both views are the same view,
            // as the connecting dialog uses it, the view ends up visible.
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        // reverse 时反向旋转
        float y = reverse ? -degree : degree;
        Matrix matrix = t.getMatrix();
        // save() and restore() keep each frame's rotation from piling onto the Camera's state from
        // earlier frames.
        camera.save();
        camera.rotateY(y);
        camera.getMatrix(matrix);
        camera.restore();
        //围绕中心点旋转
        matrix.preTranslate(-pivotX, -pivotY);
        // The pre-translation moves the pivot to the origin before the rotation, and this
        // post-translation moves it back, so the view turns around its centre rather than its
        // top-left corner.
        matrix.postTranslate(pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division: a width of 101 gives a pivot of 50.
        this.pivotX = width / 2;
        this.pivotY = height / 2;
        camera = new Camera();
    }


}
