package com.talrivio.user.model;

/**
 * Plain holder for a search result. It has no JSON helpers, unlike most models here.
 */
public class SearchLocationInfo {
    public String name; //地址名字  如厦门软件园二期A区
    public String road; //路名 如 软件园
}
