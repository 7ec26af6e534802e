/*
 * Stand-in for the host platform: a filter condition, a type the warning data source receives.
 */
package kd.bos.entity.filter;

public class FilterCondition {
}
