/*
 * Plain data holder for search paging: a count plus next and previous strings.
 */
package com.syvolin.mirrorlesscamera.bean;

public class SearchResultBean {
    public int count;
    public String next;
    public String previous;
}
