// Stand-in for the platform: an open form with its plug-ins, controls, record, page cache and what it showed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormMeta;
import kd.bos.stub.Forms;

/**
 * Keeps the view's effects in memory: visibility, enabling, opened forms, urls, notifications and
 * data returned to the parent only go into the Record, whereas the platform's view sends them to
 * the client.
 */
public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final IFormView parent;
    private final DynamicObject data;
    private boolean dataChanged;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Forms.Record record = new Forms.Record();

    public FormView(FormShowParameter parameter, IFormView parent, FormMeta meta, List<String> pluginClasses, DynamicObject data) {
        this.parameter = parameter;
        this.parent = parent;
        this.data = data;
        for (Map.Entry<String, String> c : meta.getControls().entrySet()) {
            String key = c.getKey();
            String type = c.getValue();
            controls.put(key, "CustomControl".equals(type) ? new CustomControl(key) : "Container".equals(type) ? new Container(key)
                    : "Label".equals(type) ? new Label(key) : "ProgressBar".equals(type) ? new ProgressBar(key) : new Control(key));
        }
        for (String name : pluginClasses) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(name, e);
            }
            plugins.get(plugins.size() - 1).setView(this);
        }
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    public String getEntityId() {
        return getFormId();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IFormView getParentView() {
        return parent;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Forms.Record getRecord() {
        return record;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return cache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            record.visible.put(key, visible);
        }
    }

    public void setEnable(Boolean enabled, String... keys) {
        for (String key : keys) {
            record.enabled.put(key, enabled);
        }
    }

    public void showForm(FormShowParameter p) {
        record.shown.add(p);
        record.children.add(Forms.open(p, this));
    }

    public void returnDataToParent(Object data) {
        record.returned = data;
    }

    /** Records on which the operation runs: the form's record. */
    protected DynamicObject[] getOperationEntities() {
        return data == null ? new DynamicObject[0] : new DynamicObject[]{data};
    }

    public OperationResult invokeOperation(String operationKey) {
        FormMeta meta = FormMeta.get(getEntityId());
        String type = meta == null ? null : meta.getOperationTypes().get(operationKey);
        AbstractOperate operate = new AbstractOperate(operationKey, type == null ? operationKey : type) {
        };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, getEntityId(), getOperationEntities(), OperateOption.create());
        if (!result.isSuccess()) {
            showErrorNotification(result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /**
     * Does nothing in this stub, whereas the platform's updateView pushes the model's values to
     * the client.
     */
    public void updateView() {
    }

    public void openUrl(String url) {
        record.urls.add(url);
    }

    public void showTipNotification(String message) {
        record.notes.add("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        record.notes.add("success: " + message);
    }

    public void showErrorNotification(String message) {
        record.notes.add("error: " + message);
    }

    /**
     * The message type is ignored and the text only goes into the notes, unlike the platform,
     * which shows the user a dialog of that type.
     */
    public void showMessage(String title, String message, MessageTypes type) {
        record.notes.add("message: " + title + ": " + message);
    }

    private final IPageCache cache = new IPageCache() {
        public String get(String key) {
            return pageCache.get(key);
        }

        public void put(String key, String value) {
            pageCache.put(key, value);
        }

        public void remove(String key) {
            pageCache.remove(key);
        }
    };

    private final IDataModel model = new IDataModel() {
        public Object getValue(String key) {
            return data.get(key);
        }

        // Sets the value without raising the propertyChanged event that the platform's model sends
        // to the form's plug-ins.
        public void setValue(String key, Object value) {
            data.set(key, value);
            dataChanged = true;
        }

        public DynamicObject getDataEntity() {
            return data;
        }

        public DynamicObject getDataEntity(boolean includeEntry) {
            return data;
        }

        public boolean getDataChanged() {
            return dataChanged;
        }

        public void setDataChanged(boolean changed) {
            dataChanged = changed;
        }
    };
}
