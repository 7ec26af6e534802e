/*
 * Stand-in for the host platform: turns early-warning rows into message text.
 */
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.tree.TreeNode;

/**
 * Declares single and merged message text and their field trees.
 */
public interface IEarlyWarnMessageCompiler {

    String getSingleMessage(String warnName, List<String> fieldNames, DynamicObject rowDataEntity,
                            EarlyWarnContext earlyWarnContext);

    String getMergeMessage(String warnName, List<String> fieldNames, EarlyWarnContext earlyWarnContext);

    TreeNode getSingleMessageFieldTree(String warnAlertID);

    TreeNode getMergeMessageFieldTree(String warnAlertID);
}
