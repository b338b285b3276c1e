// Stand-in for the HR base layer's history facade over one entity described by a
// HistoryEntityModel; it keeps versions as EntityHistoryFacade does.
package kd.hr.hbp.business.history.facade;

import java.util.Collections;

import kd.hr.hbp.common.history.model.HistoryEntityModel;

public class SingleEntityHistoryFacade extends EntityHistoryFacade {

    public SingleEntityHistoryFacade(HistoryEntityModel model, String boIdField) {
        super(Collections.singletonList(model), boIdField);
    }
}
