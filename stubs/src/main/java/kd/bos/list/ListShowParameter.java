// Stand-in for the platform's class ListShowParameter: the parameters a list form is opened with.
package kd.bos.list;

public class ListShowParameter {
}
