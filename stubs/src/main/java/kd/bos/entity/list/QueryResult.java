// Stand-in for the host platform: what a list query found besides its rows: the totals of its amount columns.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

public class QueryResult {
    private final List<SummaryResult> summaryResults = new ArrayList<>();

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }
}
