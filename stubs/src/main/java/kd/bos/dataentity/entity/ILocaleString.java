// Stand-in for the platform's interface ILocaleString: a text with a value per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
