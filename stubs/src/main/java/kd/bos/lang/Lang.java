// Stand-in for the platform's enum Lang: the languages, and the one the current request uses.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    private static volatile Lang current = zh_CN;

    public static Lang get() {
        return current;
    }
}
