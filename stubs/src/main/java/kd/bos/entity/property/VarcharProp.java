// Stand-in for the platform: a short text field.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
