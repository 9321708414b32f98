// Stand-in for the platform: a collapsible container; keeps its collapse state.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private boolean collapsed;

    public Container(String key) {
        super(key);
    }

    public void setCollapse(boolean collapse) {
        this.collapsed = collapse;
    }

    public boolean isCollapsed() {
        return collapsed;
    }
}
