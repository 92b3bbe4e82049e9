// Stand-in for the platform's DateEdit: the editor control of a date field.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
