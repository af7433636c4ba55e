// Stand-in for the platform's class SubEntryType: the type of the rows of an entry inside an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
