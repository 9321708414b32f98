// Stand-in for the platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        super(BigDecimal.class);
    }

    @Override
    public Object getDefValue() {
        return BigDecimal.ZERO;
    }
}
