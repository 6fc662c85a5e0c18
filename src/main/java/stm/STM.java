package stm;

import java.util.HashMap;
import java.util.Map;

/** The shared memory: named values, read and written only through transactions. */
public final class STM {
    final Map<String, Object> values = new HashMap<>();
}
