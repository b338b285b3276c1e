/*
 * Blocks deleting positions that are still the superior of stored child positions which are not
 * being deleted in the same batch. validate runs the check only for the delete operation.
 * checkSupSub keeps the batch entries that pass filterData and loads related positions through
 * PositionServiceHelper. It then compares a parent-to-children map of the stored tree with one
 * built from the batch, and rejects each position whose stored children are not all in the batch,
 * naming them via getSubNames.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hbos.business.service.position.PositionServiceHelper;

public class PositionDeleteOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operationKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if ("delete".equals(operationKey)) {
            checkSupSub(dataEntities);
        }
    }

    private void checkSupSub(ExtendedDataEntity[] dataEntities) {
        // 批量操作, 按启用状态和数据状态过滤
        List<DynamicObject> positions = Arrays.stream(dataEntities)
                .filter(this::filterData)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        // Nothing to check when no entry has enable "2" and status "A".
        if (CollectionUtils.isEmpty(positions)) {
            return;
        }
        List<Long> ids = positions.stream().map(position -> position.getLong("id")).collect(Collectors.toList());
        // 数据库所有后代岗位
        Set<DynamicObject> subPositions = Sets.newHashSetWithExpectedSize(16);
        // The set is seeded with the batch positions before the helper call, and the helper's
        // return value replaces it, so all later lookups use the returned set.
        subPositions.addAll(positions);
        subPositions = PositionServiceHelper.getSubPositionsById(subPositions, ids, 0);
        if (CollectionUtils.isEmpty(subPositions)) {
            return;
        }
        // Id-to-name lookup over the returned positions, used only to name the blocking children
        // in the error message.
        Map<Long, String> positionNames = subPositions.stream()
                .collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getString("name")));
        // db 父id->子id
        Map<Long, Set<Long>> sup2SubsDb = PositionServiceHelper.getSup2Subs(subPositions);
        // 本次操作 父id->子id
        Map<Long, Set<Long>> sup2SubsList = PositionServiceHelper.getSup2Subs(positions);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Set<Long> dbSubs = sup2SubsDb.get(data.getLong("id"));
            Set<Long> listSubs = sup2SubsList.get(data.getLong("id"));
            if (!CollectionUtils.isEmpty(dbSubs)) {
                // Stored children that are missing from the batch's own map; for example, stored
                // children {11,12} with batch children {11} leave {12}, so the position is
                // rejected.
                Sets.SetView<Long> difference = Sets.difference(dbSubs, listSubs);
                if (!CollectionUtils.isEmpty(difference)) {
                    String subNames = getSubNames(positionNames, difference);
                    dataEntity.setBillNo(null);
                    addFatalErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("%s: 被岗位“%s”引用为上级，请先修改岗位“%s”上级岗位或删除后重试",
                                    "PositionDeleteOpValidator_0", "hrmp-hbos-opplugin"),
                            data.getString("number"), subNames, subNames));
                }
            }
        }
    }

    /**
     * Joins names in set iteration order with commas and drops the trailing comma, so names X and
     * Y give "X,Y"; an empty set gives "".
     */
    private String getSubNames(Map<Long, String> positionNames, Sets.SetView<Long> difference) {
        StringBuilder sb = new StringBuilder();
        for (Long id : difference) {
            sb.append(positionNames.get(id)).append(',');
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Only entries with enable "2" and status "A" take part in the superior check.
     */
    private boolean filterData(ExtendedDataEntity dataEntity) {
        return "2".equals(dataEntity.getDataEntity().getString("enable")) &&
                "A".equals(dataEntity.getDataEntity().getString("status"));
    }
}
