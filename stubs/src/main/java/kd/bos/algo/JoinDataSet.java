// Stand-in for the platform's interface JoinDataSet: an inner join of two DataSets on field pairs; a selected name is taken from the left rows, else from the right.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private final List<String[]> conditions = new ArrayList<>();

    private List<String> selected;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.selected = Arrays.asList(fields);
        return this;
    }

    public DataSet finish() {
        List<String> fields = selected != null ? selected : concat(left.fields(), right.fields());
        List<List<Object>> rows = new ArrayList<>();
        for (List<Object> leftRow : left.rows()) {
            for (List<Object> rightRow : right.rows()) {
                if (joined(leftRow, rightRow)) {
                    List<Object> row = new ArrayList<>();
                    for (String field : fields) {
                        int at = indexOf(left.fields(), field);
                        if (at >= 0) {
                            row.add(leftRow.get(at));
                        } else if (indexOf(right.fields(), field) >= 0) {
                            row.add(rightRow.get(indexOf(right.fields(), field)));
                        } else {
                            throw new IllegalArgumentException("Neither side of the join has the field " + field);
                        }
                    }
                    rows.add(row);
                }
            }
        }
        return new DataSet(fields, rows);
    }

    private boolean joined(List<Object> leftRow, List<Object> rightRow) {
        for (String[] condition : conditions) {
            Object a = leftRow.get(indexOf(left.fields(), condition[0]));
            Object b = rightRow.get(indexOf(right.fields(), condition[1]));
            Integer order = kd.bos.standin.MemoryStore.compare(a, b);
            if (order == null || order != 0) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(List<String> fields, String field) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(field)) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
