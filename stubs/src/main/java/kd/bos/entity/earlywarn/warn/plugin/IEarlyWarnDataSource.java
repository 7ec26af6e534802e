/*
 * Stand-in for the host platform: a data source of early-warning rows.
 */
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * Declares filter building, row fetching and common filter columns per warning.
 */
public interface IEarlyWarnDataSource {

    List<QFilter> buildFilter(String entityNumber, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext);

    DynamicObjectCollection getData(String entityNumber, List<QFilter> qFilters, EarlyWarnContext earlyWarnContext);

    List<Map<String, Object>> getCommonFilterColumns(String warnName);
}
