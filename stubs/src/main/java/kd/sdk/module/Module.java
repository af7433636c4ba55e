// Stand-in for the platform's interface Module: the type an SDK module declaration implements.
package kd.sdk.module;

public interface Module {
}
