/*
 * Lets one list adapter give each item its own view type and layout.
 */
package com.priratia.yingyu.tool.adapter;

/**
 * 多条目时需要使用的接口
 */
public interface MultiItemTypeSupport<T> {
    int getLayoutId(int itemType,T t);
    int getViewTypeCount();
    int getItemViewType(int postion,T t);
}
