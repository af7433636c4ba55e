// Stand-in for the platform's class AppInfo: an application's id and number.
package kd.bos.entity;

public class AppInfo {

    private final String appId;

    private final String number;

    public AppInfo(String appId, String number) {
        this.appId = appId;
        this.number = number;
    }

    public String getAppId() {
        return appId;
    }

    public String getNumber() {
        return number;
    }
}
