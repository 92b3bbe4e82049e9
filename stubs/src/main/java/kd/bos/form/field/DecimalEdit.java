// Stand-in for the platform's DecimalEdit: the editor control of a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
