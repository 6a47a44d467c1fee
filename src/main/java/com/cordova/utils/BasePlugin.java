package com.cordova.utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the app's Cordova plugins. execute keeps the call's CallbackContext as
 * currentCallbackContext, then runs the controller method named like the action; the method's
 * parameters are filled by type (CordovaArgs, CallbackContext, CordovaPlugin, CordovaInterface).
 */
public abstract class BasePlugin extends CordovaPlugin {
    public CallbackContext currentCallbackContext;

    /** The objects whose public methods are this plugin's actions, searched in order. */
    protected abstract Object[] controllers();

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        currentCallbackContext = callbackContext;
        for (Object controller : controllers()) {
            if (controller == null) {
                continue;
            }
            for (Method method : controller.getClass().getMethods()) {
                if (method.getName().equals(action) && method.getDeclaringClass() != Object.class) {
                    return invoke(controller, method, args, callbackContext);
                }
            }
        }
        return false;
    }

    private boolean invoke(Object controller, Method method, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == CordovaArgs.class) {
                values[i] = args;
            } else if (types[i] == CallbackContext.class) {
                values[i] = callbackContext;
            } else if (types[i].isInstance(this)) {
                values[i] = this;
            } else if (types[i] == CordovaInterface.class) {
                values[i] = cordova;
            }
        }
        try {
            Object result = method.invoke(controller, values);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof JSONException) {
                throw (JSONException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Replies msg to the current call, keeping its callback for later replies. */
    public void sendMessageToJS(String msg) {
        sendMessageToJSBySelfCallback(msg, currentCallbackContext);
    }

    /** Replies msg to the given call's callback, keeping it for later replies. */
    public void sendMessageToJSBySelfCallback(String msg, CallbackContext callbackContext) {
        if (callbackContext == null) {
            return;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, msg);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
}
