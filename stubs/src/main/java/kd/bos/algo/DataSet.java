/*
 * Stand-in for the host platform: an in-memory result set of rows with named fields, read either
 * by iteration or by hasNext/next, with the join, paging and counting the module calls.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;
    private int cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /**
     * Skips start rows and keeps at most count of the rest.
     */
    public DataSet limit(int start, int count) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(count, 0), rows.size());
        return new DataSet(new ArrayList<>(rows.subList(from, to)));
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /**
     * Counts the rows whose field is not null, or its distinct values.
     */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Row row : rows) {
            Object value = row.get(field);
            if (value != null && (!distinct || seen.add(value))) {
                count++;
            }
        }
        return count;
    }

    List<Row> rows() {
        return rows;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
