// Stand-in for Cloud Firestore (not served here): the documents directly in one collection,
// optionally ordered by a field and cut to a count.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Lists a collection's direct documents from the in-process store, then sorts and cuts them.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final String path;
    private final String orderField;
    private final Direction direction;
    private final long limit;

    Query(String path, String orderField, Direction direction, long limit) {
        this.path = path;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(path, field, direction, limit);
    }

    public Query limit(long limit) {
        return new Query(path, orderField, direction, limit);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : StandInStore.children(path).entrySet()) {
            // As in the real store, ordering by a field leaves out documents without it.
            if (orderField != null && !(doc.getValue().get(orderField) instanceof Comparable)) {
                continue;
            }
            found.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
        }
        if (orderField != null) {
            Comparator<QueryDocumentSnapshot> order = this::compare;
            found.sort(direction == Direction.DESCENDING ? order.reversed() : order);
        }
        // Zero means no limit here; Firestore throws on a non-positive limit.
        if (limit > 0 && found.size() > limit) {
            found = new ArrayList<>(found.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(QueryDocumentSnapshot x, QueryDocumentSnapshot y) {
        Object a = x.data.get(orderField);
        Object b = y.data.get(orderField);
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Mixed types compare by text here; Firestore ranks types in a fixed order.
        if (a.getClass() != b.getClass()) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
        return ((Comparable) a).compareTo(b);
    }
}
