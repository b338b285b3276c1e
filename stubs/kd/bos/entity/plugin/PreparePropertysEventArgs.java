// Stand-in for the platform's event args of onPreparePropertys: the fields to load (whole rows are
// loaded here, so the list is only collected).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
