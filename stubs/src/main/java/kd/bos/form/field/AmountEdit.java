// Stand-in for the platform's AmountEdit: the editor control of an amount field.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
}
