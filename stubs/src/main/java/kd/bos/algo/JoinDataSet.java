/*
 * Stand-in for the host platform: an inner join of two DataSets, built by on(...).select(...)
 * and computed by finish().
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.EntityStore;

/**
 * An in-memory inner join. finish() pairs each left row with every right row whose normalized key
 * matches and skips null keys. It keeps only the selected fields, with their names trimmed, and a
 * right field overwrites a left one of the same name.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] leftSelect = new String[0];
    private String[] rightSelect = new String[0];

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Row> joined = new ArrayList<>();
        for (Row leftRow : left.rows()) {
            Object key = EntityStore.normalize(leftRow.get(leftField));
            for (Row rightRow : right.rows()) {
                if (key != null && Objects.equals(key, EntityStore.normalize(rightRow.get(rightField)))) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String field : leftSelect) {
                        values.put(field.trim(), leftRow.get(field.trim()));
                    }
                    for (String field : rightSelect) {
                        values.put(field.trim(), rightRow.get(field.trim()));
                    }
                    joined.add(new Row(values));
                }
            }
        }
        return new DataSet(joined);
    }
}
