// Stand-in for the platform's interface DataSet: the rows of a query, read once, front to back.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fields;

    private final List<List<Object>> rows;

    private final Map<String, Integer> index = new HashMap<>();

    private int cursor;

    public DataSet(List<String> fields, List<List<Object>> rows) {
        this.fields = fields;
        this.rows = rows;
        for (int i = 0; i < fields.size(); i++) {
            index.put(fields.get(i).toLowerCase(Locale.ROOT), i);
        }
    }

    List<String> fields() {
        return fields;
    }

    List<List<Object>> rows() {
        return rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(index, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
        // Closing only moves the cursor to the end so hasNext turns false; the platform's data set
        // frees its query resources instead.
        cursor = rows.size();
    }
}
