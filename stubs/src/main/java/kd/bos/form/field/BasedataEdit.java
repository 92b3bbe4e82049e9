// Stand-in for the platform's BasedataEdit: the editor control of a reference (base data) field.
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
}
