// Stand-in for the platform's class DispatchServiceHelper: calls another app's service by name; services are registered under "<prefix>.<serviceName>", the prefix being "cloud.app" or "isv.cloud.app".
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    /** Stand-in hook: makes a service object answer calls to prefix.serviceName. */
    public static void registerService(String prefix, String serviceName, Object service) {
        SERVICES.put(prefix + "." + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(cloudId + "." + appId, serviceName, methodName, params);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... params) {
        // In this stub appId plays no part: only the prefix and the service name choose the
        // registered object. The platform uses appId to send the call to that app.
        return invoke(factoryQualifiedPrefix, serviceName, methodName, params);
    }

    private static Object invoke(String prefix, String serviceName, String methodName, Object[] params) {
        Object service = SERVICES.get(prefix + "." + serviceName);
        if (service == null) {
            throw new KDBizException(String.format("Service %s.%s is not registered.", prefix, serviceName));
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException(String.format("Service %s.%s has no method %s for these arguments.", prefix, serviceName, methodName));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type == double.class ? Double.class : Object.class;
    }
}
