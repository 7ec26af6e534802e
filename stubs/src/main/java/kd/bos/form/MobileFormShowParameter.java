/*
 * Stand-in for the host platform: the parameters a mobile form is opened with.
 */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
