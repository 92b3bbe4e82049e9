// Stand-in for the platform's MessageBoxResult: the button a confirm box was closed with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
