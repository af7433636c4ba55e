// Stand-in for the platform's class FormConfig: the runtime configuration of a form; only the owning app is read.
package kd.bos.form;

public class FormConfig {

    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    /** The app the form belongs to, as its metadata names it (an app id or an app number). */
    public String getAppId() {
        return appId;
    }
}
