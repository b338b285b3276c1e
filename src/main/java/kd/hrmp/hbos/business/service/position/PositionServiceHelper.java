package kd.hrmp.hbos.business.service.position;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

public class PositionServiceHelper {

    public static void savePositionHis(List<DynamicObject> positions, String operateType, PositionPageInfoModel model) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static void updatePositionHis(List<DynamicObject> positions, String operateType, PositionPageInfoModel model) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static void enablePositionHis(DynamicObject[] positions, String operateType, PositionPageInfoModel model) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static void disablePositionHis(DynamicObject[] positions, String operateType, PositionPageInfoModel model) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static void changePositionHis(DynamicObject[] positions, String operateType, PositionPageInfoModel model) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static void deletePositionHis(List<Long> positionIds, PositionPageInfoModel model) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static DynamicObject[] queryPositionsById(List<Long> positionIds) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static DynamicObject queryPositionHisByEffectTime(Date effectDate, Object positionId,
            PositionPageInfoModel model) throws ParseException {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static Set<DynamicObject> getSubPositionsById(Set<DynamicObject> positions, List<Long> parentIds, int level) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static Map<Long, Set<Long>> getSup2Subs(Collection<DynamicObject> positions) {
        throw new UnsupportedOperationException("positions and work roles");
    }
}
