/*
 * Stand-in for the host platform: the parameters a mobile bill form is opened with.
 */
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
