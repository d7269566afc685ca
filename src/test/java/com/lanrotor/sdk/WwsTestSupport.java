/*
 * Test helpers that clear the SDK's static state, compute MD5 hex digests, invoke JavaScript
 * bridge methods registered on a Robolectric WebView, and search a view tree for a view of a given
 * type. resetSingletons must run before any test that relies on fresh SDK singletons.
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanrotor.sdk.util.WwsSdkUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Shared by the tests: the SDK's singletons outlive a test in Robolectric's sandbox. */
final class WwsTestSupport {

    private WwsTestSupport() {
    }

    static void resetSingletons() throws Exception {
        setStatic(WwsChannel.class, "wwsChannel", null);
        setStatic(WwsSdkUtil.class, "wwsSdkUtil", null);
        // remove() clears the thread-local value only for the calling thread, so values set on
        // other threads are left in place.
        WwsSdkUtil.threadLocalMaps.remove();
        WwsSdkUtil.wwsMap.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive even when its top bit is set, and %032x left-pads
        // with zeros. A digest whose first byte is 0x0a would otherwise print only 31 hex
        // characters.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Calls a bridge method as a page would: only methods annotated for JavaScript are reachable. */
    static void callBridge(WebView webView, String name, String methodName, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        // Methods are matched by name alone, so with overloads whichever comes first in the
        // unspecified getDeclaredMethods order is invoked. The args must fit its parameters, or
        // invoke throws.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                assertTrue(methodName + " is not callable from a page", method.isAnnotationPresent(JavascriptInterface.class));
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no bridge method " + methodName);
    }

    /**
     * Searches depth-first in preorder, testing the root itself first. It returns the first match,
     * or null if no view in the tree has the type.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
