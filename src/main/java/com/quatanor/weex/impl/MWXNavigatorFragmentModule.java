/*
 * Keeps Weex pages as fragments inside one main activity instead of separate activities.
 * initPagesXml fills the static pageSetting map from a page XML file, and push then looks up that
 * map by the page's normalized URL. push builds or reuses a WeexFragment tagged with that URL,
 * hides every other fragment, shows it, and records it on the static fragmentStack. pop hands the
 * return to SplashFragmentActivity.backToPrevious while holding the same stack lock, then hides
 * the keyboard. Both navigation methods save MWXStorage, and initPagesXml must run before push or
 * every page gets empty settings.
 */
package com.quatanor.weex.impl;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.navigator.WXNavigatorModule;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;
import com.quatanor.yyf.R;
import com.quatanor.yyf.SplashFragmentActivity;
import com.quatanor.yyf.WXApplication;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MWXNavigatorFragmentModule extends WXNavigatorModule {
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
	 * Keyed by the trimmed path text from the XML, while push looks pages up by the URL after a
	 * missing scheme is added, so a path must match that exact string to get its settings; each
	 * value copies the recorded child elements of one page.
	 */
	public static Map<String,Map> pageSetting = new HashMap<String,Map>();
	public static Map<String,WeexFragment> cachedFragment = new ConcurrentHashMap<String,WeexFragment>();
	/**
	 * A fragment is added only after its transaction commits without throwing; push checks the top
	 * of the stack and pop runs, each while synchronized on this object.
	 */
	public static Stack<WeexFragment> fragmentStack = new Stack<>();


	/**
	 * 解析页面配置xml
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
			// Parser state is reused across pages: characters gathers text into value, the end of
			// a child element inside a page stores it in item, and the end of page stores a copy.
			// Example: a page element with path " a " and name "Home" yields pageSetting["a"] =
			// {path="a", name="Home"}.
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
					// For a leaf element the last started tag equals the one that is ending, so
					// endElement can key the text by it.
					this.tag = qName;
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if ("page".equals(qName)) {
						startPageFlag = false;
						try {
							// A copy is stored because item is cleared and refilled for the next
							// page; a page without path throws here, is skipped, and a repeated
							// path replaces the earlier entry.
							MWXNavigatorFragmentModule.pageSetting.put(item.get("path").trim(), new HashMap<>(item));
							System.out.println("endElement---------------path:" + item.get("path") + ",name:"
									+ item.get("name"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						item.clear();
					} else if (startPageFlag && ("path".equals(tag) || "name".equals(tag) || "touchEvent".equals(tag)
							|| "homePage".equals(tag) || "tmpPage".equals(tag) || "isVideo".equals(tag))) {
						item.put(tag, value.trim());
					}
					// Cleared after every end tag so text from one element does not carry into the
					// next.
					value = "";
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					super.characters(ch, start, length);
					// SAX may deliver one element's text in several pieces, so the pieces are
					// joined.
					value = value + new String(ch, start, length);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开新页面（Fragment）
	 */
	@Override
	@JSMethod(uiThread = true)
	public void push(String param, final JSCallback callback) {

		// Saves the stored values before the page changes.
		MWXStorage.getInstance(null).saveAll(false);

		//保存推送注册码
		try {
			// The push registration ID is stored as device_id when present; any failure is only
			// printed so navigation still continues.
			String deviceId = JPushInterface.getRegistrationID(WXApplication.getMainActivity());
			if(deviceId!=null){
				MWXStorage.getInstance(null).setItem("device_id", deviceId, null);
				System.out.println("set device_id:"+deviceId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		if (!TextUtils.isEmpty(param)) {
			try {
				JSONObject object = JSON.parseObject(param);
				String url = object.getString(URL);

				// getIntValue gives 0 when update is absent, so only an explicit 1 forces a
				// refresh below.
				int refresh = object.getIntValue("update");
				//打开本地页面
				if (!TextUtils.isEmpty(url)) {
					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();
					Uri.Builder builder = uri.buildUpon();
					if (TextUtils.isEmpty(scheme)) {
						builder.scheme("http");
					}

					String latestUrl = builder.build().toString();

					// An unknown URL gets an empty map, so every settings.get below returns null
					// and all page flags stay false.
					Map settings = pageSetting.get(latestUrl);
					if(settings == null){
						settings = Collections.emptyMap();
						System.out.println("empty setting warn:"+latestUrl);
					}

					FragmentManager fm = SplashFragmentActivity.mainActivity.getSupportFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();

					if(latestUrl!=null){
						System.out.println("using latestUrl:"+latestUrl);
						boolean refreshTagFlag = false;
						synchronized (fragmentStack){
							try{
								//栈顶已是同一页面时
								if(fragmentStack.size()>0){

									WeexFragment topFragment =  fragmentStack.peek();
									if(topFragment.getUrl().equals(latestUrl)){
										System.out.println("cannot push same page twice:"+latestUrl);
										// If the top page has the same URL and the fragment's
										// state is not saved, push returns at once without calling
										// the callback. Otherwise that fragment is removed and
										// refreshTagFlag forces a new instance below.
										if(!topFragment.isStateSaved()){
											return;
										}
										transaction.remove(topFragment);
										refreshTagFlag = true;

										try{
											Toast.makeText(WXApplication.getMainActivity(),"已刷新当前页面",Toast.LENGTH_SHORT).show();
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}

						// Fragments are added with their URL as the tag, so this finds an earlier
						// instance of the same page.
						WeexFragment f =  (WeexFragment) fm.findFragmentByTag(latestUrl);
						boolean shouldNoticeRefresh = false;

						// A home-page fragment is reused and only told to refresh, unless it was
						// just removed as the top page; in every other case an existing fragment
						// is removed and replaced by a new one.
						if(f!=null && f.homePage && refreshTagFlag == false){
							//首页fragment复用，只通知刷新
							shouldNoticeRefresh = true;
						}else{
							if(f!=null){
								//其余情况移除后新建
								transaction.remove(f);
							}
							f = new WeexFragment();

							f.setUrl(latestUrl);
							// Each flag is set only when its setting equals "true" ignoring case;
							// a missing value or any other text leaves the default.
							if("true".equalsIgnoreCase((String)settings.get("tmpPage"))){
								f.isTmp = true;
							}
							if("true".equalsIgnoreCase((String)settings.get("touchEvent"))){
								f.touchEvent = true;
							}
							if("true".equalsIgnoreCase((String)settings.get("homePage"))){
								f.homePage = true;
							}
							if("true".equalsIgnoreCase((String)settings.get("isVideo"))){
								f.isVideo = true;
							}
							transaction.add(R.id.fragment_container, f, latestUrl);
							System.out.println("create fragment with url:"+latestUrl);
						}

						if(f == null){
							System.out.println("no fragment found with latestUrl:"+latestUrl);
							return;
						}

						// Home pages switch with no animation, while other pages use the slide
						// pair.
						if(f.homePage){
							transaction.setCustomAnimations(0,0);
							System.out.println("hited home fragment with url:"+latestUrl);
						}else{
							transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_in_left);
						}


						// After the manager has saved its state, a plain commit throws
						// IllegalStateException, so this branch commits allowing state loss; that
						// branch never sends the refresh notice.
						boolean isStateSaved = fm.isStateSaved();
						if(isStateSaved){
							System.out.println("**********************app_lost_state*****************:"+latestUrl);
							List<Fragment> fs = fm.getFragments();
							for (Fragment nf: fs){
								transaction.hide(nf);
							}
							transaction.show(f);
							try{
								transaction.commitAllowingStateLoss();
								fragmentStack.add(f);
							}catch (Exception e){
								Toast.makeText(WXApplication.getMainActivity(),"系统忙，请重新操作#3",Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}else{

							//隐藏所有已有的fragment
							List<Fragment> fs = fm.getFragments();
							for (Fragment nf: fs){
								transaction.hide(nf);
							}

							transaction.show(f);

							try{
								transaction.commit();
								//  仅成功的操作才会在栈中走动
								fragmentStack.add(f);
							}catch (Exception e){
								Toast.makeText(WXApplication.getMainActivity(),"系统忙，请重新操作#2",Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}

							// A refresh is sent when the caller asked with update equal to 1 or
							// when a home page was reused.
							if(refresh == 1 || shouldNoticeRefresh == true){
								System.out.println("fragment send refresh flag with latestUrl:"+latestUrl);
								f.noticeRefresh();
							}
						}
						System.out.println("show fragment:"+latestUrl);
					}

					// Reached whenever url is non-empty and nothing escaped to the outer catch; an
					// empty url leaves the callback uninvoked.
					if (callback != null) {
						callback.invoke(MSG_SUCCESS);
					}
				}
			} catch (Exception e) {
				// A JSON parse error or any other failure that escapes reports WX_FAILED.
				WXLogUtils.eTag(TAG, e);
				if (callback != null) {
					callback.invoke(MSG_FAILED);
				}
			}


		} else {
			// An empty or null param reports failure without touching the fragments.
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

		// Holding the stack lock keeps the return from interleaving with push's top-of-stack
		// check. Animation stays on unless animated is the string "false", and any parse failure
		// also keeps it on.
		synchronized (fragmentStack){
			boolean animated = true;
			try {
				JSONObject object = JSON.parseObject(param);
				String animateStr = object.getString("animated");
				if("false".equalsIgnoreCase(animateStr)){
					animated = false;
				}
			} catch (Exception e) {

			}

			SplashFragmentActivity.backToPrevious(animated);
		}

		MWXStorage.getInstance(null).saveAll(false);

		// 收起输入法

		try{
			// Hiding the keyboard is best effort; errors are printed and pop still completes.
			hideKeyboard();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void hideKeyboard() {


		InputMethodManager imm = (InputMethodManager)WXApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		//隐藏键盘

		if(imm.isActive() && WXApplication.getMainActivity().getCurrentFocus()!=null && WXApplication.getMainActivity().getCurrentFocus().getWindowToken() != null){
			imm.hideSoftInputFromWindow(WXApplication.getMainActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}
}
