// Stand-in for the platform: an open bill (or base data) form on one record.
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.FormMeta;

public class BillView extends FormView {

    public BillView(FormShowParameter parameter, IFormView parent, FormMeta meta, List<String> pluginClasses, DynamicObject data) {
        super(parameter, parent, meta, pluginClasses, data);
    }
}
