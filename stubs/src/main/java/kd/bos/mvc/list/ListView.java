// Stand-in for the platform: an open list of a bill's records; operations work on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormMeta;

public class ListView extends FormView {
    private final List<Object> selectedIds = new ArrayList<>();

    public ListView(FormShowParameter parameter, IFormView parent, FormMeta meta, List<String> pluginClasses) {
        super(parameter, parent, meta, pluginClasses, null);
    }

    public String getBillFormId() {
        return getFormId();
    }

    /** The selected rows' ids (the client's selection). */
    public List<Object> getSelectedIds() {
        return selectedIds;
    }

    @Override
    protected DynamicObject[] getOperationEntities() {
        DynamicObject[] rows = new DynamicObject[selectedIds.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = BusinessDataServiceHelper.loadSingle(selectedIds.get(i), getBillFormId());
        }
        return rows;
    }
}
