// Stand-in for the platform: runs an operation with its plug-ins from the form's metadata, saving for save/submit.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.stub.FormMeta;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        FormMeta meta = FormMeta.get(entityNumber);
        String type = meta == null ? null : meta.getOperationTypes().get(operationKey);
        if (type == null) {
            type = operationKey;
        }
        boolean inTx = false;
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            List<String> names = meta == null ? null : meta.getOperationPlugins(operationKey);
            if (names != null) {
                for (String name : names) {
                    AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                    plugin.setBillEntityType(EntityMetadataCache.getDataEntityType(entityNumber));
                    plugins.add(plugin);
                }
            }
            // Plug-ins here get only the before, end and after transaction events; the platform
            // also calls onPreparePropertys, onAddValidators and beginOperationTransaction and
            // runs validators.
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
            }
            TX.begin();
            inTx = true;
            // Only save and submit write data here. Other operation types, such as delete, leave
            // the records as they are, unlike the platform, and the option argument is ignored.
            if ("save".equals(type) || "submit".equals(type)) {
                SaveServiceHelper.save(dataEntities);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, dataEntities);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(end);
            }
            inTx = false;
            TX.commit();
            AfterOperationArgs after = new AfterOperationArgs(operationKey, dataEntities);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
            for (DynamicObject obj : dataEntities) {
                if (obj.getPkValue() != null) {
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
            }
            result.setSuccess(true);
        } catch (Exception e) {
            if (inTx) {
                TX.rollback();
            }
            result.getSuccessPkIds().clear();
            result.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }
}
