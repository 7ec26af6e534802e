/*
 * Stand-in for the host platform: a tree node, a type the warning message compiler returns.
 */
package kd.bos.entity.tree;

public class TreeNode {
}
