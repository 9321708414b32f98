// Stand-in for the platform: a long field (also the primary keys and the id of a reference).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        super(Long.class);
    }

    @Override
    public Object getDefValue() {
        return 0L;
    }
}
