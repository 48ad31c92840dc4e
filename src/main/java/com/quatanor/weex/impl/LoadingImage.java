/*
 * A native spinner component. When the host ImageView is created, it shows a bitmap loaded through
 * ImageAdapter from src and spins it endlessly with a linear rotation of duration ms per turn.
 * Script can call start to reset and restart the spin, and can set duration. The src property is
 * only logged and leaves the image path unchanged.
 */
package com.quatanor.weex.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.quatanor.yyf.extend.ImageAdapter;

public class LoadingImage extends WXComponent<ImageView> {
    private ImageView image;
    /**
     * The image path used by start; the src property never changes it.
     */
    private String src = "file://assets/static/img/loading.png";
    /**
     * Milliseconds per full turn, 800 by default.
     */
    private int duration = 800;

    public LoadingImage(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected ImageView initComponentHostView(Context context) {
        this.image = new ImageView(context);
        // start uses the duration set at this moment; a later change takes effect only on the next
        // start call.
        this.start();
        return this.image;
    }

    @WXComponentProp(name = "src")
    public void propSetSrc(String value) {
        System.out.println("-set LoadingImage.src="+value+"-");
    }

    @WXComponentProp(name = "duration")
    public void propSetDuration(int value) {
        // Affects only the next start call; a running rotation keeps its old period.
        this.duration = value;
    }

    @JSMethod
    public void start() {
        // Before the host view exists there is nothing to animate, so the call does nothing.
        if (this.image == null) {
            return;
        }
        try {
            // Removes any earlier rotation, so repeated start calls do not stack.
            this.image.clearAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A failed load is only printed; the rotation below is still set on whatever image the
            // view holds.
            Bitmap bmp = ImageAdapter.getImage(this.src);
            System.out.println("-LoadingImage.start:"+this.image+":"+bmp);
            this.image.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The pivot at 0.5, 0.5 relative to the view makes it spin about its center, 0 to 360
        // degrees each duration ms.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        //LinearInterpolator为匀速效果，Accelerateinterpolator为加速效果、DecelerateInterpolator为减速效果
        LinearInterpolator lir = new LinearInterpolator();
        rotate.setInterpolator(lir);
        rotate.setDuration(this.duration);//设置动画持续周期
        // The rotation never ends on its own.
        rotate.setRepeatCount(Animation.INFINITE);//设置重复次数
        rotate.setFillAfter(true);//动画执行完后是否停留在执行完的状态
        rotate.setStartOffset(16);//执行前的等待时间
        // Attaches the rotation to the view; it begins after the 16 ms start offset set above.
        this.image.setAnimation(rotate);
    }
}
