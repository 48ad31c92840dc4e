// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.bridge;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * The bridge's one job here: a page's weex.requireModule(name).method(args...) reaches the module
 * made for that page, each argument converted to the parameter's type.
 */
public class WXModuleManager {
    public static Object callModuleMethod(String instanceId, String moduleStr, String methodStr, JSONArray args) throws Exception {
        Object module = WXSDKInstance.getInstance(instanceId).getModule(moduleStr);
        return invokeMethod(module, findJSMethod(module.getClass(), methodStr), args);
    }

    public static Method findJSMethod(Class<?> clazz, String name) throws NoSuchMethodException {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) return method;
        }
        throw new NoSuchMethodException(clazz.getName() + " has no JSMethod " + name);
    }

    public static Object invokeMethod(Object target, Method method, JSONArray args) throws Exception {
        Type[] types = method.getGenericParameterTypes();
        Class<?>[] classes = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args != null && i < args.size() ? args.get(i) : null;
            values[i] = arg == null || classes[i].isInstance(arg) ? arg
                    : TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
        }
        // A module's exception reaches the caller here, unwrapped from InvocationTargetException,
        // whereas the Weex engine's bridge catches and logs such an exception and returns null.
        try {
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
