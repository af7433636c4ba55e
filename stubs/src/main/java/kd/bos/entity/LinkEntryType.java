// Stand-in for the platform's class LinkEntryType: the type of the rows that link a bill to its source bills.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
