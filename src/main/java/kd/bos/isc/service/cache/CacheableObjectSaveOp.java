/*
 * Operation plugin that empties the whole CacheableObjectManager cache after a save transaction,
 * so cached objects are rebuilt from the saved data. During an import the per-thread flag set by
 * beginImporting governs that clear, and endImporting clears the cache once at the end.
 */
package kd.bos.isc.service.cache;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.isc.util.dt.D;

/**
 * 配置对象在进行保存时， 用于清空配置类对象的缓存。
 *
 */
public class CacheableObjectSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if(!D.x(isImporting.get())) {
            CacheableObjectManager.clearCache();
        }
    }   
    
    public static void beginImporting() {
        isImporting.set(Boolean.TRUE);
    }
    
    public static void endImporting() {
        isImporting.set(Boolean.FALSE);
        CacheableObjectManager.clearCache();
    }
    
    private final static ThreadLocal<Boolean> isImporting = new ThreadLocal<>();
    
}
