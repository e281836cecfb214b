// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.web.bean;

/** Which page of search results to return: the first index and the page size. */
public class PagerFilter {

    private final int start;
    private final int max;

    public PagerFilter(int start, int max) {
        this.start = Math.max(0, start);
        this.max = max;
    }

    /** Every result in one page. */
    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, Integer.MAX_VALUE);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
