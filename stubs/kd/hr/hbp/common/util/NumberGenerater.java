// Stand-in for the HR base layer's number generator: sequential numbers per prefix.
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NumberGenerater {

    private static final NumberGenerater INSTANCE = new NumberGenerater();
    private final Map<String, Integer> sequences = new HashMap<>();

    public static NumberGenerater getInstance() {
        return INSTANCE;
    }

    public synchronized String generaterNextNumber(Date date, String prefix) {
        int next = sequences.merge(prefix, 1, Integer::sum);
        return prefix + String.format("%06d", next);
    }

    public synchronized void reset() {
        sequences.clear();
    }
}
