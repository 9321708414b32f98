// Stand-in for the platform: a custom front-end control; keeps each payload sent to it, as the client gets it (JSON).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final List<Object> sent = new ArrayList<>();

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        try {
            sent.add(MAPPER.readValue(MAPPER.writeValueAsString(data), Object.class));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public List<Object> getSent() {
        return sent;
    }
}
