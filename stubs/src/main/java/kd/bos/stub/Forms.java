// Stand-in for the platform: the client's side of forms (open, events, progress polls, close, list selection) and what forms recorded.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Forms {

    /** What a form did that the client sees. */
    public static final class Record {
        /** Parameters of the forms it showed, and the views they opened (same order). */
        public final List<FormShowParameter> shown = new ArrayList<>();
        public final List<IFormView> children = new ArrayList<>();
        /** Notifications and messages: "tip: ..", "success: ..", "error: ..", "message: title: text". */
        public final List<String> notes = new ArrayList<>();
        public final List<String> urls = new ArrayList<>();
        public final Map<String, Boolean> visible = new HashMap<>();
        public final Map<String, Boolean> enabled = new HashMap<>();
        /** Data given to returnDataToParent. */
        public Object returned;
        public boolean closed;
    }

    private Forms() {
    }

    public static Record record(IFormView view) {
        return ((FormView) view).getRecord();
    }

    /** Opens a form by key: a bill/base form on a new record, any other form as a plain form. */
    public static IFormView open(String formKey) {
        FormMeta meta = FormMeta.get(formKey);
        FormShowParameter p = meta != null && ("bill".equals(meta.getType()) || "base".equals(meta.getType())) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formKey);
        return open(p, null);
    }

    /** Opens a form (a BillView for a BillShowParameter: on its pkId's record, or a new record without one). */
    public static IFormView open(FormShowParameter p) {
        return open(p, null);
    }

    public static IFormView open(FormShowParameter p, IFormView parent) {
        FormMeta meta = meta(p.getFormId());
        Object pkId = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject data;
        if (pkId != null) {
            data = BusinessDataServiceHelper.loadSingle(pkId, meta.getKey());
        } else {
            try {
                data = BusinessDataServiceHelper.newDynamicObject(meta.getKey());
            } catch (RuntimeException e) {
                data = null;        // a form without fields has no record
            }
        }
        FormView view = p instanceof BillShowParameter ? new BillView(p, parent, meta, meta.getPlugins(), data)
                : new FormView(p, parent, meta, meta.getPlugins(), data);
        return bind(view);
    }

    /** Opens the list of a bill's records, with the list plug-ins. */
    public static ListView openList(String formKey) {
        FormMeta meta = meta(formKey);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formKey);
        return (ListView) bind(new ListView(p, null, meta, meta.getListPlugins()));
    }

    private static FormMeta meta(String formKey) {
        FormMeta meta = FormMeta.get(formKey);
        if (meta == null) {
            throw new IllegalArgumentException("no form " + formKey);
        }
        return meta;
    }

    private static FormView bind(FormView view) {
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(e);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(e);
        }
        return view;
    }

    /** A front-end control sends an event. */
    public static void customEvent(IFormView view, String controlKey, String eventName, String eventArgs) {
        Object source = view.getControl(controlKey);
        CustomEventArgs e = new CustomEventArgs(source == null ? view : source, controlKey, eventName, eventArgs);
        for (AbstractFormPlugin plugin : ((FormView) view).getPlugins()) {
            plugin.customEvent(e);
        }
    }

    /** The client polls a started progress bar; null when the bar is stopped. */
    public static ProgressEvent tick(IFormView view, String barKey) {
        ProgressBar bar = view.getControl(barKey);
        if (!bar.isStarted()) {
            return null;
        }
        ProgressEvent e = new ProgressEvent(bar, bar.getPercent(), bar.getText());
        for (ProgresssListener listener : bar.getProgressListeners()) {
            listener.onProgress(e);
        }
        bar.setPercent(e.getProgress(), e.getText());
        return e;
    }

    /** The user closes a form: its plug-ins' beforeClosed, then the opener's callback with the returned data. */
    public static void close(IFormView view) {
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        for (AbstractFormPlugin plugin : ((FormView) view).getPlugins()) {
            plugin.beforeClosed(e);
        }
        Record record = record(view);
        record.closed = true;
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), record.returned));
        }
    }

    /** The form a view showed last, or null. */
    public static IFormView lastChild(IFormView view) {
        List<IFormView> children = record(view).children;
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /** The user selects rows (by id) on a list. */
    public static void select(ListView view, Object... pkIds) {
        view.getSelectedIds().clear();
        view.getSelectedIds().addAll(Arrays.asList(pkIds));
    }
}
