/*
 * Stand-in for the host platform: the parameters a mobile list is opened with.
 */
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
