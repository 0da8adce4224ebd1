/*
 * Holds the title, description and image URL shown by one grid item.
 */
package com.syvolin.mirrorlesscamera.bean;

/***********************************************************************************
** GridView Item bean
***********************************************************************************/
public class GridShowBean {

    public String title;
    public String desc;
    public String imgUrl;

}
