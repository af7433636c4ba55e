/*
 * Calls an extension point. The plug-ins registered for it replace the default implementation; with
 * none registered the default runs, and with no default either nothing runs. Plug-ins are registered
 * as java.util.ServiceLoader finds them: a class-path file META-INF/services/<interface name> lists the
 * implementation classes, one a line (the interface name is the extension code the callers pass).
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRPluginProxy<T> {

    private static final Log LOGGER = LogFactory.getLog(HRPluginProxy.class);

    private final T defaultImpl;
    private final Class<T> pluginType;
    private final String extCode;
    private final ClassLoader pluginLoader;

    /**
     * @param defaultImpl  默认实现，可为null
     * @param pluginType   扩展接口
     * @param extCode      扩展编码
     * @param pluginLoader 查找插件的类加载器，为null时取当前线程的类加载器
     */
    public HRPluginProxy(T defaultImpl, Class<T> pluginType, String extCode, ClassLoader pluginLoader) {
        this.defaultImpl = defaultImpl;
        this.pluginType = pluginType;
        this.extCode = extCode;
        this.pluginLoader = pluginLoader;
    }

    /**
     * Calls every registered plug-in in registration order, else the default.
     *
     * @return the results of the calls; empty when nothing was called
     */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<T> targets = getPlugins();
        if (targets.isEmpty() && defaultImpl != null) {
            targets = Collections.singletonList(defaultImpl);
        }
        List<R> results = new ArrayList<>(targets.size());
        for (T target : targets) {
            results.add(call.apply(target));
        }
        return results;
    }

    /**
     * Calls the first registered plug-in, else the default.
     *
     * @return the result of the call; null when nothing was called
     */
    public <R> R callReplaceIfPresent(Function<T, R> call) {
        List<T> plugins = getPlugins();
        T target = plugins.isEmpty() ? defaultImpl : plugins.get(0);
        return target == null ? null : call.apply(target);
    }

    private List<T> getPlugins() {
        ClassLoader loader = pluginLoader;
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        List<T> plugins = new ArrayList<>(1);
        for (T plugin : ServiceLoader.load(pluginType, loader)) {
            plugins.add(plugin);
        }
        if (plugins.isEmpty()) {
            LOGGER.info("HRPluginProxy no plug-in registered for {}, default used: {}", extCode, defaultImpl != null);
        }
        return plugins;
    }
}
