// Stand-in for the platform's class ISVInfo: the independent software vendor a deployment belongs to.
package kd.bos.entity;

public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
