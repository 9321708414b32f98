// Stand-in for the platform: a multi-language text field (one text here).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
