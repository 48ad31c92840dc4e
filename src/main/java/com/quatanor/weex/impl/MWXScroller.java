/*
 * Adds a setTouch method that scripts can call on a scroller component. It attaches drag and touch
 * listeners to the real scrolling view, and these only print event coordinates. Both listeners
 * return false, so every event still reaches the view's normal scrolling.
 */
package com.quatanor.weex.impl;

import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXScroller;
import com.taobao.weex.ui.component.WXVContainer;

public class MWXScroller extends WXScroller {

	public MWXScroller(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
		super(instance, parent, basicComponentData);
	}

	@JSMethod
	public void setTouch(){
		System.out.println("---------------------setTouch---------------------");

		// getRealView returns the inner scrolling view, not the outer host, so the listeners
		// receive the same events that drive scrolling.
		ViewGroup hostView = getRealView();
		hostView.setOnDragListener(new View.OnDragListener(){
			@Override
			public boolean onDrag(View v, DragEvent event) {
				System.out.println("====WXScroller::onDrag:"+event.getX());
				System.out.println("====WXScroller::onDrag:"+event.getY());
				// Returning false means the listener does not use up the drag, so the view keeps
				// its normal handling.
				return false;//不消费事件
			}
		});

		hostView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				System.out.println("====WXScroller::onTouch:"+event.getX());
				System.out.println("====WXScroller::onTouch:"+event.getY());
				// Returning false leaves the touch for the scroller's own handling, so scrolling
				// still works.
				return false;// 不消费事件，继续传递
			}
		});
	}
}
