// Stand-in for the platform: a flexible field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
