/*
 * Opens Weex pages as separate activities. initPagesXml reads a page XML file and registers two
 * static maps keyed by the same trimmed path: one holds the Activity class loaded from the page
 * name, the other holds the page settings. push normalizes the requested URL, looks up both maps,
 * and starts the matching activity with flags and extras taken from the request and the settings.
 * pop ignores its arguments and calls WeexActivity.backToPrevious. initPagesXml must run first, or
 * every push reports failure.
 */
package com.quatanor.weex.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.navigator.WXNavigatorModule;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;
import com.quatanor.yyf.R;
import com.quatanor.yyf.WXApplication;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MWXNavigatorModule extends WXNavigatorModule {
	private static final String TAG = "Navigator";
	private static final String WEEX = "com.yikaotop.android.intent.category.WEEX";
	private static final String URL = "url";
	private static final String INSTANCE_ID = "instanceId";
	public static final String CALLBACK_RESULT = "result";
	public static final String CALLBACK_MESSAGE = "message";
	public static final String MSG_SUCCESS = "WX_SUCCESS";
	public static final String MSG_FAILED = "WX_FAILED";
	public static final String MSG_PARAM_ERR = "WX_PARAM_ERR";

	/**
	 * Path to the Activity class for that page; an entry is made only when the class loads.
	 */
	public static Map<String,Class> pageMapping = new HashMap<String,Class>();
	public static Map<String,Map> pageSetting = new HashMap<String,Map>();

	/**
	 * 解析页面配置xml，登记页面路径对应的Activity类
	 */
	public static void initPagesXml(InputStream stream) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		//禁用外部实体
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Uses the same parsing scheme as the fragment navigator, but a page is registered
			// only if its class is found.
			factory.newSAXParser().parse(stream, new DefaultHandler() {
				private boolean startPageFlag = false;
				Map<String, String> item = new HashMap<>();
				private String tag = null;
				private String value = "";

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					if ("page".equals(qName)) {
						startPageFlag = true;
					}
					this.tag = qName;
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if ("page".equals(qName)) {
						startPageFlag = false;
						try {
							// The class name is a fixed package prefix plus the trimmed name, so
							// name "HomeActivity" loads com.yikaotop.weex.page.HomeActivity. A
							// missing name, missing path or unknown class throws before either map
							// is written.
							Class clazz = Class.forName("com.yikaotop.weex.page." + item.get("name").trim());
							MWXNavigatorModule.pageMapping.put(item.get("path").trim(), clazz);
							MWXNavigatorModule.pageSetting.put(item.get("path").trim(), new HashMap<>(item));
							System.out.println("endElement---------------path:" + item.get("path") + ",name:"
									+ item.get("name"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						item.clear();
					} else if (startPageFlag && ("path".equals(tag) || "name".equals(tag) || "touchEvent".equals(tag)
							|| "homePage".equals(tag) || "tmpPage".equals(tag))) {
						// Only these five child tags are kept; any other tag inside a page is
						// ignored.
						item.put(tag, value.trim());
					}
					// Reset after each end tag so text does not carry into the next element.
					value = "";
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					value = value + new String(ch, start, length);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动其他Activity页面
	 */
	@Override
	@JSMethod(uiThread = true)
	public void push(String param, final JSCallback callback) {
		if (!TextUtils.isEmpty(param)) {
			try {
				JSONObject object = JSON.parseObject(param);
				String url = object.getString(URL);

				//打开本地页面
				if (!TextUtils.isEmpty(url)) {
					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();
					Uri.Builder builder = uri.buildUpon();
					// A URL without a scheme gets http, so it matches how page paths are written
					// in the XML.
					if (TextUtils.isEmpty(scheme)) {
						builder.scheme("http");
					}
					// Both maps are filled together, so settings is never null when clazz is
					// found. An unknown URL starts nothing, and the callback gets failure.
					Class clazz = pageMapping.get(builder.build().toString());
					Map settings = pageSetting.get(builder.build().toString());
					if (clazz != null) {

						Intent intent = new Intent(WXApplication.getAppContext(), clazz);
						// Animation is on only when animated is "true" ignoring case; an absent
						// value turns it off and adds FLAG_ACTIVITY_NO_ANIMATION.
						boolean animateFlag = true;
						String animateStr = object.getString("animated");
						if(!"true".equalsIgnoreCase(animateStr)){
							animateFlag = false;
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						}
						//临时页面不保留在历史栈中
						if("true".equalsIgnoreCase((String)settings.get("tmpPage"))){
							System.out.println("-MWXNavigatorModule.push:FLAG_ACTIVITY_NO_HISTORY-");
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						}

						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

						// Starting an activity from the application context instead of an Activity
						// requires FLAG_ACTIVITY_NEW_TASK.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Gives the new page the caller's instance id, the normalized URL and a
						// refresh value of 1.
						intent.putExtra(INSTANCE_ID, mWXSDKInstance.getInstanceId());
						intent.putExtra(URL, builder.build().toString());
						intent.putExtra("refresh", 1);

						WXApplication.getAppContext().startActivity(intent);


						// The transition is applied to the calling instance's context, which must
						// be an Activity for this cast to work.
						if(animateFlag) {
							System.out.println("--------------hited animation-------------");
							((Activity) mWXSDKInstance.getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
						}else{
							((Activity) mWXSDKInstance.getContext()).overridePendingTransition(0, 0);
						}
						System.out.println("MWXNavigatorModule.push:"+mWXSDKInstance.getInstanceId());
					}

					if (callback != null) {
						// The callback reports success only when a page class was found and
						// started.
						callback.invoke(clazz != null ? MSG_SUCCESS : MSG_FAILED);
					}
				}
			} catch (Exception e) {
				WXLogUtils.eTag(TAG, e);
				if (callback != null) {
					callback.invoke(MSG_FAILED);
				}
			}


		} else {
			// An empty or null param reports failure and starts nothing.
			if (callback != null) {
				callback.invoke(MSG_FAILED);
			}
		}
	}

	/**
	 * 返回上一页面
	 */
	@Override
	@JSMethod(uiThread = true)
	public void pop(String param,JSCallback callback) {

		// The param and callback are not used, so JavaScript gets no reply from pop.
		WeexActivity.backToPrevious();
	}
}
