/*
 * After the operation's transaction completes, clears the WebServerInfo cache for the current
 * account on all nodes, so the next request reloads the saved settings.
 */
package kd.bos.isc.http.sdk;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class ThirdWebServerSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        WebServerInfo.clearCache();
    }
}
